/*
 * Runs account pairing end to end: Home's account button opens the account screen with a pair
 * link, the fixture plays the phone's scan and confirm, and the app registers with the Ps5Fixture
 * console, stores the host in the database and reports the job status back. Besides that flow, it
 * checks the job watch that Home polls, the pure rules of ShuritPairFlow and ShuritPs5Retry, and
 * the scanner's early exits. The console comes from a JUnit rule, the backend fixture is closed
 * after each test, and the contact is saved before each test, so Home never opens the contact
 * form.
 */
package com.talrivan.chiaki.shurit

import android.net.ConnectivityManager
import android.net.LinkAddress
import android.net.LinkProperties
import android.os.Looper
import android.widget.Button
import android.widget.TextView
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.MacAddress
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.main.MainActivity
import com.talrivan.chiaki.shurit.ShuritPairFlow.Next
import com.talrivan.chiaki.shurit.ShuritPs5Watch.Result
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.idleUntil
import java.time.Duration
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** Pairing from Home "account" against the backend and PS5 stand-ins, and the rules it rests on. */
@RunWith(RobolectricTestRunner::class)
class ShuritPairTest {
    @get:Rule val console = Ps5Fixture()
    /**
     * A getter, so it reads the rule's console each time instead of one captured at construction.
     */
    private val ps5 get() = console.ps5
    private val app = RuntimeEnvironment.getApplication()
    private val backend = BackendFixture()
    /**
     * Lazy, so Home is only built on first use, after the Before method has saved the contact.
     */
    private val home by lazy { Robolectric.buildActivity(ShuritHomeActivity::class.java).setup().get() }

    @Before
    fun contactDone() = ShuritContact.save(app, "0521234567", "dana@example.com")

    @After
    fun stop() = backend.close()

