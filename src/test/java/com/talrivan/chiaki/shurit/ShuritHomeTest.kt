/*
 * Checks Home's jobs under Robolectric against a BackendFixture: saving a server and a game, the
 * status line for each access verdict, the jump to the lock screen, manual update checks with
 * download, hash check and install, and the license screen. Before each test the contact is saved
 * and two static fields are reset by reflection, because both outlive a single test in the same
 * process. Each test steers the answer Home gets by pointing ShuritPrefs either at an address
 * where no server answers or at the fixture's base URL.
 */
package com.talrivan.chiaki.shurit

import android.app.AlertDialog
import android.content.Intent
import android.os.Looper
import android.provider.Settings
import android.widget.Button
import android.widget.EditText
import android.widget.RadioButton
import android.widget.TextView
import androidx.core.content.FileProvider
import com.talrivan.chiaki.R
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import java.io.File
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowAlertDialog

/** Home screen jobs against the backend stand-in: server, game, access verdicts, update, license. */
@RunWith(RobolectricTestRunner::class)
class ShuritHomeTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture()

    @Before
    fun contactDone() {
        // The contact gate has its own test; here the contact is already given.
        ShuritContact.save(app, "0521234567", "dana@example.com")
        // A check still in flight from an earlier test would make the manual check return silently.
        ShuritUpdate::class.java.getDeclaredField("busy").apply { isAccessible = true }.setBoolean(null, false)
        // FileProvider keeps the roots of the first test's data folder; each test has its own.
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as HashMap<*, *>).clear()
    }

    @After
    fun stop() = backend.close()

    /**
     * setup() takes the activity through create, start and resume, so Home's start-up jobs have
     * already begun.
     */
    private fun home() = Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get()
    private fun ShuritHomeActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    @Test
    fun serverGameAndAccessVerdicts() {
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
        val home = home()
        // This message is already set when setup returns, since no looper idling happens before
        // the assertion.
        assertEquals("החשבון עדיין לא מחובר. 24 השעות מתחילות רק בכתובית הראשונה.", home.text(R.id.status))

        // The trailing slash is typed on purpose; the saved base URL checked below has no trailing
        // slash.
        home.findViewById<EditText>(R.id.server).setText(backend.baseUrl + "/")
        home.findViewById<RadioButton>(R.id.game5).performClick()
        // A token the fixture never issued makes the access check come back unauthorized, which
        // shows the rescan message.
        ShuritPrefs.saveToken(app, "unknown", "")
        home.findViewById<Button>(R.id.save).performClick()
        assertEquals(backend.baseUrl, ShuritPrefs.baseUrl(app))
        // The game5 radio button is stored as the game id "gta5".
        assertEquals("gta5", ShuritPrefs.gameId(app))
        idleUntil { home.text(R.id.status) == "החיבור לחשבון לא אומת. פתחו 'חשבון' וסרקו שוב את ה-QR." }

        // The fixture never grants access, so once paired, saving again sends Home to the lock
        // screen and shows the paywall texts.
        backend.pairApp()
        home.findViewById<Button>(R.id.save).performClick()
        nextActivity<ShuritLockActivity>(home)
        assertEquals("הניסיון נגמר", home.text(R.id.trialClock))
        assertEquals("299 ₪ פעם אחת בביט, והמסך נפתח אחרי האישור.", home.text(R.id.status))
    }

    @Test
    fun noServerIsShownAndRetried() {
        backend.pairApp()
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
        val home = home()
        // With no server, the status line shows that it will retry by itself.
        idleUntil { home.text(R.id.status) == "אין קשר לשרת. מנסים שוב אוטומטית..." }
        ShuritPrefs.saveBase(app, backend.baseUrl)
        // Three seconds of looper time let at least one automatic retry reach the now reachable
        // fixture and open the lock screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3))
        nextActivity<ShuritLockActivity>(home)
    }

    /**
     * Returns the latest dialog, so a caller doing a second check resets ShadowAlertDialog first,
     * or it would get the old dialog back.
     */
    private fun manualCheck(home: ShuritHomeActivity): AlertDialog {
        home.findViewById<Button>(R.id.updateCheck).performClick()
        idleUntil { ShadowAlertDialog.getLatestAlertDialog() != null }
        return ShadowAlertDialog.getLatestAlertDialog()
    }

    private fun AlertDialog.message() = shadowOf(this).message.toString()

    @Test
    fun updateCheckWithoutServerOrNewVersion() {
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
        val home = home()
        assertEquals("אין קשר לשרת. נסו שוב עוד רגע.", manualCheck(home).message())
        // Clears the first dialog, so the second check's wait only ends on a new one.
        ShadowAlertDialog.reset()
        ShuritPrefs.saveBase(app, backend.baseUrl)
        assertEquals("האפליקציה מעודכנת. אין גרסה חדשה.", manualCheck(home).message())
    }

    @Test
    fun updateDownloadsChecksAndInstalls() {
        // A 3000-byte file, named with version code 9999 and version name 9.9, is placed in the
        // fixture's folder; 3000 bytes round to "0 MB" in the prompt.
        val apk = File(backend.apkDir, "shurit-9999-9.9.apk").apply { writeBytes(ByteArray(3000) { it.toByte() }) }
        val controller = Robolectric.buildActivity(ShuritHomeActivity::class.java).setup()
        val home = controller.get()
        val prompt = manualCheck(home)
        assertEquals("יש גרסה חדשה של שורית", shadowOf(prompt).title.toString())
        assertTrue(prompt.message().startsWith("גרסה 9.9 (0 MB)."))
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()

        // Installs from this app are not allowed yet: the unknown-sources screen opens first.
        var next: Intent? = null
        // The download runs in the background, so the started activity is polled until one shows
        // up.
        idleUntil { next = shadowOf(home).nextStartedActivity; next != null }
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, next!!.action)
        // The cached copy is named by version code only and must match the served bytes exactly.
        val saved = File(app.cacheDir, "updates/shurit-9999.apk")
        assertTrue(saved.readBytes().contentEquals(apk.readBytes()))

        // After the permission is granted, the resume is what starts the pending install through
        // the FileProvider URI checked below.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        controller.pause().resume()
        val install = shadowOf(home).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, install.action)
        assertEquals("application/vnd.android.package-archive", install.type)
        assertEquals("com.talrivan.chiaki.fileprovider", install.data!!.authority)

        // Now allowed, the installer opens at once; cancelled and back home, it is not opened again.
        ShadowAlertDialog.reset()
        // With the permission already granted, the install starts straight after the download,
        // without the settings screen.
        manualCheck(home).getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        idleUntil { shadowOf(home).nextStartedActivity?.action == Intent.ACTION_VIEW }
        // The pending install was used up once, so another resume starts nothing.
        controller.pause().resume()
        assertNull(shadowOf(home).nextStartedActivity)
    }

    @Test
    fun updateWithWrongHashFallsBackToDownloader() {
        // These bytes are served and hashed when the check runs; the file is rewritten afterwards,
        // so the download no longer matches that hash.
        val apk = File(backend.apkDir, "shurit-9999-9.9.apk").apply { writeBytes(ByteArray(3000)) }
        val home = home()
        val prompt = manualCheck(home)
        // The file changes after its hash was announced.
        apk.writeBytes(ByteArray(3000) { 1 })
        // Clears the update prompt, so the wait below matches only the fallback dialog.
        ShadowAlertDialog.reset()
        prompt.getButton(AlertDialog.BUTTON_POSITIVE).performClick()
        // On a hash mismatch a different dialog appears, titled for updating another way, and its
        // message starts with the download-failed line.
        idleUntil { shadowOf(ShadowAlertDialog.getLatestAlertDialog())?.title?.toString() == "מעדכנים בדרך אחרת" }
        assertTrue(ShadowAlertDialog.getLatestAlertDialog().message().startsWith("ההורדה לא הצליחה.\n"))
    }

    @Test
    fun licenseShowsCommitAndSourceAddress() {
        val home = home()
        home.findViewById<Button>(R.id.license).performClick()
        val text = nextActivity<ShuritLicenseActivity>(home).findViewById<TextView>(R.id.licenseText).text
        // The commit line comes from the shurit_commit string resource.
        assertTrue(text.contains("קומיט הבנייה: ${app.getString(R.string.shurit_commit)}"))
        // The source address is the fixture's base URL plus /source, on a line of its own.
        assertTrue(text.contains("\n${backend.baseUrl}/source\n"))
    }
}
