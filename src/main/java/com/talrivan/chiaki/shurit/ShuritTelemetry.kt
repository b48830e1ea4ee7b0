/*
 * Keeps an in-memory event queue, mirrors it to shared preferences and uploads it in batches from
 * a background thread. An event call appends under the lock, saves the queue and asks schedule for
 * a flush. schedule posts a delayed runnable on the main looper, which starts a thread that runs
 * send. send copies the head of the queue, posts it, and on an accepted status removes those
 * events and schedules the next batch. All mutable queue and flag state is guarded by one lock,
 * and the saved queue is read lazily once, on first use.
 */
package com.talrivan.chiaki.shurit

import android.content.Context
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import java.security.MessageDigest
import org.json.JSONArray
import org.json.JSONObject

/**
 * Queues telemetry events in shared preferences and sends them in batches.
 * Events stay queued until the server accepts the batch.
 */
object ShuritTelemetry {
    /**
     * Event step names sent as "s"; stepLabelHe has a label for only some of them.
     */
    const val APP_OPEN = "app_open"
    const val UPDATE = "update"
    const val PAIRING = "pairing"
    const val QR_SHOWN = "qr_shown"
    const val QR_SCANNED = "qr_scanned"
    const val PS5_REGISTERED = "ps5_registered"
    const val PS5_FAILED = "ps5_failed"
    const val PS5_SEARCH = "ps5_search"
    const val FIRST_TRANSLATION = "first_translation_shown"
    const val OCR_TEXT = "ocr_text_detected"
    const val STREAM_CONNECTED = "stream_connected"
    const val STREAM_DISCONNECT = "stream_disconnect"
    const val STREAM_RECONNECT = "stream_reconnect"
    const val STREAM_STATS = "stream_stats"
    const val ERROR = "error"
    const val HELP = "help_opened"
    const val HEARTBEAT = "heartbeat"
    const val CONTACT = "contact_captured"

    private const val FILE = "shurit_telemetry"
    /**
     * Largest queue kept; older events are dropped past this.
     */
    private const val MAX_QUEUE = 200
    /**
     * Most events sent in one request.
     */
    private const val BATCH = 30

    /**
     * The handler only times the flush; the network call never runs on the main thread.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val queue = ArrayList<JSONObject>()
    private var loaded = false
    /**
     * Stops a second send from starting while one request is in flight.
     */
    private var sending = false
    private var flushScheduled = false
    /**
     * Uptime in milliseconds at which the pending flush is due.
     */
    private var flushAt = 0L

    /**
     * Volatile because event can be called from any thread.
     */
    @Volatile var currentStep: String = "start"

    /**
     * Takes the first six hex digits of the install id's SHA-256, uppercased; digest bytes 0x3a
     * 0x0f 0xc2 give "3A0FC2".
     */
    fun deviceCode(context: Context): String {
        val raw = MessageDigest.getInstance("SHA-256")
            .digest(ShuritPrefs.installId(context).toByteArray())
        return raw.joinToString("") { "%02x".format(it) }.take(6).uppercase()
    }

    /**
     * "start" shares the app-open label; steps not listed, such as ERROR or HEARTBEAT, get the
     * generic fallback.
     */
    fun stepLabelHe(step: String): String = when (step) {
        APP_OPEN -> "פתיחת האפליקציה"
        UPDATE -> "עדכון האפליקציה"
        PAIRING -> "חיבור הטלפון"
        QR_SHOWN -> "סריקת ה-QR"
        QR_SCANNED -> "הטלפון סרק את ה-QR"
        PS5_SEARCH -> "חיפוש ה-PS5 ברשת"
        PS5_REGISTERED -> "ה-PS5 מקושר"
        PS5_FAILED -> "קישור ה-PS5 נכשל"
        FIRST_TRANSLATION -> "כתוביות בעברית"
        OCR_TEXT -> "זיהוי טקסט במשחק"
        STREAM_CONNECTED -> "שידור מה-PS5"
        "start" -> "פתיחת האפליקציה"
        else -> "שימוש באפליקציה"
    }

    /**
     * The code is cut to 40 characters and the detail to 100 before queuing.
     */
    fun event(context: Context, step: String, code: String = "", detail: String = "", n: Int = 0) {
        val app = context.applicationContext
        val item = JSONObject()
            .put("s", step)
            .put("t", System.currentTimeMillis())
            .put("c", code.take(40))
            .put("d", detail.take(100))
            .put("n", n)
        synchronized(lock) {
            load(app)
            queue.add(item)
            // Drops from the head, so with 201 events the oldest one goes.
            while (queue.size > MAX_QUEUE) queue.removeAt(0)
            persist(app)
        }
        // Heartbeat, error and help events leave the last progress step unchanged.
        if (step != HEARTBEAT && step != ERROR && step != HELP) currentStep = step
        val critical = step == PS5_FAILED || step == PS5_REGISTERED || step == FIRST_TRANSLATION
        // Critical steps flush after 300 ms, all others after 6000 ms.
        schedule(app, if (critical) 300 else 6000)
    }

