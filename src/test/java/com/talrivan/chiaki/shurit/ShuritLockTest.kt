/*
 * Checks the lock screen as Home opens it, against a fixture that never grants access: the
 * no-token prompt, the paywall with plan choice, order id and paid claim, and the device limit on
 * a shared account. lockFromHome saves the contact first, so Home goes to the lock screen and not
 * to the contact form, and then builds the activity Home started next.
 */
package com.talrivan.chiaki.shurit

import android.view.View
import android.widget.Button
import android.widget.TextView
import com.talrivan.chiaki.R
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.idleUntil
import com.talrivan.chiaki.testing.nextActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The lock screen as Home opens it, against the stand-in that never grants access. */
@RunWith(RobolectricTestRunner::class)
class ShuritLockTest {
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture()

    @After
    fun stop() = backend.close()

    private fun lockFromHome(): ShuritLockActivity {
        ShuritContact.save(app, "0521234567", "dana@example.com")
        return nextActivity(Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get())
    }

    private fun ShuritLockActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun ShuritLockActivity.button(id: Int) = findViewById<Button>(id)

    @Test
    fun withoutTokenAsksToConnect() {
        // Built directly, with no token saved, so the screen asks for an account and offers the
        // connect button.
        val lock = Robolectric.buildActivity(ShuritLockActivity::class.java).setup().get()
        assertEquals("צריך חשבון", lock.text(R.id.lockTitle))
        assertEquals(View.VISIBLE, lock.button(R.id.connect).visibility)
        lock.button(R.id.connect).performClick()
        assertEquals(ShuritAccountActivity::class.java.name, shadowOf(lock).nextStartedActivity.component!!.className)
    }

    @Test
    fun paywallOrderThenPaidClaimWaitsForReview() {
        backend.pairApp()
        val lock = lockFromHome()
        idleUntil { lock.text(R.id.lockTitle) == "הניסיון נגמר" }
        // On the paywall the connect button is hidden and "paid" stays disabled until a plan has
        // been chosen.
        assertEquals(View.GONE, lock.button(R.id.connect).visibility)
        assertFalse(lock.button(R.id.paid).isEnabled)

        lock.button(R.id.planFriends).performClick()
        // Choosing a plan creates an order on the fixture; the first order id it hands out here is
        // SH1001.
        idleUntil { lock.text(R.id.orderId) == "SH1001" }
        // The friends plan costs 399, against 299 for the standard price shown on Home.
        assertEquals("מעבירים בדיוק 399 ₪ בביט אל 052-0000000, ובהערה רושמים את מספר ההזמנה.", lock.text(R.id.bitLine))
        assertTrue(lock.button(R.id.paid).isEnabled)

        lock.button(R.id.paid).performClick()
        idleUntil { lock.text(R.id.lockStatus).startsWith("קיבלנו שסימנתם ששילמתם") }
        assertEquals("SH1001", lock.text(R.id.orderId))
        // After the claim the same order stays on screen and "paid" is disabled again while review
        // is pending.
        assertFalse(lock.button(R.id.paid).isEnabled)
    }

    @Test
    fun thirdTvOnOneAccountHitsTheDeviceLimit() {
        // Three pairings under the same name put three TVs on one account, while the limit shown
        // is 2 of 2.
        repeat(3) { backend.pairApp("נועם") }
        val lock = lockFromHome()
        idleUntil { lock.text(R.id.lockTitle) == "הגענו למכסה" }
        assertTrue(lock.text(R.id.lockBody).startsWith("הרישיון כבר פתוח על 2 מתוך 2 טלוויזיות."))
        // At the limit the standard plan is hidden and friends becomes an upgrade for the
        // difference: 399 − 299 = 100.
        assertEquals(View.GONE, lock.button(R.id.planStandard).visibility)
        assertEquals("שדרוג ב־100 ₪", lock.button(R.id.planFriends).text.toString())

        lock.button(R.id.planFriends).performClick()
        idleUntil { lock.text(R.id.orderId) == "SH1001" }
        assertTrue(lock.text(R.id.bitLine).startsWith("מעבירים בדיוק 100 ₪ בביט"))
    }
}
