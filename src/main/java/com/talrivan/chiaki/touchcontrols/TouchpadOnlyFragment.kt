package com.talrivan.chiaki.touchcontrols

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.lifecycle.LiveData
import com.talrivan.chiaki.databinding.FragmentTouchpadOnlyBinding
import com.talrivan.chiaki.lib.ControllerState

/** Only the touchpad, over the whole stream; shown by the touchpad-only switch. */
class TouchpadOnlyFragment : TouchControlsFragment() {
    // The on-screen controls switch does not show this one.
    override fun setOnScreenControlsEnabled(enabled: LiveData<Boolean>) {}

    fun setTouchpadOnlyEnabled(enabled: LiveData<Boolean>) {
        controlsEnabled = enabled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentTouchpadOnlyBinding.inflate(inflater, container, false)
        binding.touchpadView.sends(ControllerState.BUTTON_TOUCHPAD)
        return binding.root
    }
}