    fun flushNow(context: Context) {
        schedule(context.applicationContext, 0)
    }

    private fun schedule(app: Context, delayMs: Long) {
        synchronized(lock) {
            // A pending flush is not pushed back by later events, but a sooner one (a critical
            // step, or a zero delay) posts another flush.
            val at = SystemClock.uptimeMillis() + delayMs
            // With a flush due in 6000 ms, a critical event due in 300 ms posts a second flush;
            // the first is not cancelled and still runs later.
            if (flushScheduled && delayMs > 0 && at >= flushAt) return
            flushScheduled = true
            flushAt = at
        }
        handler.postDelayed({ Thread { send(app) }.start() }, delayMs)
    }

    private fun send(app: Context) {
        val batch: List<JSONObject>
        synchronized(lock) {
            // Clearing this first lets events arriving during the upload schedule their own flush.
            flushScheduled = false
            if (sending) return
            load(app)
            if (queue.isEmpty()) return
            // Copies the first 30 events so the batch stays fixed while the queue changes.
            batch = ArrayList(queue.take(BATCH))
            sending = true
        }
        val ok = try {
            val headers = hashMapOf("x-device-id" to ShuritPrefs.installId(app))
            // The bearer header is added only when a non-blank token is stored.
            ShuritPrefs.token(app).takeIf { it.isNotBlank() }?.let { headers["authorization"] = "Bearer $it" }
            val body = JSONObject()
                .put("deviceId", ShuritPrefs.installId(app))
                .put("code", deviceCode(app))
                .put("app", JSONObject()
                    .put("vc", versionCode(app))
                    .put("vn", versionName(app))
                    .put("model", "${Build.MANUFACTURER} ${Build.MODEL}".take(60))
                    .put("android", Build.VERSION.RELEASE ?: "")
                    .put("sdk", Build.VERSION.SDK_INT)
                    .put("abi", Build.SUPPORTED_ABIS.firstOrNull()?.take(20) ?: ""))
                .put("events", JSONArray(batch))
            val resp = ShuritNet.post(ShuritPrefs.baseUrl(app) + "/api/telemetry", body, headers)
            // optInt gives 0 when "_status" is missing, which counts as a failure and keeps the
            // batch.
            val status = resp.optInt("_status")
            // Client errors also drop the batch so a rejected payload is not retried forever.
            status in 200..499
        } catch (_: Exception) { false }
        // After a failure the events stay queued and no retry is set; the next event or flushNow
        // starts one.
        var more = false
        synchronized(lock) {
            sending = false
            if (ok) {
                // The sent events are removed by identity: the 200-event trim may already have
                // dropped some of them from the head while the batch was out.
                queue.removeAll(batch)
                persist(app)
                more = queue.isNotEmpty()
            }
        }
        // Keeps draining one batch a second, so 75 events go out as 30, 30 and 15.
        if (more) schedule(app, 1000)
    }

    /**
     * Guards the queue, loaded, sending and both flush fields.
     */
    private val lock = Any()

    private fun load(app: Context) {
        if (loaded) return
        loaded = true
        try {
            val raw = app.getSharedPreferences(FILE, Context.MODE_PRIVATE).getString("q", "") ?: ""
            if (raw.isNotBlank()) {
                val arr = JSONArray(raw)
                for (i in 0 until arr.length()) queue.add(arr.getJSONObject(i))
            }
        } catch (_: Exception) { queue.clear() }
    }

    private fun persist(app: Context) {
        try {
            // The whole queue is rewritten under key "q" on each change; apply writes to disk
            // asynchronously.
            app.getSharedPreferences(FILE, Context.MODE_PRIVATE).edit().putString("q", JSONArray(queue).toString()).apply()
        } catch (_: Exception) { }
    }

    fun versionCode(context: Context): Int = try {
        val info = context.packageManager.getPackageInfo(context.packageName, 0)
        // From Android P on, the long version code is cut to an Int; any lookup failure gives 0.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) info.longVersionCode.toInt() else @Suppress("DEPRECATION") info.versionCode
    } catch (_: Exception) { 0 }

    fun versionName(context: Context): String = try {
        // Gives an empty string when the name is null or the lookup fails.
        context.packageManager.getPackageInfo(context.packageName, 0).versionName ?: ""
    } catch (_: Exception) { "" }
}
