package com.talrivan.chiaki.stream

import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.lifecycle.ViewModelProvider
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.lib.ControllerState
import com.talrivan.chiaki.lib.QuitReason
import com.talrivan.chiaki.session.StreamState
import com.talrivan.chiaki.session.StreamStateConnected
import com.talrivan.chiaki.shurit.ShuritErrors
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.ShadowSurfaceViewWithSurface
import com.talrivan.chiaki.testing.idleUntil
import java.time.Duration
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog

/** The stream screen as the console list starts it, against the stand-in PS5. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceViewWithSurface::class])
class StreamActivityTest {
    @get:Rule
    val fixture = Ps5Fixture()
    /**
     * A getter, so the console is read after the rule's before() has set it; a plain val would
     * read the lateinit during construction and throw.
     */
    private val ps5 get() = fixture.ps5
    private val app = RuntimeEnvironment.getApplication()

    private fun start(host: String = ps5.address): StreamActivity {
        val info = ConnectInfo(true, host, ByteArray(16), ByteArray(16), Preferences(app).videoProfile)
        val intent = Intent(app, StreamActivity::class.java).putExtra(StreamActivity.EXTRA_CONNECT_INFO, info)
        return Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
    }

    private fun StreamActivity.connected(): StreamActivity = apply {
        idleUntil { findViewById<View>(R.id.progressBar).visibility == View.GONE }
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * Waits until the newest dialog is showing and returns it; the cast fails if that dialog is
     * not an AlertDialog.
     */
    private fun dialog(): AlertDialog {
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        return ShadowDialog.getLatestDialog() as AlertDialog
    }

    private val AlertDialog.message get() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    @Test
    fun connectsThenReconnectsAfterADrop() {
        val activity = start()
        val status = activity.findViewById<TextView>(R.id.shuritStatus)
        activity.connected()
        assertEquals(View.GONE, status.visibility)

        // After a drop, the status shows the first of five reconnect attempts; one simulated
        // second later it reports the connection back, and 1.5 s after that it hides.
        ps5.dropSession()
        idleUntil { "ניסיון 1 מתוך 5" in status.text }
        advance(1000)
        idleUntil { status.text == "החיבור חזר" }
        advance(1500)
        assertEquals(View.GONE, status.visibility)

        // Reconnecting from the menu while the automatic retry waits: the retry does not follow.
        ps5.dropSession()
        idleUntil { "ניסיון 1 מתוך 5" in status.text }
        // A MENU key down and up opens the stream menu dialog; item 4 is the entry that
        // reconnects.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        dialog().listView.performItemClick(null, 4, 0)
        idleUntil { status.visibility == View.GONE }
        val states = mutableListOf<StreamState>()
        // observeForever hands over the current value at once, so the list starts with Connected;
        // holding only that entry after another second shows that the waiting automatic retry
        // started no second connect.
        ViewModelProvider(activity)[StreamViewModel::class.java].session.state.observeForever { states += it }
        advance(1000)
        assertEquals(listOf<StreamState>(StreamStateConnected), states)
    }

    @Test
    fun loginPinIsAskedAgainWhenWrong() {
        ps5.askLoginPin = true
        val activity = start()
        // Each PIN request opens a new dialog, so the lambda fetches the newest one every time
        // before it types and presses OK.
        val enter = { pin: String ->
            val d = dialog()
            d.findViewById<EditText>(R.id.pinEditText)!!.setText(pin)
            d.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        }
        assertEquals(app.getString(R.string.alert_message_login_pin_request), dialog().message)
        enter("0000")
        idleUntil { dialog().message == app.getString(R.string.alert_message_login_pin_request_incorrect) }
        enter(ps5.loginPin)
        activity.connected()
    }

    @Test
    fun fatalQuitShowsTheReasonInHebrew() {
        start().connected()
        // The dialog text is the Hebrew reason from ShuritErrors.streamQuitHe for the quit code,
        // followed by the console's reason string on its own line.
        ps5.quitSession(4, "busy")
        val message = dialog().message
        assertTrue(message.startsWith(ShuritErrors.streamQuitHe(QuitReason(4).toString())))
        assertTrue(message.endsWith("\nbusy"))
    }

    @Test
    fun quitDuringTheLoginPinLeavesOnlyTheQuitDialogAndNoMenu() {
        ps5.askLoginPin = true
        val activity = start()
        val pin = dialog()
        ps5.quitSession(4)
        // The quit replaces the PIN dialog; waiting for a different newest dialog keeps the next
        // dialog() call from returning the PIN one.
        idleUntil { ShadowDialog.getLatestDialog() !== pin }
        val quit = dialog()
        assertTrue(quit.message.startsWith(ShuritErrors.streamQuitHe(QuitReason(4).toString())))
        // After the quit, MENU must not open the menu: advance(0) runs whatever the keys posted,
        // and the quit dialog must be the only one still showing.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
        advance(0)
        assertEquals(listOf(quit), ShadowDialog.getShownDialogs().filter { it.isShowing })
    }

    @Test
    fun menuAndOnScreenButtonsReachTheConsole() {
        val activity = start().connected()
        // Menu items 0 and 1 send OPTIONS and PS; ps5.buttons holds each button mask the console
        // received, so any state with that bit set passes.
        for ((item, button) in listOf(0 to ControllerState.BUTTON_OPTIONS, 1 to ControllerState.BUTTON_PS)) {
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU))
            activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU))
            dialog().listView.performItemClick(null, item, 0)
            idleUntil { ps5.buttons.any { it and button != 0 } }
            advance(200)
        }

        val cross = activity.findViewById<View>(R.id.crossButtonView)
        // MotionEvent.obtain with times 0 and a point at (1, 1), inside the cross button; down
        // must leave exactly the cross bit as the latest state, and up must clear it to 0.
        val touch = { action: Int -> cross.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, 1f, 1f, 0)) }
        touch(MotionEvent.ACTION_DOWN)
        idleUntil { ps5.buttons.lastOrNull() == ControllerState.BUTTON_CROSS }
        touch(MotionEvent.ACTION_UP)
        idleUntil { ps5.buttons.last() == 0 }

        // Touchpad-only hides the on-screen controls.
        activity.findViewById<View>(R.id.touchpadOnlySwitch).performClick()
        advance(0)
        val shown = { id: Int -> activity.findViewById<ViewGroup>(id).getChildAt(0).visibility == View.VISIBLE }
        assertEquals(false to true, shown(R.id.controlsFragment) to shown(R.id.touchpadOnlyFragment))
    }

    @Test
    fun displayModesLetterboxStretchOrFill() {
        val activity = start()
        val video = activity.findViewById<View>(R.id.aspectRatioLayout)
        val screen = video.parent as View
        val size = { button: Int ->
            activity.findViewById<View>(button).performClick()
            advance(0)
            video.width to video.height
        }
        // Worked example for a 1000 × 800 screen: normal gives 1000 × 562 (1000 / 1.777…
        // truncated), stretch gives 1000 × 800, and zoom gives 1422 × 800, wider than the screen.
        val ratio = 16f / 9
        assertEquals(screen.width to (screen.width / ratio).toInt(), size(R.id.display_mode_normal_button))
        assertEquals(screen.width to screen.height, size(R.id.display_mode_stretch_button))
        assertEquals((screen.height * ratio).toInt() to screen.height, size(R.id.display_mode_zoom_button))
    }

    @Test
    fun statsGoToTelemetryEveryMinute() {
        start().connected()
        val queue = { app.getSharedPreferences("shurit_telemetry", 0).getString("q", "")!! }
        // The test expects no stats entry by 61 s and one by 121 s, with drop and input counts of
        // 0 for this run.
        advance(61_000)
        assertTrue("stream_stats" !in queue())
        advance(60_000)
        assertTrue(Regex("rtt=\\d+ms kbps=\\d+ fps=\\d+ lost=\\d+ drop=0 input=0").containsMatchIn(queue()))
    }

    @Test
    fun closesWithoutConnectInfoAndOnCreateError() {
        // Without EXTRA_CONNECT_INFO the activity finishes already in onCreate.
        val bare = Robolectric.buildActivity(StreamActivity::class.java, Intent(app, StreamActivity::class.java))
        assertTrue(bare.create().get().isFinishing)

        // An empty host fails address parsing: the dialog names PARSE_ADDR, and its negative
        // button closes the screen.
        val activity = start(host = "")
        val d = dialog()
        assertTrue(d.message.contains("PARSE_ADDR"))
        d.getButton(DialogInterface.BUTTON_NEGATIVE).performClick()
        idleUntil { activity.isFinishing }
    }
}
