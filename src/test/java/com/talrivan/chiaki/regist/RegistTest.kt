/*
 * Drives manual registration under Robolectric: the form is reached from ShuritPairHelpActivity's
 * continue button, three fields are filled, and the regist button either puts errors on the field
 * layouts or starts RegistExecuteActivity. The execute screen registers with the fixture's
 * console, shows success or failure in its info text, and stores a registered host that the test
 * reads back from the database. The order matters: the form must be filled before the click, and
 * results are polled with idleUntil because registration runs asynchronously.
 */
package com.talrivan.chiaki.regist

import android.content.DialogInterface
import android.content.Intent
import android.util.Base64
import android.view.View
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.isVisible
import com.google.android.material.textfield.TextInputLayout
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.MacAddress
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.lib.Target
import com.talrivan.chiaki.shurit.ShuritPairHelpActivity
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

/** Manual registration from the pair-help screen against the stand-in console. */
@RunWith(RobolectricTestRunner::class)
class RegistTest {
    @get:Rule
    val fixture = Ps5Fixture()
    private val ps5 get() = fixture.ps5
    private val app = RuntimeEnvironment.getApplication()
    /**
     * Blocks for the first emission of the registered host flow; each use runs the query again.
     */
    private val hosts get() = runBlocking { getDatabase(app).registeredHostDao().getAll().first() }
    /**
     * An account id of eight bytes, Base64 encoded without line wraps; the form accepts it.
     */
    private val accountId = Base64.encodeToString(ByteArray(8) { 7 }, Base64.NO_WRAP)

    private fun form(): RegistActivity {
        val help = Robolectric.buildActivity(ShuritPairHelpActivity::class.java).setup().get()
        help.findViewById<View>(R.id.continueRegist).performClick()
        // The continue button starts RegistActivity, and nextActivity returns it.
        return nextActivity(help)
    }

    /**
     * Fills host, PSN id and PIN, then clicks regist; the result is either field errors or a
     * started activity.
     */
    private fun RegistActivity.regist(host: String, psnId: String, pin: String) {
        findViewById<TextView>(R.id.hostEditText).text = host
        findViewById<TextView>(R.id.psnIdEditText).text = psnId
        findViewById<TextView>(R.id.pinEditText).text = pin
        findViewById<View>(R.id.registButton).performClick()
    }

    /**
     * Null when the layout shows no error.
     */
    private fun RegistActivity.error(id: Int) = findViewById<TextInputLayout>(id).error?.toString()
    private fun RegistExecuteActivity.info() = findViewById<TextView>(R.id.infoTextView).text.toString()

    @Test
    fun invalidFieldsAreRefusedEachOnItsField() {
        val form = form()
        // All three fields are wrong at once, and each layout gets its own error, so validation
        // doesn't stop at the first bad field.
        form.regist("", "AAAA", "1234567x")
        assertEquals(app.getString(R.string.entered_host_invalid), form.error(R.id.hostTextInputLayout))
        assertEquals(app.getString(R.string.regist_psn_account_id_invalid), form.error(R.id.psnIdTextInputLayout))
        assertEquals(app.getString(R.string.regist_pin_invalid), form.error(R.id.pinTextInputLayout))

        // Broadcast needs no address; a PS4 below 7 asks for the online id instead of the account id.
        form.findViewById<View>(R.id.broadcastCheckBox).performClick()
        form.findViewById<View>(R.id.ps4VersionLT7RadioButton).performClick()
        assertFalse(form.findViewById<View>(R.id.psnAccountIdHelpTextView).isVisible)
        assertEquals(app.getString(R.string.regist_pin_instructions_ps4_navigation),
            form.findViewById<TextView>(R.id.pinHelpNavigationTextView).text.toString())
        // With broadcast on, the empty host passes; the empty online id is refused with the
        // online-id text, not the account-id text; the PIN passes.
        form.regist("", "", "12345678")
        assertNull(form.error(R.id.hostTextInputLayout))
        assertEquals(app.getString(R.string.regist_psn_online_id_invalid), form.error(R.id.psnIdTextInputLayout))
        assertNull(form.error(R.id.pinTextInputLayout))
        // No activity starts while any field fails.
        assertNull(shadowOf(form).nextStartedActivity)
    }

    @Test
    fun registersTheConsoleAndAsksBeforeOverwriting() {
        // run makes the form the receiver, so regist and this both refer to it.
        val execute = form().run {
            regist(ps5.address, accountId, ps5.pin)
            nextActivity<RegistExecuteActivity>(this)
        }
        // The info text changes to the success string only when registration has finished.
        idleUntil { execute.info() == app.getString(R.string.regist_info_success) }
        // single fails unless exactly one host was stored.
        val stored = hosts.single()
        assertEquals(MacAddress(ps5.mac), stored.serverMac)
        assertEquals(ps5.name, stored.serverNickname)

        val log = execute.findViewById<TextView>(R.id.logTextView).text.toString()
        assertTrue(log.contains(ps5.name))
        execute.findViewById<View>(R.id.shareLogButton).performClick()
        // The share button starts a chooser, and the ACTION_SEND intent sits in its EXTRA_INTENT.
        val send = shadowOf(execute).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        // The shared text equals the log view's text exactly.
        assertEquals(log, send.getStringExtra(Intent.EXTRA_TEXT))

        // The same console again, found by broadcast as a PS4 below 7 with an online id: stored only after
        // "overwrite".
        val again = form().run {
            findViewById<View>(R.id.broadcastCheckBox).performClick()
            findViewById<View>(R.id.ps4VersionLT7RadioButton).performClick()
            regist("", "shurit_tester", ps5.pin)
            nextActivity<RegistExecuteActivity>(this)
        }
        // Registering a console whose MAC is already stored shows an overwrite question, and
        // nothing is stored until it is confirmed.
        idleUntil { ShadowDialog.getLatestDialog()?.isShowing == true }
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idleUntil { again.info() == app.getString(R.string.regist_info_success) }
        // Still one host for the MAC, now with the PS4_8 target.
        assertEquals(MacAddress(ps5.mac) to Target.PS4_8, hosts.single().run { serverMac to target })
        // The id differs, so the overwrite stored a new row in place of the old one.
        assertNotEquals(stored.id, hosts.single().id)
    }

    @Test
    fun wrongPinFailsAndStoresNothing() {
        val execute = form().run {
            // Only the PIN differs from the successful case.
            regist(ps5.address, accountId, "87654321")
            nextActivity<RegistExecuteActivity>(this)
        }
        idleUntil { execute.info() == app.getString(R.string.regist_info_failed) }
        // A failed registration leaves the table empty.
        assertTrue(hosts.isEmpty())
    }
}
