/*
 * Holds the stream session and its input so that both survive configuration changes, and shuts the
 * session down when the view model is cleared. Each toggle writes its preference first and then
 * publishes the value, so the stored setting and the observing screen agree.
 */
package com.talrivan.chiaki.stream

import android.app.Application
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.session.LogManager
import com.talrivan.chiaki.session.StreamInput
import com.talrivan.chiaki.session.StreamSession

/** Keeps the stream session and its input across configuration changes. */
class StreamViewModel(application: Application, connectInfo: ConnectInfo) : AndroidViewModel(application) {
    private val preferences = Preferences(application)

    val input = StreamInput(preferences)
    /**
     * The session is built with the same input instance that is exposed above.
     */
    val session = StreamSession(connectInfo, LogManager(application), preferences.logVerbose, input)

    private val _onScreenControlsEnabled = MutableLiveData(preferences.onScreenControlsEnabled)
    val onScreenControlsEnabled: LiveData<Boolean> get() = _onScreenControlsEnabled

    private val _touchpadOnlyEnabled = MutableLiveData(preferences.touchpadOnlyEnabled)
    val touchpadOnlyEnabled: LiveData<Boolean> get() = _touchpadOnlyEnabled

    fun setOnScreenControlsEnabled(enabled: Boolean) {
        preferences.onScreenControlsEnabled = enabled
        // Assigning value directly requires the main thread.
        _onScreenControlsEnabled.value = enabled
    }

    fun setTouchpadOnlyEnabled(enabled: Boolean) {
        preferences.touchpadOnlyEnabled = enabled
        _touchpadOnlyEnabled.value = enabled
    }

    override fun onCleared() {
        super.onCleared()
        // Shutting down here, and not in the activity, keeps the session running through rotation
        // and ends it only when the screen is finally gone.
        session.shutdown()
    }
}
