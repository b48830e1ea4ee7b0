/*
 * Drives the contact gate end to end under Robolectric: Home is built, its contact lookup against
 * the backend fixture decides whether the contact form opens, and the form's input checks, the
 * saved lead, the WhatsApp help QR and the telemetry queue are then checked. Each test gets a
 * fresh BackendFixture, which the After method closes. Helpers walk the view tree to find widgets
 * that have no resource ids. Tests that reach the form pair the app with the fixture first, so the
 * lookup has a token to send.
 */
package com.talrivan.chiaki.shurit

import android.graphics.drawable.BitmapDrawable
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.google.zxing.BinaryBitmap
import com.google.zxing.RGBLuminanceSource
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import java.net.URLDecoder
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The contact gate on Home, the contact form, WhatsApp help and telemetry, against the stand-in. */
@RunWith(RobolectricTestRunner::class)
class ShuritContactTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture()

    @After
    fun stop() = backend.close()

    /**
     * Flattens a view tree depth first, each view before its children, so a group holding two leaf
     * views gives three entries; anything that is not a ViewGroup gives only itself.
     */
    private fun views(v: View): List<View> =
        listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())

    /**
     * Starts from the activity's content root; the !! fails the test at once if that root is
     * missing.
     */
    private fun content(a: android.app.Activity) = views(a.findViewById<View>(android.R.id.content)!!)

    /**
     * Matches by exact label, and single throws when no button or more than one button carries it.
     */
    private fun ShuritContactActivity.button(text: String) =
        content(this).filterIsInstance<Button>().single { it.text == text }

    private fun homeToContact(): ShuritContactActivity {
        // Holding the stand-in keeps the contact lookup waiting, so the loading cover can be seen over Home.
        val home = synchronized(backend.backend) {
            Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get().also {
                // Two children under content while the lookup is held: the Home layout and the
                // loading cover over it.
                assertEquals(2, it.findViewById<ViewGroup>(android.R.id.content).childCount)
            }
        }
        // Leaving the synchronized block lets the lookup finish, and only then does Home start the
        // form.
        val form = nextActivity<ShuritContactActivity>(home)
        // Back to one child, so the cover is gone once the lookup has answered.
        assertEquals(1, home.findViewById<ViewGroup>(android.R.id.content).childCount)
        return form
    }

    @Test
    fun gateOpensFormThatChecksSavesAndSyncs() {
        val token = backend.pairApp()
        val form = homeToContact()
        // Destructuring takes the first two EditText fields in tree order: phone, then email.
        val (phone, email) = content(form).filterIsInstance<EditText>()
        // The error line has no id, so it is picked out by its text colour.
        val error = content(form).filterIsInstance<TextView>().first { it.currentTextColor == 0xFFFF8A80.toInt() }
        val submit = form.button("המשך")

        // Each bad field is tried with the other one valid, so every message is tied to its own
        // field.
        phone.setText("03-1234567")
        email.setText("dana@example.com")
        submit.performClick()
        assertTrue(error.text.startsWith("מספר הטלפון לא נראה תקין."))
        phone.setText("052-123-4567")
        email.setText("dana@example")
        submit.performClick()
        assertTrue(error.text.startsWith("כתובת האימייל לא תקינה."))

        // Surrounding spaces and capitals pass; the stored lead below holds the trimmed,
        // lower-cased email and the digits-only phone.
        email.setText(" Dana@Example.com ")
        submit.performClick()
        assertTrue(form.isFinishing)
        // Saving runs in the background, so the test waits until the fixture holds this token's
        // lead.
        idleUntil { backend.lead(token) == ("0521234567" to "dana@example.com") }
        assertTrue(ShuritContact.done(app))
    }

    @Test
    fun contactKnownToServerSkipsTheForm() {
        val token = backend.pairApp()
        // The device record on the fixture already carries a phone and an email, so the lookup
        // reports the contact as known.
        backend.backend.device(token)!!.apply { phone = "+972 52-123-4567"; email = "dana@example.com" }
        val home = Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get()
        // One child under content means the loading cover is gone, so the lookup has answered.
        idleUntil { home.findViewById<ViewGroup>(android.R.id.content).childCount == 1 }
        // Home goes on to the lock screen (paywall), but not to the contact form.
        val started = generateSequence { shadowOf(home).nextStartedActivity }.map { it.component!!.className }
        assertTrue(started.none { it == ShuritContactActivity::class.java.name })
    }

    @Test
    fun helpQrCarriesDeviceCodeAndStep() {
        backend.pairApp()
        val form = homeToContact()
        form.button("עזרה בוואטסאפ").performClick()
        val help = nextActivity<ShuritHelpActivity>(form)
        // The help screen's only ImageView holds the QR as a bitmap; its pixels are fed to ZXing
        // to read the link back.
        val bmp = (content(help).filterIsInstance<ImageView>().single().drawable as BitmapDrawable).bitmap
        val pixels = IntArray(bmp.width * bmp.height).also { bmp.getPixels(it, 0, bmp.width, 0, 0, bmp.width, bmp.height) }
        val link = QRCodeReader().decode(BinaryBitmap(HybridBinarizer(RGBLuminanceSource(bmp.width, bmp.height, pixels)))).text
        assertTrue(link.startsWith("https://wa.me/972501234567?text="))
        // The text parameter is URL-encoded, so it is decoded before the device code and step
        // lines are matched.
        val message = URLDecoder.decode(link.substringAfter("text="), "UTF-8")
        assertTrue(message.contains("קוד מכשיר: ${ShuritTelemetry.deviceCode(app)}\nשלב: פתיחת האפליקציה\n"))
    }

    @Test
    fun telemetryStaysQueuedWithoutServerAndLeavesAfterBatch() {
        // Reads the raw JSON queue kept under "q" in the telemetry preferences, or an empty string
        // when nothing is stored.
        val queue = { app.getSharedPreferences("shurit_telemetry", 0).getString("q", "")!! }
        // With the contact already saved, Home has no form to open and goes on to its own work.
        ShuritContact.save(app, "0521234567", "dana@example.com")
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
        Robolectric.buildActivity(ShuritHomeActivity::class.java).setup()
        ShuritTelemetry.flushNow(app)
        shadowOf(Looper.getMainLooper()).idle()
        // The sleep gives the background flush time to fail against the dead address; the event
        // must still be queued afterwards.
        Thread.sleep(500)
        assertTrue("\"s\":\"app_open\"" in queue())

        ShuritPrefs.saveBase(app, backend.baseUrl)
        // Flushing is repeated each round until the queue is the empty JSON array, that is, until
        // the batch has been accepted.
        idleUntil {
            ShuritTelemetry.flushNow(app)
            queue() == "[]"
        }
        // The fixture files events under the install id, so that is how they are looked up.
        val events = backend.telemetry(ShuritPrefs.installId(app))
        assertTrue(events.any { it.getString("s") == "app_open" })
    }
}
