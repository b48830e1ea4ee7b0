/*
 * Tests the settings screen, opened from MainActivity's toolbar with discovery off, under
 * Robolectric. Rows of the preference list are found by title after laying the RecyclerView out by
 * hand, and results are checked in the database, in dialogs and in started intents. One test goes
 * back to main to read the next stream's ConnectInfo. Others cover deleting a registered host,
 * sharing a log through FileProvider, export then import, and an unreadable file. The @Before
 * reset must run before any activity or view model is built, and main is set only by settings().
 */
package com.talrivan.chiaki.settings

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.FileProvider
import androidx.core.content.IntentCompat
import androidx.core.view.isVisible
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.MacAddress
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.lib.Target
import com.talrivan.chiaki.main.MainActivity
import com.talrivan.chiaki.regist.RegistActivity
import com.talrivan.chiaki.session.LogManager
import com.talrivan.chiaki.stream.StreamActivity
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import java.io.File

/** Settings from the console list's toolbar: preferences, registered consoles, session logs, export and import. */
@RunWith(RobolectricTestRunner::class)
class SettingsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = getDatabase(app)
    /**
     * The host is left at its default id, so each insert gets a new one; its MAC 0x0a0b0c0d0e0f is
     * listed as 0a:0b:0c:0d:0e:0f.
     */
    private val host = RegisteredHost(target = Target.PS5_1, apSsid = null, apBssid = null,
        apKey = null, apName = null, serverMac = MacAddress(0x0a0b0c0d0e0fL), serverNickname = "PS5-Salon",
        rpRegistKey = ByteArray(16) { 1 }, rpKeyType = 0, rpKey = ByteArray(16) { 2 })

    /**
     * Set by settings() and used after settings finish to read the console list.
     */
    private lateinit var main: MainActivity

    /**
     * Library statics outlive a test: FileProvider's roots (an earlier test's folders) and the AndroidViewModel
     * factory (an earlier test's Application, so another database).
     */
    @Before
    fun freshLibraryStatics() {
        (FileProvider::class.java.getDeclaredField("sCache").apply { isAccessible = true }.get(null) as MutableMap<*, *>).clear()
        // The field is private and static, so reflection opens it; while it is null, the next
        // AndroidViewModel lookup builds a factory from the current Application.
        ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("sInstance")
            .apply { isAccessible = true }.set(null, null)
    }

    private fun settings(): SettingsActivity {
        // With discovery off, the console list holds only stored hosts, so its first row is a
        // stored one.
        Preferences(app).discoveryEnabled = false
        main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_settings, 0)
        // The settings action starts SettingsActivity, and nextActivity returns it.
        return nextActivity(main)
    }

    /** The laid-out rows of [list]. */
    private fun rows(list: RecyclerView): List<View> {
        // 5000 pixels tall, so every preference row fits and is bound; RecyclerView only creates
        // views for the laid-out area.
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 5000)
        return (0 until list.childCount).map { list.getChildAt(it) }
    }

    /**
     * Null when the row has no view with that id.
     */
    private fun View.text(id: Int) = findViewById<TextView>(id)?.text?.toString()

    /** Clicks the settings entry titled [titleId]. */
    private fun Activity.click(titleId: Int) {
        var row: View? = null
        // Polls until a row with the title appears, since preference rows bind after the screen is
        // inflated.
        idleUntil {
            row = rows(findViewById(androidx.preference.R.id.recycler_view))
                .find { it.text(android.R.id.title) == app.getString(titleId) }
            row != null
        }
        row!!.performClick()
        // Runs the work the click posted, such as showing a dialog or switching screens, before
        // the caller reads it.
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun dialog() = ShadowDialog.getLatestDialog() as AlertDialog
    private fun AlertDialog.message() = findViewById<TextView>(android.R.id.message)!!.text.toString()

    private fun registeredHosts() = runBlocking { db.registeredHostDao().getAll().first() }

    @Test
    fun changedPreferencesReachTheNextStream() {
        val id = runBlocking { db.registeredHostDao().insert(host) }
        // The manual host links to the registered one, so the console list shows one card that
        // streams on tap.
        runBlocking { db.manualHostDao().insert(ManualHost(host = "127.0.0.1", registeredHost = id)) }
        val settings = settings()
        settings.click(R.string.preferences_resolution_title)
        // Entry 3 of the resolution list leads the next stream to ask for 1920 by 1080 at bitrate
        // 15000.
        dialog().listView.performItemClick(null, 3, 0)
        // Clicking the switch row turns rumble off, and Preferences shows it at once.
        settings.click(R.string.preferences_rumble_enabled_title)
        assertFalse(Preferences(app).rumbleEnabled)
        settings.finish()

        var card: View? = null
        // Polls the console list until its first card is laid out.
        idleUntil { card = rows(main.findViewById(R.id.hostsRecyclerView)).firstOrNull(); card != null }
        card!!.performClick()
        val intent = shadowOf(main).nextStartedActivity
        val info = IntentCompat.getParcelableExtra(intent, StreamActivity.EXTRA_CONNECT_INFO, ConnectInfo::class.java)!!
        assertEquals(1920 to 1080, info.videoProfile.width to info.videoProfile.height)
        assertEquals(15000, info.videoProfile.bitrate)
    }

    @Test
    fun registeredConsoleIsListedAndDeletedAfterTheQuestion() {
        runBlocking { db.registeredHostDao().insert(host) }
        val settings = settings()
        // Opens the registered hosts screen, which loads its rows asynchronously.
        settings.click(R.string.preferences_registered_hosts_title)
        var row: View? = null
        idleUntil { row = rows(settings.findViewById(R.id.hostsRecyclerView)).singleOrNull(); row != null }
        // The row shows the nickname and the MAC as lowercase hex pairs joined by colons.
        assertEquals("PS5-Salon" to "0a:0b:0c:0d:0e:0f", row!!.text(R.id.nameTextView) to row!!.text(R.id.summaryTextView))
        // A tap asks before deleting, and nothing is removed until the positive button is clicked.
        row!!.performClick()
        assertEquals(app.getString(R.string.alert_message_delete_registered_host), dialog().message())
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // The delete is asynchronous; the test waits for an empty table and the empty view.
        idleUntil { registeredHosts().isEmpty() && settings.findViewById<View>(R.id.emptyInfoGroup).isVisible }

        settings.findViewById<View>(R.id.floatingActionButton).performClick()
        // The floating button opens RegistActivity; nextActivity fails if nothing was started.
        nextActivity<RegistActivity>(settings)
    }

    @Test
    fun sessionLogIsListedAndShared() {
        // The log file exists before settings open, so the list holds it from the start.
        val log = LogManager(app).createNewFile().apply { writeText("session") }
        val settings = settings()
        settings.click(R.string.preferences_logs_title)
        // single means exactly one log row.
        val row = rows(settings.findViewById(R.id.logsRecyclerView)).single()
        assertEquals(log.name, row.text(R.id.nameTextView))
        row.findViewById<View>(R.id.shareButton).performClick()
        // Share starts a chooser, and the inner intent carries the file in EXTRA_STREAM.
        val share = IntentCompat.getParcelableExtra(shadowOf(settings).nextStartedActivity, Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = IntentCompat.getParcelableExtra(share, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The URI uses the app's fileprovider authority, the logs path and the file's name.
        assertEquals("content://com.talrivan.chiaki.fileprovider/logs/${log.name}", uri.toString())
        assertFalse(settings.findViewById<View>(R.id.emptyInfoGroup).isVisible)
    }

    /** Picks [uri] in the document chooser that the import entry opens. */
    private fun SettingsActivity.import(uri: Uri) {
        click(R.string.preferences_import_settings_title)
        // The import entry must start ACTION_OPEN_DOCUMENT for a result; the picked URI comes back
        // as the result's data.
        val request = shadowOf(this).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.intent.action)
        shadowOf(this).receiveResult(request.intent, Activity.RESULT_OK, Intent().setData(uri))
    }

    @Test
    fun exportThenImportRestoresTheHostsWithoutDoublingAStoredManualHost() {
        val id = runBlocking { db.registeredHostDao().insert(host) }
        runBlocking { db.manualHostDao().insert(ManualHost(host = "192.0.2.7", registeredHost = id)) }
        // A second manual host that isn't linked; its id is kept so it can be deleted after the
        // export.
        val gone = runBlocking { db.manualHostDao().insert(ManualHost(host = "192.0.2.8", registeredHost = null)) }
        val settings = settings()
        settings.click(R.string.preferences_export_settings_title)
        var share: Intent? = null
        // Export runs asynchronously, so the test polls for the started share intent.
        idleUntil { share = shadowOf(settings).nextStartedActivity; share != null }
        val uri = IntentCompat.getParcelableExtra(IntentCompat.getParcelableExtra(share!!, Intent.EXTRA_INTENT,
            Intent::class.java)!!, Intent.EXTRA_STREAM, Uri::class.java)!!
        // The TV still holds the registered host and the linked manual host; the other manual host is gone.
        runBlocking { db.manualHostDao().delete(db.manualHostDao().getById(gone)) }
        // Creates the FileProvider for the export URI's authority, so that the import can open the
        // content URI.
        Robolectric.buildContentProvider(FileProvider::class.java)
            .create(app.packageManager.resolveContentProvider(uri.authority!!, PackageManager.GET_META_DATA)!!)

        settings.import(uri)
        // Import first asks with a dialog whose message lists the hosts in the file.
        assertEquals(app.getString(R.string.alert_title_import),
            dialog().findViewById<TextView>(androidx.appcompat.R.id.alertTitle)!!.text.toString())
        assertTrue(dialog().message().contains("PS5-Salon"))
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // Manual hosts are stored after the registered ones they link to, the missing one last.
        idleUntil { runBlocking { db.manualHostDao().getAll().first() }.any { it.host == "192.0.2.8" } }
        // single: the registered host that was still stored is not doubled.
        val restored = registeredHosts().single()
        assertEquals(host.serverMac, restored.serverMac)
        assertTrue(host.rpKey.contentEquals(restored.rpKey))
        // Exactly two manual hosts: the linked one points at the restored id, and the deleted one
        // comes back unlinked.
        assertEquals(listOf("192.0.2.7" to restored.id, "192.0.2.8" to null),
            runBlocking { db.manualHostDao().getAll().first() }.map { it.host to it.registeredHost })
    }

    @Test
    fun brokenFileShowsTheFailure() {
        // The JSON lacks its closing brace.
        val broken = File(app.cacheDir, "broken.json").apply { writeText("{\"registered_hosts\": []") }
        settings().import(Uri.fromFile(broken))
        // A parse failure shows the failure message, and nothing is stored.
        assertEquals(app.getString(R.string.alert_message_import_failed), dialog().message())
        assertTrue(registeredHosts().isEmpty())
    }
}
