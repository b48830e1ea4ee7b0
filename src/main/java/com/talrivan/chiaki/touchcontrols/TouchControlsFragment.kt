/*
 * The on-screen gamepad. Each control's callback edits a copy of the shared ControllerState and
 * publishes it to a StateFlow held in an activity-scoped ViewModel, so every touch-control
 * fragment of the screen writes one state. Visibility follows a LiveData that the screen must
 * supply before the view is created, because it is observed only in onViewCreated.
 */
package com.talrivan.chiaki.touchcontrols

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.fragment.app.activityViewModels
import androidx.lifecycle.LiveData
import androidx.lifecycle.ViewModel
import com.talrivan.chiaki.databinding.FragmentControlsBinding
import com.talrivan.chiaki.lib.ControllerState
import com.talrivan.chiaki.session.StreamInput
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Touch-control state of one screen, shared by its touch-control fragments, as the screen collects only
 * the last fragment attached.
 */
class TouchControlsState : ViewModel() {
    /**
     * Starts from a default ControllerState.
     */
    val state = MutableStateFlow(ControllerState())
}

/** On-screen gamepad; its state is [controllerState]. Shown while its enabled LiveData is true. */
open class TouchControlsFragment : Fragment() {
    /**
     * The ViewModel is scoped to the activity, so all of the screen's fragments get this one
     * instance.
     */
    private val shared: TouchControlsState by activityViewModels()
    val controllerState: Flow<ControllerState> get() = shared.state

    /** Shows or hides the controls; observed once the view exists. */
    protected var controlsEnabled: LiveData<Boolean>? = null

    open fun setOnScreenControlsEnabled(enabled: LiveData<Boolean>) {
        controlsEnabled = enabled
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        val binding = FragmentControlsBinding.inflate(inflater, container, false)
        // Each digital button sets or clears a single bit in buttons.
        binding.crossButtonView.sends(ControllerState.BUTTON_CROSS)
        binding.moonButtonView.sends(ControllerState.BUTTON_MOON)
        binding.boxButtonView.sends(ControllerState.BUTTON_BOX)
        binding.pyramidButtonView.sends(ControllerState.BUTTON_PYRAMID)
        binding.l1ButtonView.sends(ControllerState.BUTTON_L1)
        binding.r1ButtonView.sends(ControllerState.BUTTON_R1)
        binding.l3ButtonView.sends(ControllerState.BUTTON_L3)
        binding.r3ButtonView.sends(ControllerState.BUTTON_R3)
        binding.optionsButtonView.sends(ControllerState.BUTTON_OPTIONS)
        binding.shareButtonView.sends(ControllerState.BUTTON_SHARE)
        binding.psButtonView.sends(ControllerState.BUTTON_PS)
        binding.touchpadView.sends(ControllerState.BUTTON_TOUCHPAD)
        // The triggers are all-or-nothing here: pressed gives 255 and released gives 0.
        binding.l2ButtonView.buttonPressedCallback = { pressed -> update { l2State = if (pressed) 255 else 0 } }
        binding.r2ButtonView.buttonPressedCallback = { pressed -> update { r2State = if (pressed) 255 else 0 } }
        // All four D-pad bits are cleared before the new mask is ORed in; for example, LEFT|UP
        // followed by UP leaves only UP set.
        binding.dpadView.stateChangeCallback = { dpad ->
            update { buttons = (buttons and DPAD_BUTTONS.inv()) or dpad }
        }
        // Axis values from −1 to 1 are converted by StreamInput.stick into the state's axis
        // values.
        binding.leftAnalogStickView.stateChangedCallback = { x, y ->
            update { leftX = StreamInput.stick(x); leftY = StreamInput.stick(y) }
        }
        binding.rightAnalogStickView.stateChangedCallback = { x, y ->
            update { rightX = StreamInput.stick(x); rightY = StreamInput.stick(y) }
        }
        return binding.root
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // If no LiveData was set by this point, the view stays visible and never hides.
        controlsEnabled?.observe(viewLifecycleOwner) { view.isVisible = it }
    }

    protected fun ButtonView.sends(button: Int) {
        buttonPressedCallback = { pressed ->
            update { buttons = if (pressed) buttons or button else buttons and button.inv() }
        }
    }

    private fun update(change: ControllerState.() -> Unit) {
        // The copy gives the StateFlow a new object; reassigning the same mutated instance would
        // compare equal to the current value and emit nothing.
        shared.state.value = shared.state.value.copy().apply(change)
    }

    companion object {
        private const val DPAD_BUTTONS = ControllerState.BUTTON_DPAD_LEFT or ControllerState.BUTTON_DPAD_RIGHT or
                ControllerState.BUTTON_DPAD_UP or ControllerState.BUTTON_DPAD_DOWN
    }
}
