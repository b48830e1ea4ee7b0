/*
 * Drives StreamInput directly with synthetic KeyEvents and a MotionEvent, and collects every
 * ControllerState it reports through controllerStateChangedCallback into sent. A key or motion
 * event merges into the current state, setTouchControllerState and pulse add their bits on top, a
 * pulse clears itself once the main looper has run on for a while, and a lifecycle pause reports a
 * state with everything released. The swap preference must be written before StreamInput is built,
 * because the constructor is given a Preferences object.
 */
package com.talrivan.chiaki.session

import android.os.Looper
import android.os.SystemClock
import android.view.InputDevice
import android.view.KeyEvent
import android.view.MotionEvent
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.LifecycleRegistry
import androidx.preference.PreferenceManager
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.lib.ControllerState
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Gamepad keys and motion, pulses and pausing, as the session receives them. */
@RunWith(RobolectricTestRunner::class)
class StreamInputTest {
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Every state the callback delivers, in order, so last() is the newest.
     */
    private val sent = mutableListOf<ControllerState>()

    /**
     * commit writes the preference synchronously before StreamInput is built; the callback is
     * hooked at once so no state is missed.
     */
    private fun input(swapCrossMoon: Boolean = false): StreamInput {
        PreferenceManager.getDefaultSharedPreferences(app).edit()
            .putBoolean(app.getString(R.string.preferences_swap_cross_moon_key), swapCrossMoon).commit()
        return StreamInput(Preferences(app)).apply { controllerStateChangedCallback = { sent += it } }
    }

    /**
     * Returns dispatchKeyEvent's result, that is, whether the event was consumed.
     */
    private fun StreamInput.key(action: Int, code: Int) = dispatchKeyEvent(KeyEvent(action, code))

    @Test
    fun keysFollowTheSwapSettingAndMenuOpensTheStreamMenu() {
        // With swap off, gamepad A maps to CROSS; with swap on, it maps to MOON.
        for ((swap, a) in listOf(false to ControllerState.BUTTON_CROSS, true to ControllerState.BUTTON_MOON)) {
            sent.clear()
            val input = input(swap)
            input.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_A)
            // L2 as a key sets l2State to the full 255, not a button bit.
            input.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BUTTON_L2)
            input.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BUTTON_A)
            // Each of the three transitions reports one state, and releasing A keeps L2 held.
            assertEquals(listOf(ControllerState(a), ControllerState(a, l2State = 255), ControllerState(l2State = 255)), sent)
            // inputForwarded counts the reported states and starts at zero for each new
            // StreamInput.
            assertEquals(3L, input.inputForwarded)
        }
        var menus = 0
        val input = input().apply { setOnStreamMenu { menus++ } }
        // The menu key is consumed on down but opens the stream menu only on up.
        assertEquals(true, input.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        assertEquals(0, menus)
        input.key(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU)
        assertEquals(1, menus)
        // Volume keys aren't consumed, and neither menu nor volume adds to inputForwarded.
        assertEquals(false, input.key(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP))
        assertEquals(0L, input.inputForwarded)
    }

    @Test
    fun motionPulseAndTouchMergeAndPauseReleasesAll() {
        val input = input()
        val props = arrayOf(MotionEvent.PointerProperties().apply { id = 0 })
        val coords = arrayOf(MotionEvent.PointerCoords().apply {
            // Left stick fully left, right trigger fully pressed, hat pointing down (positive Y).
            setAxisValue(MotionEvent.AXIS_X, -1f)
            setAxisValue(MotionEvent.AXIS_RTRIGGER, 1f)
            setAxisValue(MotionEvent.AXIS_HAT_Y, 1f)
        })
        val now = SystemClock.uptimeMillis()
        val motion = MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, 1, props, coords, 0, 0, 1f, 1f, 0, 0,
            InputDevice.SOURCE_JOYSTICK, 0)
        // X of -1 becomes leftX -32767, RTRIGGER of 1 becomes r2State 255, and HAT_Y of 1 becomes
        // DPAD_DOWN.
        assertEquals(true, input.onGenericMotionEvent(motion))
        input.setTouchControllerState(ControllerState(ControllerState.BUTTON_BOX))
        // The pulse adds PS on top of the held joystick and touch state, which merge into one
        // report.
        input.pulse(ControllerState.BUTTON_PS)
        val held = ControllerState.BUTTON_DPAD_DOWN or ControllerState.BUTTON_BOX
        assertEquals(ControllerState(held or ControllerState.BUTTON_PS, r2State = 255, leftX = -32767), sent.last())
        // Running the main looper forward 200 ms lets the pulse release run: PS clears and
        // everything else stays held.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200))
        assertEquals(ControllerState(held, r2State = 255, leftX = -32767), sent.last())

        val owner = object : LifecycleOwner {
            // createUnsafe skips the main-thread checks on the registry.
            override val lifecycle = LifecycleRegistry.createUnsafe(this)
        }
        input.observe(owner)
        // The state must reach RESUMED first so that ON_PAUSE is a valid move; the pause then
        // reports an all-released state.
        owner.lifecycle.currentState = Lifecycle.State.RESUMED
        owner.lifecycle.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE)
        assertEquals(ControllerState(), sent.last())
    }
}
