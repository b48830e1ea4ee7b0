package com.talrivan.chiaki.shurit

import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.view.Gravity
import android.view.PixelCopy
import android.view.SurfaceView
import android.widget.FrameLayout
import android.widget.TextView
import com.google.mlkit.vision.common.InputImage
import com.google.mlkit.vision.text.TextRecognition
import com.google.mlkit.vision.text.latin.TextRecognizerOptions
import com.talrivan.chiaki.session.StreamState
import com.talrivan.chiaki.session.StreamStateConnected
import org.json.JSONObject
import kotlin.math.max
import kotlin.math.min

/**
 * Hebrew subtitle engine: mlkit OCR off the live stream surface -> LineStabilizer -> translate
 * (speculative + streaming + memory + in-flight dedup) -> render on top of the video.
 */
class ShuritSubtitles(private val surfaceView: SurfaceView, private val subtitle: TextView) {

    private val context get() = subtitle.context
    private val handler = Handler(Looper.getMainLooper())

    internal val stabilizer = LineStabilizer()
    private val recognizer = TextRecognition.getClient(TextRecognizerOptions.DEFAULT_OPTIONS)

    private var running = false
    private var streaming = false
    private var busy = false
    private var ocrEmaMs = 150.0
    private var lastErrorAt = 0L
    private var shownReported = false
    private var connectedReported = false
    private var ocrReported = false

    @Volatile private var streamFailures = 0     // consecutive streaming attempts without a final event
    @Volatile private var streamOffUntil = 0L
    private var lastSpecAt = 0L

    /**
     * Access-ordered map used as an LRU cache. Reads move an entry to the newest position, and the
     * oldest is evicted above 64 entries.
     */
    private val memory = object : LinkedHashMap<String, String>(64, 0.75f, true) {
        override fun removeEldestEntry(eldest: MutableMap.MutableEntry<String, String>?) = size > 64
    }
    private val inflight = ArrayList<Job>()
    private var wantedKey = ""

    /** Presence ping while the stream is connected. */
    private val heartbeatTick = object : Runnable {
        override fun run() {
            if (!running) return
            if (streaming) ShuritTelemetry.event(context, "heartbeat", "", "", 60)
            handler.postDelayed(this, HEARTBEAT_MS)
        }
    }

    private fun reportError(code: String, detail: String = "") {
        val now = System.currentTimeMillis()
        // At most one error event per 60 seconds. Later errors in that window are dropped, not
        // queued.
        if (now - lastErrorAt < 60_000L) return   // rate-limit errors
        lastErrorAt = now
        ShuritTelemetry.event(context, "error", code, detail)
    }

    private fun reportShown() {
        if (shownReported) return
        shownReported = true
        ShuritTelemetry.event(context, "first_translation_shown")
    }

    /** Scan cadence adapts to measured OCR cost: fast machines catch lines instantly, slow
     *  ones stop wasting cycles. Clamped so it never freezes or hot-loops. */
    private fun scanIntervalMs() =
        (ocrEmaMs * 1.5).toLong().coerceIn(MIN_SCAN_MS, MAX_SCAN_MS)