    /** Runs the main looper, its clock moving 100 ms a round, until [done] holds. */
    private fun runUntil(done: () -> Boolean) =
        idleUntil(20_000) { shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100)); done() }

    /**
     * The account screen is built from the intent Home started, so it gets the same extras; a
     * non-empty code means the pair link has been fetched.
     */
    private fun openAccount(): ActivityController<ShuritAccountActivity> {
        home.findViewById<Button>(R.id.account).performClick()
        val account = Robolectric.buildActivity(ShuritAccountActivity::class.java,
            shadowOf(home).nextStartedActivity).setup()
        idleUntil { account.get().findViewById<TextView>(R.id.code).text.isNotEmpty() }
        return account
    }

    /**
     * Reads the job status the app reported, from the ps5 object of the fixture's pairing record.
     */
    private fun ps5Status() = backend.pairing().getJSONObject("ps5").getString("status")

    @Test
    fun pairingRegistersThePs5AndOpensTheConsoles() {
        val account = openAccount().get()
        // The pair link is the base URL, /pair/, and the code the fixture issued last.
        assertEquals("${backend.baseUrl}/pair/${backend.backend.lastPairCode()}",
            account.findViewById<TextView>(R.id.code).text.toString())
        backend.scan()
        runUntil { account.findViewById<TextView>(R.id.pairStatus).text == "הטלפון סרק. ממשיכים בטלפון" }

        // Confirming with the console's own PIN and address is the case where registration should
        // succeed.
        val token = backend.confirm("דנה", ACCOUNT_ID, ps5.pin, ps5.address)
        runUntil {
            // MainActivity opening is the sign that registration finished and the consoles screen
            // is next.
            shadowOf(account).nextStartedActivity?.component?.className == MainActivity::class.java.name
        }
        assertEquals(token, ShuritPrefs.token(app))
        val db = getDatabase(app)
        val (registered, manual) = runBlocking {
            db.registeredHostDao().getAll().first() to db.manualHostDao().getAll().first()
        }
        // One registered host, keyed by the console's MAC and carrying its name.
        assertEquals(listOf(MacAddress(ps5.mac) to ps5.name),
            registered.map { it.serverMac to it.serverNickname })
        // The manual host entry is linked to that registered host by its id.
        assertEquals(listOf(ps5.address to registered[0].id), manual.map { it.host to it.registeredHost })
        runUntil { ps5Status() == "ok" }
    }

    @Test
    fun failedJobsShowWhyAndReportIt() {
        // Each case breaks one field: a PIN other than the console's, an account id that is not
        // the 8-byte form, or an empty host.
        val cases = listOf(
            listOf(ACCOUNT_ID, "87654321", ps5.address) to ShuritErrors.registerFailed(),
            listOf("AAAA", ps5.pin, ps5.address) to "פרטי הרישום מהטלפון לא תקינים. התחילו מחדש בטלפון.",
            // Without a host the network is scanned; Robolectric's network has no IPv4 address.
            listOf(ACCOUNT_ID, ps5.pin, "") to ShuritErrors.ps5NotFound(null, "no_ipv4"),
        )
        // One screen takes the jobs in turn: each after a failed one is tried and reported again.
        val account = openAccount()
        for ((job, message) in cases) {
            backend.confirm("דנה", job[0], job[1], job[2])
            // For each job, the screen must show its message and the status reported back must be
            // "failed".
            runUntil { account.get().findViewById<TextView>(R.id.pairStatus).text == message }
            runUntil { ps5Status() == "failed" }
        }
        account.destroy()
        // No failed job leaves a registered host behind.
        assertTrue(runBlocking { getDatabase(app).registeredHostDao().getAll().first() }.isEmpty())
    }

    @Test
    fun homeWatchOpensTheAccountScreenForAQueuedJob() {
        backend.pairApp()
        backend.confirm("דנה", ACCOUNT_ID, ps5.pin, ps5.address)
        val controller = Robolectric.buildActivity(ShuritHomeActivity::class.java).setup()
        // Turns the PS5 watch on, so the resumed Home polls for the queued job.
        ShuritPrefs.extendPs5Watch(app)
        // Resumed, then paused and resumed while the first job fetch is still out: the account screen opens once.
        val home = controller.pause().resume().pause().resume().get()
        var opened = 0
        val count = { generateSequence { shadowOf(home).nextStartedActivity }
            .count { it.component?.className == ShuritAccountActivity::class.java.name } }
        // Draining consumes the started intents, so the counts are added up across the waits.
        idleUntil { opened += count(); opened > 0 }
        // The pause gives any second, late fetch time to open the screen again before the final
        // count.
        Thread.sleep(1000)
        idleUntil { opened += count(); true }
        assertEquals(1, opened)
    }

    @Test
    fun ps5WatchResults() {
        // No token gives None; paired but with nothing confirmed is still None; a confirmed job
        // comes back as Pending with all four fields.
        assertSame(Result.None, ShuritPs5Watch.fetch(app))
        backend.pairApp()
        assertSame(Result.None, ShuritPs5Watch.fetch(app))
        backend.confirm("דנה", ACCOUNT_ID, "12345678", "127.0.0.1")
        val job = (ShuritPs5Watch.fetch(app) as Result.Pending).job
        assertEquals(listOf(backend.backend.lastPairCode(), ACCOUNT_ID, "12345678", "127.0.0.1"),
            listOf(job.code, job.accountId, job.pin, job.host))

        // The property shortens the pair TTL to 1000 ms for the fixture built next only; it is
        // cleared at once, so later fixtures use the default.
        System.setProperty("shurit.backend.pairTtlMs", "1000")
        BackendFixture().use {
            System.clearProperty("shurit.backend.pairTtlMs")
            it.pairApp()
            it.confirm("דנה", ACCOUNT_ID, "12345678", "")
            // Sleeping the full 1000 ms TTL makes the confirmed job read as Expired.
            Thread.sleep(1000)
            assertTrue(ShuritPs5Watch.fetch(app) is Result.Expired)
        }
        // With no server, fetch gives None and records -1 as the last status.
        ShuritPrefs.saveBase(app, "https://127.0.0.1:1")
        assertSame(Result.None, ShuritPs5Watch.fetch(app))
        assertEquals(-1, ShuritPs5Watch.lastStatus)
    }

    @Test
    fun pairFlowAndRetryRules() {
        // The arguments are status, whether there is an account id, and whether registration has
        // started: "ok" opens the consoles, and "queued" with an account id and nothing started
        // begins registration; every other case in the table waits.
        assertEquals(Next.OPEN_CONSOLES, ShuritPairFlow.afterConfirmed("ok", false, true))
        assertEquals(Next.START_REGIST, ShuritPairFlow.afterConfirmed("queued", true, false))
        for ((status, accountId, started) in listOf(Triple("queued", false, false), Triple("queued", true, true),
                Triple("failed", true, false), Triple(null, true, false))) {
            assertEquals(Next.WAIT, ShuritPairFlow.afterConfirmed(status, accountId, started))
        }
        // A valid IPv4 is trimmed; it is refused when broadcast is set, when blank, when it is the
        // broadcast address, or when it has three parts, an octet over 255, a letter or a
        // four-digit octet.
        assertEquals("10.0.0.7", ShuritPairFlow.manualHostFor(" 10.0.0.7 ", false))
        for ((host, broadcast) in listOf(null to false, " " to false, "10.0.0.7" to true,
                "255.255.255.255" to false, "1.2.3" to false, "1.2.3.256" to false, "1.2.3.a" to false,
                "1.2.3.0001" to false)) {
            assertNull("$host", ShuritPairFlow.manualHostFor(host, broadcast))
        }
        // A given id wins; with none, the only candidate is picked; two candidates give null.
        assertEquals(5L, ShuritPairFlow.registeredIdToLink(5, listOf(1, 2)))
        assertEquals(2L, ShuritPairFlow.registeredIdToLink(null, listOf(2)))
        assertNull(ShuritPairFlow.registeredIdToLink(null, listOf(1, 2)))

        // A return to "queued" after another status is a resubmission, once; a failed attempt needs
        // another status first.
        val retry = ShuritPs5Retry()
        // The first "queued" has no earlier status to come back from, so it is no resubmission.
        retry.observe("queued")
        assertFalse(retry.consumeResubmission("queued", "1"))
        retry.observe("failed")
        // A blank second value does not count, and it does not use up the pending resubmission
        // either.
        assertFalse(retry.consumeResubmission("queued", " "))
        assertTrue(retry.consumeResubmission("queued", "1"))
        assertFalse(retry.consumeResubmission("queued", "1"))
        retry.observe("ok")
        // A failed attempt after "ok" means "queued" alone no longer counts until another status
        // is observed.
        retry.attemptFailed()
        assertFalse(retry.consumeResubmission("queued", "1"))
    }

    @Test
    fun scannerWithoutNetworkOrIpv4SendsNothing() {
        val cm = app.getSystemService(ConnectivityManager::class.java)
        val noIpv4 = Ps5Scanner.Result(emptyList(), null, 0, "no_ipv4")
        // Robolectric's default network has no IPv4; loopback plus link-local IPv6 still counts as
        // none; an inactive default network reports "no_network" instead.
        assertEquals(noIpv4, Ps5Scanner.scan(app))
        shadowOf(cm).setLinkProperties(cm.activeNetwork, LinkProperties().apply {
            addLinkAddress(LinkAddress("127.0.0.1/8"))
            addLinkAddress(LinkAddress("fe80::1/64"))
        })
        assertEquals(noIpv4, Ps5Scanner.scan(app))
        shadowOf(cm).setDefaultNetworkActive(false)
        assertEquals(Ps5Scanner.Result(emptyList(), null, 0, "no_network"), Ps5Scanner.scan(app))
    }

    private companion object {
        /** Base64 of an 8-byte PSN account id. */
        const val ACCOUNT_ID = "AQIDBAUGBwg="
    }
}
