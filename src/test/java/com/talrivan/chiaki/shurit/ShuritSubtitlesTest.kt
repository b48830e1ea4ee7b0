package com.talrivan.chiaki.shurit

import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import com.sun.net.httpserver.HttpServer
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.Preferences
import com.talrivan.chiaki.lib.ConnectInfo
import com.talrivan.chiaki.stream.StreamActivity
import com.talrivan.chiaki.testing.BackendFixture
import com.talrivan.chiaki.testing.Ps5Fixture
import com.talrivan.chiaki.testing.ShadowSurfaceViewWithSurface
import com.talrivan.chiaki.testing.idleUntil
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.atomic.AtomicInteger
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Hebrew subtitles on a stream connected to the stand-in PS5, entered where the recognised text arrives. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [ShadowSurfaceViewWithSurface::class])
class ShuritSubtitlesTest {
    @get:Rule
    val fixture = Ps5Fixture()
    private val app = RuntimeEnvironment.getApplication()
    private lateinit var subtitle: TextView

    /** The stream screen as the console list starts it, connected; returns its subtitle engine. */
    private fun stream(): Pair<StreamActivity, ShuritSubtitles> {
        val info = ConnectInfo(true, fixture.ps5.address, ByteArray(16), ByteArray(16), Preferences(app).videoProfile)
        val intent = Intent(app, StreamActivity::class.java).putExtra(StreamActivity.EXTRA_CONNECT_INFO, info)
        val activity = Robolectric.buildActivity(StreamActivity::class.java, intent).setup().get()
        idleUntil { activity.findViewById<View>(R.id.progressBar).visibility == View.GONE }
        subtitle = activity.findViewById(R.id.shuritSubtitle)!!
        // The engine is a private field, so it is read by reflection; renaming the field makes
        // getDeclaredField throw NoSuchFieldException.
        val field = StreamActivity::class.java.getDeclaredField("shurit").apply { isAccessible = true }
        return activity to field.get(activity) as ShuritSubtitles
    }

    private fun advance(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /**
     * nextStartedActivity removes each intent it returns, so this polls through started activities
     * and drops any that are not the lock screen; a second call therefore needs a second start.
     */
    private fun lockOpened(from: StreamActivity) = idleUntil {
        shadowOf(from).nextStartedActivity?.component?.className == ShuritLockActivity::class.java.name
    }

    /**
     * Asserts the stabilizer behaviour these tests rely on: a line gives null on its first push,
     * comes back on the second, and gives null again on a third push of the same text.
     */
    private fun ShuritSubtitles.confirm(line: String): String {
        assertNull(stabilizer.push(line))
        return stabilizer.push(line)!!.also { assertNull(stabilizer.push(line)) }
    }

    /**
     * idleUntil alone runs only tasks already due; moving the looper clock 50 ms each round lets
     * delayed work, such as a retry after retryAfterSec, come due.
     */
    private fun waitFor(done: () -> Boolean) = idleUntil { advance(50); done() }

    /** A translate server of the test's own: /api/translate answers [reply] (status to body) and is counted. */
    @Volatile private var reply = 402 to "{}"
    /**
     * The handler runs on the server's threads while the test reads on its own thread, hence the
     * volatile reply and this atomic counter.
     */
    private val calls = AtomicInteger()
    /**
     * Lazy, so only tests that call respond start a server; port 0 lets the system pick a free
     * port, and a backlog of 0 means the system default.
     */
    private val server = lazy {
        HttpServer.create(InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0).apply {
            createContext("/") { ex ->
                val (status, body) = if (ex.requestURI.path != "/api/translate") 200 to "{}"
                    else reply.also { calls.incrementAndGet() }
                ex.responseHeaders.add("content-type", "application/json")
                ex.sendResponseHeaders(status, body.toByteArray().size.toLong())
                ex.responseBody.use { it.write(body.toByteArray()) }
            }
            start()
        }
    }

    /**
     * Resets the count and points the app's base URL at this server, which starts it on first use;
     * it must come before the requests that are to be counted.
     */
    private fun respond(status: Int, body: String) {
        reply = status to body
        calls.set(0)
        ShuritPrefs.saveBase(app, "http://127.0.0.1:${server.value.address.port}")
        ShuritPrefs.saveToken(app, "token", "דנה")
    }

    @After
    fun stopServer() {
        if (server.isInitialized()) server.value.stop(0)
    }

    @Test
    fun confirmedLineMeetsTheLicenceCheck() = BackendFixture().use { backend ->
        val (activity, shurit) = stream()
        shurit.translate(shurit.confirm("Where is the car?"))
        assertEquals("חברו את חשבון שורית כדי לראות עברית", subtitle.text.toString())

        backend.pairApp()
        shurit.translate(shurit.confirm("Get in the car"))
        idleUntil { subtitle.text.toString() == "24 השעות הסתיימו" }
        lockOpened(activity)

        // The licence re-check, every 45 seconds, opens the lock too.
        advance(45_000)
        // The first lock start was consumed above, so this passes only if the re-check starts the
        // lock again.
        lockOpened(activity)
    }

    @Test
    fun speculativeTranslationIsReusedOnConfirm() {
        respond(402, """{"error":"paywall"}""")
        val (activity, shurit) = stream()
        advance(2000)
        assertNull(shurit.stabilizer.push("Follow that truck"))
        shurit.speculate(shurit.stabilizer.takeFresh()!!)
        // The warm request reaches the server; its answer waits for the main looper, which is not run here.
        repeat(500) { if (calls.get() == 0) Thread.sleep(10) }
        // A push that differs by one character (1 for l) still confirms the line, and the single
        // counted call at the end shows that the confirmed translation reused the speculative
        // answer.
        shurit.translate(shurit.stabilizer.push("Fol1ow that truck")!!)
        idleUntil { subtitle.text.toString() == "24 השעות הסתיימו" }
        lockOpened(activity)
        assertEquals(1, calls.get())
    }

    @Test
    fun failedTranslationsRetryOnceAndSayWhy() {
        val (activity, shurit) = stream()
        // 429, 502 and 503 all end in the same busy-service message; respond resets the counter
        // each round, so 2 means the first request plus exactly one retry.
        for ((status, line) in listOf(429 to "Traffic is heavy", 502 to "Meet me at the docks", 503 to "Call me later")) {
            respond(status, """{"retryAfterSec":1}""")
            shurit.translate(shurit.confirm(line))
            // After the one retry the stabilizer starts over, so the line still on screen is confirmed again.
            waitFor { shurit.stabilizer.push(line) == null && shurit.stabilizer.pending }
            assertEquals(2, calls.get())
            assertEquals("העומס על שירות התרגום גבוה כרגע. מנסים שוב אוטומטית.", subtitle.text.toString())
        }

        // A loopback port where the test runs no server, so the request cannot connect and the
        // no-connection message shows.
        ShuritPrefs.saveBase(app, "http://127.0.0.1:1")
        shurit.translate(shurit.confirm("Nobody home"))
        waitFor { subtitle.text.toString() == "אין קשר לשרת התרגום. בדקו שהטלוויזיה מחוברת לאינטרנט." }

        respond(402, """{"error":"device_limit"}""")
        shurit.translate(shurit.confirm("One TV too many"))
        waitFor { subtitle.text.toString() == "הגענו למכסת הטלוויזיות ברישיון הזה" }
        lockOpened(activity)
    }
}