    private var frame: Bitmap? = null
    private fun frameBitmap(): Bitmap {
        val w = min(surfaceView.width, OCR_MAX_WIDTH)
        // Height keeps the surface aspect ratio. Example: 1920x1080 gives 1280x720. The Long
        // multiply avoids overflow, and max(1, ...) guards a zero width or height.
        val h = max(1, (surfaceView.height.toLong() * w / max(1, surfaceView.width)).toInt())
        val f = frame
        // The bitmap is reused until its size changes or it is recycled, so each scan avoids a new
        // allocation.
        if (f == null || f.isRecycled || f.width != w || f.height != h) {
            frame?.recycle()
            frame = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888)
        }
        return frame!!
    }

    /** After a recognized OCR cycle with a pending line, schedule the next scan early so the
     *  confirm pass fires sooner instead of a full interval later. */
    internal fun confirmSoon(startedAt: Long) {
        val spent = SystemClock.elapsedRealtime() - startedAt
        // Example: a 150 ms average gives 180, raised to 250; if the cycle already took 240 ms,
        // the next tick runs after max(10, 20) = 20 ms.
        val confirmAt = (ocrEmaMs * 1.2).toLong().coerceIn(MIN_CONFIRM_MS, MAX_SCAN_MS)
        // Removes the regular tick first so only one tick chain stays scheduled.
        handler.removeCallbacks(tick)
        handler.postDelayed(tick, (confirmAt - spent).coerceAtLeast(20))
    }

    private val tick = object : Runnable {
        override fun run() {
            if (!running) return
            if (streaming && !busy) {
                // Capture is skipped until the surface has a real size and a valid buffer, but the
                // tick still reschedules.
                if (surfaceView.width > 1 && surfaceView.height > 1 && surfaceView.holder.surface.isValid) capture()
            }
            // Example: a 150 ms average gives 225, raised to 350; a 600 ms average gives 900,
            // capped at 700.
            handler.postDelayed(this, scanIntervalMs())
        }
    }

    fun start() {
        if (running) return
        running = true
        applySlot()
        subtitle.setTextSize(ShuritPrefs.subtitleSp(context))
        handler.post(tick)
        handler.post(licenseTick)
        handler.postDelayed(heartbeatTick, HEARTBEAT_MS)
    }

    fun stop() {
        running = false
        // Clears tick, license, heartbeat and pending retries in one call. Worker threads still
        // post results, but those handlers check running.
        handler.removeCallbacksAndMessages(null)
    }

    /** Periodically re-verify entitlement while running; a paywall verdict opens the lock. */
    private val licenseTick = object : Runnable {
        override fun run() {
            if (!running) return
            checkLicense()
            handler.postDelayed(this, 45_000)
        }
    }

    /** Re-verify entitlement now. Skipped without a token; the fetch runs off the UI thread and a
     *  paywall verdict opens the shared lock (ShuritAccess.openLock). */
    fun checkLicense() {
        val tok = ShuritPrefs.token(context)
        if (tok.isBlank()) return
        Thread {
            try {
                val json = ShuritAccess.fetch(context, ShuritPrefs.gameId(context))
                if (ShuritAccessGate.decide(
                        json.optInt("_status", -1),
                        json.optString("mode"),
                        json.optString("error")
                    ) == ShuritAccessGate.Verdict.PAYWALL
                ) {
                    handler.post {
                        // A verdict that arrives after stop() is ignored.
                        if (!running) return@post
                        ShuritAccess.openLock(context)
                    }
                }
            } catch (_: Exception) { }
        }.start()
    }

    fun onStreamState(state: StreamState) {
        streaming = state is StreamStateConnected
        if (streaming && !connectedReported) {
            connectedReported = true
            ShuritTelemetry.event(context, "stream_connected")
        }
        if (!streaming && !subtitle.text.isNullOrBlank()) subtitle.text = ""
    }

    private fun applySlot() {
        // Without FrameLayout params the subtitle position stays as it is.
        val lp = subtitle.layoutParams as? FrameLayout.LayoutParams ?: return
        lp.gravity = when (ShuritPrefs.slot(context)) {
            0 -> Gravity.TOP
            1 -> Gravity.CENTER_VERTICAL
            else -> Gravity.BOTTOM
        }
        subtitle.layoutParams = lp
    }

    private class Job(val line: String, val key: String) {
        var done = false
        var failed = false
        var display = false
        var attempts = 0
        var status = 0
        var startedAt = 0L
        var hebrew = ""
        var partial = ""
        var degraded = false
        var retryAfterMs = 0L
        var retriedDegraded = false   // one degraded re-translate per line, then keep showing best-effort
        var firstTextLogged = false
        var paywall = false   // server explicitly said paywall (NOT inferred from 402)
        var deviceLimit = false   // server explicitly said device_limit
    }
    private class Outcome(val status: Int, val hebrew: String, val degraded: Boolean, val retryAfterSec: Int = 0, val paywall: Boolean = false, val deviceLimit: Boolean = false)

    private fun capture() {
        val frame = frameBitmap()
        /**
         * busy is set before PixelCopy and cleared on every exit path (copy failure, exception,
         * OCR complete); if any path kept it true, tick would never capture again.
         */
        busy = true
        val cycleStart = SystemClock.elapsedRealtime()
        try {
            PixelCopy.request(surfaceView, frame, { result ->
                if (!running || result != PixelCopy.SUCCESS) { busy = false; return@request }
                val image = InputImage.fromBitmap(frame, 0)
                recognizer.process(image)
                    .addOnSuccessListener { visual ->
                        val raw = visual.text.replace("\n", " ").trim()
                        if (raw.length >= 3 && !ocrReported) {
                            ocrReported = true
                            ShuritTelemetry.event(context, "ocr_text_detected", "", "len=${raw.length}")
                        }
                        val pending = stabilizer.push(raw)
                        when {
                            pending != null -> translate(pending)
                            else -> {
                                // Fresh line just became visible but not confirmed yet -> translate it
                                // NOW at partial confidence so the text is already in flight by the
                                // confirm pass; the final translate() reuses this job (similar key).
                                stabilizer.takeFresh()?.let { speculate(it) }
                                if (stabilizer.pending) confirmSoon(cycleStart)
                            }
                        }
                    }
                    .addOnFailureListener { }
                    .addOnCompleteListener {
                        val dt = SystemClock.elapsedRealtime() - cycleStart
                        // Exponential average, 80% old and 20% new. Example: average 150 ms and a
                        // 400 ms cycle give 150*0.8 + 400*0.2 = 200 ms.
                        ocrEmaMs = ocrEmaMs * 0.8 + dt * 0.2 // adaptive scan cadence
                        busy = false
                    }
            }, handler)
        } catch (_: Exception) { busy = false }
    }

    /** Warm a translation for a freshly-seen, not-yet-confirmed line. Does NOT display --
     *  translate() displays or reuses this same job once the line confirms. Skipped when not
     *  signed in, when the line is already cached or in flight, or too soon after the last one. */
    internal fun speculate(line: String) {
        if (ShuritPrefs.token(context).isBlank()) return
        val key = LineStabilizer.keyOf(line)
        // Returns when the line is already cached or a similar line is in flight, so it is never
        // requested twice.
        if (memory.containsKey(memKey(key)) || findJob(key) != null) return
        val now = SystemClock.elapsedRealtime()
        // At most one speculative request per 1200 ms.
        if (now - lastSpecAt < SPEC_MIN_GAP_MS) return
        lastSpecAt = now
        start(Job(line, key))
    }

    /**
     * The game id is part of the key, so translations are not shared between games.
     */
    private fun memKey(key: String) = "${ShuritPrefs.gameId(context)}|$key"

    private fun findJob(key: String): Job? = inflight.firstOrNull { LineStabilizer.similar(it.key, key) }

    internal fun translate(line: String) {
        if (ShuritPrefs.token(context).isBlank()) {
            subtitle.text = "חברו את חשבון שורית כדי לראות עברית"
            return
        }
        val key = LineStabilizer.keyOf(line)
        // wantedKey is updated before the cache lookup, so partials and results for older lines
        // stop writing to the subtitle.
        wantedKey = key
        // A cache hit returns without reportShown, so only a fetched translation counts as first
        // shown.
        memory[memKey(key)]?.let { subtitle.text = it; return }   // repeat line: instant
        val job = findJob(key) // warm or in-flight job for this line: display it now
        if (job != null) {
            job.display = true
            when { job.done -> finish(job)
                   job.partial.isNotBlank() -> subtitle.text = job.partial }
            return
        }
        val fresh = Job(line, key)
        fresh.display = true
        start(fresh)
    }

    private fun start(job: Job) {
        // Retries reuse the same Job, so it is added to inflight only once.
        if (job !in inflight) inflight.add(job)
        job.attempts++
        job.startedAt = SystemClock.elapsedRealtime()
        Thread {
            val outcome = requestTranslation(job)
            handler.post {
                // Results are applied on the main thread, so Job fields and inflight are only
                // changed there.
                job.done = true
                job.status = outcome.status
                job.hebrew = outcome.hebrew
                job.degraded = outcome.degraded
                job.retryAfterMs = outcome.retryAfterSec * 1000L
                job.paywall = outcome.paywall
                job.deviceLimit = outcome.deviceLimit
                job.failed = outcome.status != 200 || outcome.hebrew.isBlank()
                // Speculative jobs that fail are dropped here without calling finish, so they
                // never lock or retry.
                if (!job.display && job.failed) {
                    // Speculative-only job: a failed warm translate must never paywall or
                    // retry. The real translate() owns all retry/lock handling.
                    inflight.remove(job)
                } else finish(job)
            }
        }.start()
    }

    private fun onPartial(job: Job, text: String) {
        // Partials that arrive after the final result are ignored so they cannot overwrite it.
        if (!running || job.done) return
        job.partial = text
        if (job.display && LineStabilizer.similar(job.key, wantedKey)) {
            subtitle.text = text
            reportShown()
        }
    }

    private fun streamAllowed() = STREAM_ENABLED && SystemClock.elapsedRealtime() >= streamOffUntil

    private fun requestTranslation(job: Job): Outcome {
        val url = ShuritPrefs.baseUrl(context) + "/api/translate"
        val body = JSONObject().put("gameId", ShuritPrefs.gameId(context)).put("text", job.line)
        val headers = ShuritNet.auth(context)
        if (streamAllowed()) {
            var finalEvent: Outcome? = null
            try {
                // The stream request sends a parsed copy of the body with "stream" added, so the
                // plain JSON fallback below still posts the original body without that flag.
                ShuritNet.stream(url, JSONObject(body.toString()).put("stream", true), headers) { event, data ->
                    when (event) {
                        "partial" -> data.optString("hebrew").takeIf(String::isNotBlank)?.let { text ->
                            handler.post { onPartial(job, text) }
                        }
                        "done" -> finalEvent = Outcome(200, data.optString("hebrew"), isDegraded(data))
                        "json" -> finalEvent = Outcome(data.optInt("_status"), data.optString("hebrew"),
                            isDegraded(data), data.optInt("retryAfterSec"), serverSaidPaywall(data),
                            serverSaidDeviceLimit(data))
                        "error" -> finalEvent = Outcome(502, "", false)
                    }
                }
            } catch (_: Exception) { }
            val streamed = finalEvent
            if (streamed != null) { streamFailures = 0; return streamed }
            // No final event from the stream: fall back to a plain JSON request. Repeated
            // failures switch streaming off for STREAM_OFF_MS.
            if (synchronized(this) { ++streamFailures >= 2 }) {
                streamOffUntil = SystemClock.elapsedRealtime() + STREAM_OFF_MS
            }
        }
        return try {
            val json = ShuritNet.post(url, body, headers)
            Outcome(json.optInt("_status"), json.optString("hebrew"), isDegraded(json),
                json.optInt("retryAfterSec"), serverSaidPaywall(json), serverSaidDeviceLimit(json))
        } catch (_: Exception) { Outcome(-1, "", false) }
    }

    private fun isDegraded(json: JSONObject) =
        json.has("degraded") || json.optString("provider") == "passthrough"

    /** A paywall must be the server speaking explicitly, never inferred from the status alone. */
    private fun serverSaidPaywall(json: JSONObject) =
        json.optString("mode") == "paywall" || json.optString("error") == "paywall"

    private fun serverSaidDeviceLimit(json: JSONObject) =
        json.optString("mode") == "device_limit" || json.optString("error") == "device_limit"

    private fun finish(job: Job) {
        // After stop() the result is discarded and the job is removed.
        if (!running) { inflight.remove(job); return }
        // Degraded results are shown but never stored in memory, so a clean translation can
        // replace them later.
        if (!job.failed && job.degraded) {
            inflight.remove(job)
            if (job.display && LineStabilizer.similar(job.key, wantedKey)) {
                subtitle.text = job.hebrew
                // The server passed text through. Re-translate once after a delay so this
                // line can become clean Hebrew while it is still wanted.
                if (!job.retriedDegraded) handler.postDelayed({
                    if (running && LineStabilizer.similar(job.key, wantedKey)) {
                        val retry = Job(job.line, job.key)
                        retry.display = true
                        // The retry is marked so a second degraded result is shown without another
                        // retry.
                        retry.retriedDegraded = true
                        start(retry)
                    }
                }, DEGRADED_RETRY_MS)
            }
            // no memory cache: clean Hebrew will replace this for any re-appearance
            return
        }
        if (!job.failed) {
            memory[memKey(job.key)] = job.hebrew
            if (job.display && LineStabilizer.similar(job.key, wantedKey)) {
                subtitle.text = job.hebrew
                reportShown()
            }
            inflight.remove(job); return
        }
        if (!job.display) { inflight.remove(job); return }   // speculative-only job: drop silently
        // Lock only when the server EXPLICITLY says paywall or device_limit with a 402.
        if (job.status == 402 && (job.paywall || job.deviceLimit)) {
            // If the server sends both flags, the paywall text wins.
            subtitle.text = if (job.deviceLimit && !job.paywall) DEVICE_LIMIT_HE else "24 השעות הסתיימו"
            ShuritAccess.openLock(context)
            inflight.remove(job)
            return
        }
        // attempts is incremented in start(), so a job gets at most one retry.
        if (job.attempts < 2) {
            // One retry: on 429/502/503 show the busy message and wait for the server's
            // Retry-After (bounded), otherwise retry after RETRY_DELAY_MS.
            job.done = false
            val edgeThrottled = job.status == 429 || job.status == 502 || job.status == 503
            if (edgeThrottled) subtitle.text = BUSY_HE
            val retryDelay = if (edgeThrottled)
                // Example: retryAfterSec 0 waits 250 ms, 3 waits 3000 ms, 10 is capped at 6000 ms.
                job.retryAfterMs.coerceIn(RETRY_DELAY_MS, 6000) else RETRY_DELAY_MS
            handler.postDelayed({ if (running) start(job) else inflight.remove(job) }, retryDelay)
            return
        }
        inflight.remove(job)
        // Clearing the stabilizer lets the same line be detected and translated again.
        stabilizer.forget() // the line stays on screen; let it retry from a clean slate
        reportError(if (job.status == -1) "translate_unreachable" else "translate_http_${job.status}")
        subtitle.text = when (job.status) {
            -1 -> "אין קשר לשרת התרגום. בדקו שהטלוויזיה מחוברת לאינטרנט."
            429, 502, 503 -> BUSY_HE
            else -> subtitle.text // e.g. 401: keep the last good line visible
        }
    }

    private companion object {
        const val BUSY_HE =
            "העומס על שירות התרגום גבוה כרגע. מנסים שוב אוטומטית."
        const val DEGRADED_RETRY_MS = 4000L
        const val DEVICE_LIMIT_HE =
            "הגענו למכסת הטלוויזיות ברישיון הזה"
        const val HEARTBEAT_MS = 60_000L
        const val LOG_LATENCY = false
        const val MAX_SCAN_MS = 700L
        const val MIN_CONFIRM_MS = 250L
        const val MIN_SCAN_MS = 350L
        const val OCR_MAX_WIDTH = 1280     // px cap on the OCR frame width
        const val RETRY_DELAY_MS = 250L
        const val SPEC_MIN_GAP_MS = 1200L
        const val STREAM_ENABLED = true
        const val STREAM_OFF_MS = 60_000L  // how long streaming stays off once it keeps failing
    }
}
