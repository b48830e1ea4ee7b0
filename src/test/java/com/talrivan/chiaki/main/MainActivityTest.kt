/*
 * Tests the console list end to end under Robolectric: each test reaches MainActivity by tapping
 * the consoles entry on ShuritHomeActivity, then reads host cards by laying out the RecyclerView
 * itself and polling with idleUntil until the expected card or state shows. Ps5Fixture supplies
 * the console that discovery finds and that wakes up. The app database and Preferences carry state
 * between the test's own inserts, the list and the edit screen. homeReady must run before Home is
 * built, and cardMenu reads whichever popup was opened last.
 */
package com.talrivan.chiaki.main

import android.content.DialogInterface
import android.view.View
import android.widget.ImageView
import android.widget.PopupMenu
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.content.IntentCompat
import androidx.core.view.isVisible
import androidx.recyclerview.widget.RecyclerView
import com.google.android.material.appbar.MaterialToolbar
import com.google.android.material.textfield.MaterialAutoCompleteTextView
import com.google.android.material.textfield.TextInputLayout
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.MacAddress
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.databinding.ItemDisplayHostBinding
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.lib.Target
import com.talrivan.chiaki.manualconsole.EditManualConsoleActivity
import com.talrivan.chiaki.regist.RegistActivity
import com.talrivan.chiaki.shurit.ShuritContact
import com.talrivan.chiaki.shurit.ShuritHomeActivity
import com.talrivan.chiaki.shurit.ShuritPrefs
import com.talrivan.chiaki.stream.StreamActivity
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowPopupMenu

/** The console list from Home "consoles" against the stand-in console: states, taps, menus, manual hosts. */
@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
    @get:Rule
    val fixture = Ps5Fixture()
    /**
     * This is a getter, so fixture.ps5 is read on each use rather than once when the test object
     * is built.
     */
    private val ps5 get() = fixture.ps5
    private val app = RuntimeEnvironment.getApplication()
    private val db get() = getDatabase(app)
    /**
     * The MAC as two uppercase hex digits per byte with no separator; for example, a byte 0x0a
     * gives 0A. The card's id line is expected in this form.
     */
    private val hexMac get() = ps5.mac.joinToString("") { "%02X".format(it) }

    /**
     * Runs before each test and stores a contact and a server base through ShuritContact and
     * ShuritPrefs, before any test builds the Home activity.
     */
    @Before
    fun homeReady() {
        ShuritContact.save(app, "0521234567", "dana@example.com")
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
    }

    /**
     * setup drives Home through create, start and resume. The click starts MainActivity, and
     * nextActivity returns it, typed by the return type.
     */
    private fun consoles(): MainActivity {
        val home = Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get()
        home.findViewById<View>(R.id.consoles).performClick()
        return nextActivity(home)
    }

    /**
     * Stores a registered host for the fixture's console with Target.PS5_1, its MAC, name and
     * regist key bytes, and an rpKey of sixteen 1 bytes. The host is returned with the id that
     * insert gave, because the object passed in still holds 0.
     */
    private fun register() = runBlocking {
        val host = RegisteredHost(0, Target.PS5_1, null, null, null, null, MacAddress(ps5.mac), ps5.name,
            ps5.registKey.toByteArray(), 0, ByteArray(16) { 1 })
        host.copy(id = db.registeredHostDao().insert(host))
    }

    /**
     * Measures and lays out the list at a fixed 1000 by 2000 so that RecyclerView binds rows
     * without a real window; only rows that fit in that height come back.
     */
    private fun MainActivity.cards(): List<ItemDisplayHostBinding> {
        val list = findViewById<RecyclerView>(R.id.hostsRecyclerView)
        list.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY))
        list.layout(0, 0, 1000, 2000)
        return (0 until list.childCount).map { ItemDisplayHostBinding.bind(list.getChildAt(it)) }
    }

    /** Waits for the card named [name] that passes [check]. */
    private fun MainActivity.card(name: String, check: (ItemDisplayHostBinding) -> Boolean = { true }): ItemDisplayHostBinding {
        var card: ItemDisplayHostBinding? = null
        // Lays the list out again on every poll, so a card that appears or changes its icon after
        // a database or discovery update is found. The check lambda lets a caller wait for one
        // particular state.
        idleUntil { card = cards().find { it.nameTextView.text == name && check(it) }; card != null }
        return card!!
    }

    /**
     * The resource id the drawable was built from, read through Robolectric's shadow, so state
     * icons can be compared by id.
     */
    private fun ImageView.res() = shadowOf(drawable).createdFromResId

    /**
     * The cast fails if the last dialog shown isn't an AlertDialog.
     */
    private fun latestDialog() = ShadowDialog.getLatestDialog() as AlertDialog

    /**
     * Clicks the card's menu button and returns the popup that Robolectric recorded last, so
     * nothing else may open a popup in between.
     */
    private fun MainActivity.cardMenu(card: ItemDisplayHostBinding): PopupMenu {
        card.menuButton.performClick()
        return ShadowPopupMenu.getLatestPopupMenu()
    }

    @Test
    fun listShowsManualAndDiscoveredConsolesAndOpensRegistration() {
        // The manual host is stored before the list opens, so it is there from the first load.
        runBlocking { db.manualHostDao().insert(ManualHost(host = "192.0.2.7", registeredHost = null)) }
        val main = consoles()
        val found = main.card(ps5.name)
        // A discovered console that isn't registered shows its MAC with the unregistered suffix,
        // the ready icon and the discovered badge, and has no menu button.
        assertEquals("ID: $hexMac (unregistered)", found.idTextView.text)
        assertEquals(R.drawable.ic_console_ps5_ready, found.stateIndicatorImageView.res())
        assertTrue(found.discoveredIndicatorLayout.isVisible)
        assertFalse(found.menuButton.isVisible)
        val manual = main.card("192.0.2.7")
        // A manual host has no discovered badge, and with two cards the empty view stays hidden.
        assertFalse(manual.discoveredIndicatorLayout.isVisible)
        assertFalse(main.findViewById<View>(R.id.emptyInfoLayout).isVisible)

        // Tapping an unregistered console opens registration with the console's address already in
        // the host field.
        found.root.performClick()
        val regist = nextActivity<RegistActivity>(main)
        assertEquals(ps5.address, regist.findViewById<TextView>(R.id.hostEditText).text.toString())

        // Discovery off: the discovered console leaves the list.
        main.findViewById<MaterialToolbar>(R.id.toolbar).menu.performIdentifierAction(R.id.action_discover, 0)
        // The toolbar action writes the preference at once; the change to the list is what the
        // next line waits for.
        assertFalse(Preferences(app).discoveryEnabled)
        idleUntil { main.cards().map { it.nameTextView.text } == listOf("192.0.2.7") }
    }

    @Test
    fun standbyConsoleWakesUpAndReadyOneStreams() {
        val registered = register()
        // The console is in standby before the list opens, so the wait below is for the standby
        // icon on a registered card.
        ps5.standby = true
        val main = consoles()
        val standby = main.card(ps5.name) { it.stateIndicatorImageView.res() == R.drawable.ic_console_ps5_standby }
        assertEquals("ID: $hexMac (registered)", standby.idTextView.text)
        // Tapping a registered console in standby shows a wakeup question instead of streaming.
        standby.root.performClick()
        val dialog = latestDialog()
        assertEquals(app.getString(R.string.alert_message_standby_wakeup),
            dialog.findViewById<TextView>(android.R.id.message)!!.text.toString())
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()

        // After the wakeup is confirmed, the card must turn to the ready icon; tapping it then
        // starts the stream with no dialog.
        main.card(ps5.name) { it.stateIndicatorImageView.res() == R.drawable.ic_console_ps5_ready }.root.performClick()
        val intent = shadowOf(main).nextStartedActivity
        assertEquals(StreamActivity::class.java.name, intent.component!!.className)
        val info = IntentCompat.getParcelableExtra(intent, StreamActivity.EXTRA_CONNECT_INFO, ConnectInfo::class.java)!!
        assertEquals(ps5.address, info.host)
        assertTrue(info.ps5)
        // ConnectInfo carries the stored regist key, the stored rpKey as morning, and the width of
        // the video profile from current Preferences.
        assertArrayEquals(registered.rpRegistKey, info.registKey)
        assertArrayEquals(registered.rpKey, info.morning)
        assertEquals(Preferences(app).videoProfile.width, info.videoProfile.width)
    }

    @Test
    fun manualHostIsAddedLinkedAndDeleted() {
        // With discovery off, only stored hosts can make cards.
        Preferences(app).discoveryEnabled = false
        val registered = register()
        val main = consoles()
        // A registered host with no manual host gives no card, so the list starts empty and shows
        // the discovery-off text.
        assertTrue(main.findViewById<View>(R.id.emptyInfoLayout).isVisible)
        assertEquals(app.getString(R.string.display_hosts_empty_discovery_off_info),
            main.findViewById<TextView>(R.id.emptyInfoTextView).text.toString())

        main.findViewById<View>(R.id.floatingActionButton).performClick()
        // The floating button first opens a dial, and the add-manual label inside it opens
        // EditManualConsoleActivity.
        assertTrue(main.findViewById<View>(R.id.floatingActionButtonDial).isVisible)
        main.findViewById<View>(R.id.addManualLabelButton).performClick()
        val add = nextActivity<EditManualConsoleActivity>(main)
        // Saving with an empty host is refused with the invalid-host error on its layout, and the
        // activity stays open.
        add.findViewById<View>(R.id.saveButton).performClick()
        assertEquals(app.getString(R.string.entered_host_invalid),
            add.findViewById<TextInputLayout>(R.id.hostTextInputLayout).error.toString())
        add.findViewById<TextView>(R.id.hostEditText).text = "192.0.2.7"
        add.findViewById<View>(R.id.saveButton).performClick()
        // A valid save finishes the edit activity; waiting for this makes sure the insert has
        // happened before the card is looked up.
        idleUntil { add.isFinishing }

        val menu = main.cardMenu(main.card("192.0.2.7"))
        // The menu of an unlinked manual host hides the wakeup item.
        assertFalse(menu.menu.findItem(R.id.action_wakeup).isVisible)
        menu.menu.performIdentifierAction(R.id.action_edit, 0)
        val edit = nextActivity<EditManualConsoleActivity>(main)
        val choice = edit.findViewById<MaterialAutoCompleteTextView>(R.id.registeredHostTextView)
        // The edit screen fills its fields asynchronously, so the test waits for the stored host
        // to appear.
        idleUntil { edit.findViewById<TextView>(R.id.hostEditText).text.toString() == "192.0.2.7" }
        // An unlinked host shows the regist-on-connect choice.
        assertEquals(app.getString(R.string.add_manual_regist_on_connect), choice.text.toString())
        choice.showDropDown()
        val popup = shadowOf(app).latestListPopupWindow
        // Two rows load; picking index 1 chooses the registered console, as the chosen text then
        // shows its name.
        idleUntil { popup.listView!!.childCount == 2 }
        popup.performItemClick(1)
        assertEquals(ps5.name, choice.text.toString())
        edit.findViewById<View>(R.id.saveButton).performClick()
        // Waits until the single stored manual host links to the registered id.
        idleUntil { runBlocking { db.manualHostDao().getAll().first() }.single().registeredHost == registered.id }

        // Linked, the card carries the console's name; delete asks first.
        main.cardMenu(main.card(ps5.name)).menu.performIdentifierAction(R.id.action_delete, 0)
        // Confirms the delete question; nothing is removed before this click.
        latestDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        // With the last card gone, the empty view returns, and the manual host table is then
        // empty.
        idleUntil { main.cards().isEmpty() && main.findViewById<View>(R.id.emptyInfoLayout).isVisible }
        assertNull(runBlocking { db.manualHostDao().getAll().first() }.firstOrNull())
    }
}
