package com.talrivan.chiaki.shurit

import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.util.Base64
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter
import com.talrivan.chiaki.R
import com.talrivan.chiaki.common.ManualHost
import com.talrivan.chiaki.common.RegisteredHost
import com.talrivan.chiaki.common.getDatabase
import com.talrivan.chiaki.lib.ChiakiLog
import com.talrivan.chiaki.lib.Regist
import com.talrivan.chiaki.lib.RegistEventFailed
import com.talrivan.chiaki.lib.RegistEventSuccess
import com.talrivan.chiaki.lib.RegistInfo
import com.talrivan.chiaki.lib.Target
import com.talrivan.chiaki.main.MainActivity
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.flow.first
import org.json.JSONObject

/**
 * Shows the pairing QR, polls the pairing state and starts PS5 registration once a job arrives.
 */
class ShuritAccountActivity : AppCompatActivity() {

    private val handler = Handler(Looper.getMainLooper())
    private var running = true
    private var code = ""          // active code
    private var oldCode = ""       // code saved before this start (may still be pending)
    private var jobCode = ""       // code that owns the current PS5 job (for result callback)
    private var paired = false
    private var scannedSent = false
    private var ps5Started = false
    private var ps5Done = false
    private var regist: Regist? = null
    private var registDone = false
    private var registHost: String? = null

    private var attemptKey = ""            // key of the job we submitted
    private var attemptId = 0              // increments on cancel to invalidate stale regist callbacks
    private var resubGen = 0               // counts re-submissions of the same login token
    private val ps5Retry = ShuritPs5Retry()
    private var openingConsoles = false    // guard to open PS5 consoles exactly once

    // Debounce PS5 job offers so a transient 'queued' can settle before the first attempt runs.
    private var debounceKey = ""
    private var debounceRun: Runnable? = null

    private var notFoundMessage: String? = null  // PS5 not found on the local network (set by pre-scan)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_shurit_account)

        oldCode = ShuritPrefs.pairCode(this)   // previously saved code, if any

        Thread {
            try {
                val start = ShuritNet.post("${ShuritPrefs.baseUrl(this)}/api/pair/start", JSONObject())
                code = start.optString("code")
                if (code.isNotBlank()) ShuritPrefs.savePairCode(this, code)
                // Polling the old code is only useful when the server gave out a different one.
                if (oldCode == code) oldCode = ""   // just reused the same code
                val qrUrl = start.optString("url")
                handler.post {
                    // The activity may have been destroyed while the request was in flight.
                    if (!running) return@post
                    findViewById<TextView>(R.id.code).text = qrUrl
                    if (qrUrl.isNotBlank()) {
                        findViewById<ImageView>(R.id.qr).setImageBitmap(qr(qrUrl))
                        ShuritTelemetry.event(this, "qr_shown")
                    } else {
                        ShuritTelemetry.event(this, "error", "pair_start",
                            "status=${start.optInt("_status")}")
                        findViewById<TextView>(R.id.pairStatus).text =
                            "לא התקבל קוד מהשרת. נסו שוב עוד רגע."
                    }
                    // With a blank code, poll returns at once, so nothing is polled.
                    poll()
                }
            } catch (e: Exception) {
                handler.post {
                    ShuritTelemetry.event(this, "error", "pair_start", "no_server")
                    findViewById<TextView>(R.id.pairStatus).text =
                        "אין קשר לשרת. ודאו שהטלוויזיה מחוברת לאינטרנט ונסו שוב."
                }
            }
        }.start()
    }

    private fun showSteps(visible: Boolean) {
        findViewById<TextView>(R.id.ps5Steps).apply {
            text = "היישארו במסך הזה עד שהפלייסטיישן נרשם.\n" +
                   "ב-PS5: הגדרות ← מערכת ← משחק מרחוק ← קישור מכשיר.\n" +
                   "הטלוויזיה וה-PS5 חייבים להיות על אותה רשת."
            visibility = if (visible) View.VISIBLE else View.GONE
        }
    }

    private fun poll() {
        if (!running || code.isBlank() || ps5Done) return
        Thread {
            // Network calls run on the worker thread; the results are handed to the UI handler.
            val curSt: JSONObject
            var oldSt: JSONObject? = null
            try {
                curSt = ShuritNet.get("${ShuritPrefs.baseUrl(this)}/api/pair/$code")
            } catch (e: Exception) {
                // Network failure: retry after 2.5 s without touching the UI.
                handler.postDelayed({ poll() }, 2500)
                return@Thread
            }
            var stNow = curSt
            // The old code is only checked while the current one is unconfirmed; once the current
            // code confirms, the old one is ignored.
            if (oldCode.isNotBlank() && curSt.optString("status") != "confirmed") {
                try { oldSt = ShuritNet.get("${ShuritPrefs.baseUrl(this)}/api/pair/$oldCode") } catch (e: Exception) {}
                when {
                    // The old code's PS5 setup already succeeded — drop it and stay on the current code.
                    oldSt != null && oldSt.optString("status") == "confirmed" &&
                        oldSt.optJSONObject("ps5")?.optString("status") == "ok" -> {
                        oldCode = ""
                    }
                    oldSt != null && oldSt.optString("status") == "confirmed" -> {
                        // The old code was confirmed first, so polling moves over to it and this
                        // round's state comes from it.
                        code = oldCode
                        stNow = oldSt
                    }
                    oldSt?.optString("status") == "expired" -> oldCode = ""
                }
            }

            // PS5 job re-pull, off the UI thread. Runs when already paired, and also when the
            // pairing is confirmed, since the device token isn't stored yet on that first round.
            val watchResult = try {
                // The device token is only saved inside onConfirmed, which runs after this fetch,
                // so on the first confirmed round it is still blank.
                if (ShuritPrefs.token(this).isNotBlank() ||
                    stNow.optString("status") == "confirmed") ShuritPs5Watch.fetch(this)
                else ShuritPs5Watch.Result.None
            } catch (e: Exception) {
                handler.postDelayed({ poll() }, 2500)
                return@Thread
            }

            handler.post {
                if (!running || ps5Done) return@post

                if (watchResult is ShuritPs5Watch.Result.Pending) {
                    val j = watchResult.job
                    // The same four field names that offerPs5 builds its key from.
                    offerPs5(JSONObject().put("accountId", j.accountId).put("pin", j.pin)
                        .put("host", j.host).put("submittedAt", j.submittedAt), j.code)
                }

                when (stNow.optString("status")) {
                    "confirmed" -> onConfirmed(stNow)
                    "expired" -> {
                        ShuritTelemetry.event(this, "pairing", "expired")
                        // Don't strand a user whose PS5 job is already queued/running — the PS5
                        // setup can outlast the pairing code. Keep polling in that case.
                        if (!ps5Started && watchResult !is ShuritPs5Watch.Result.Pending) {
                            findViewById<TextView>(R.id.pairStatus).text = "הקוד פג. חזרו ופתחו מחדש."
                            return@post
                        }
                    }
                    else -> {
                        if (stNow.optBoolean("scanned") && !scannedSent) {
                            scannedSent = true
                            ShuritTelemetry.event(this, "qr_scanned")
                            findViewById<TextView>(R.id.pairStatus).text =
                                "הטלפון סרק. ממשיכים בטלפון"
                        }
                    }
                }
                // Polling continues every 2 s until the PS5 is done, the code expires with no job,
                // or the screen closes.
                if (!ps5Done) handler.postDelayed({ poll() }, 2000)
            }
        }.start()
    }

    /**
     * Debounced PS5-credential offer: a job only starts registration once its key stays stable
     * for the debounce delay, and a job already being attempted is not started again.
     */
    private fun offerPs5(ps5: JSONObject, pairCode: String) {
        val key = listOf("accountId", "pin", "host", "submittedAt")
            .joinToString("|") { ps5.optString(it) } + "#$resubGen"
        // Jobs without a pin are ignored and leave any pending debounce untouched.
        if (ps5.optString("pin").isBlank()) return

        // The job already being attempted wins, and a pending debounce for another key is dropped.
        if (key == attemptKey) { cancelDebounce(); return }      // already on this job
        if (key == debounceKey) return                            // same pending debounce
        cancelDebounce(); debounceKey = key
        val r = Runnable {
            debounceRun = null; debounceKey = ""
            // State may have changed during the 1.5 s delay, so the checks are repeated before
            // starting.
            if (!running || ps5Done || key == attemptKey) return@Runnable   // re-check after delay
            // A new job supersedes any earlier attempt — abort it before retargeting.
            if (ps5Started) abortAttempt()
            attemptKey = key; ps5Started = true; shownFailure = false; jobCode = pairCode
            showSteps(false)
            findViewById<TextView>(R.id.pairStatus).text = "קיבלנו קוד מהטלפון. מקשרים את ה-PS5"
            startRegist(ps5)
        }
        debounceRun = r
        handler.postDelayed(r, 1500)
    }

    private fun cancelDebounce() {
        debounceRun?.let { handler.removeCallbacks(it) }
        debounceRun = null; debounceKey = ""
    }

    /** Stop any in-flight registration and invalidate its callbacks (new job supersedes it). */
    private fun abortAttempt() {
        // Bumping the id makes every callback that captured the old value (scan result, Regist
        // events) drop itself when it runs.
        attemptId++
        handler.removeCallbacks(registTimeout)
        try { regist?.dispose() } catch (e: Exception) {}
        regist = null
        // Marking done makes registFinished return at once for the aborted attempt, so it neither
        // reports a result nor records a failure; startRegist clears the flag for the next attempt.
        registDone = true   // block the old job's callbacks via registFinished
        ps5Started = false
    }

    private fun onConfirmed(st: JSONObject) {
        // The token is saved and pairing is reported only on the first confirmed poll.
        if (!paired) {
            paired = true
            val token = st.optString("deviceToken")
            val acctName = st.optString("accountName")
            ShuritPrefs.saveToken(this, token, acctName)
            ShuritTelemetry.event(this, "pairing", "success")
            ShuritPrefs.extendPs5Watch(this)
            ShuritContact.sync(this, true)
        }
        val ps5 = st.optJSONObject("ps5")
        val ps5Status = ps5?.optString("status") ?: ""
        ps5Retry.observe(ps5Status)
        // A re-submitted token gets a new key generation so it isn't skipped as a duplicate.
        if (ps5Retry.consumeResubmission(ps5Status, ps5?.optString("pin") ?: "")) {
            resubGen++
        }

        val next = ShuritPairFlow.afterConfirmed(ps5Status, (ps5?.optString("accountId") ?: "").isNotBlank(), ps5Started)
        if (next == ShuritPairFlow.Next.OPEN_CONSOLES) {
            // Setting this stops further polling and any further job offers.
            ps5Done = true
            ShuritPrefs.savePs5Ok(this, true)
            showSteps(false)
            val learnedHost = ps5?.optString("host")
            val hostToSave = ShuritPairFlow.manualHostFor(learnedHost, false)
            Thread {
                // Save the PS5 as a manual host off the UI thread (Room calls block), then open
                // the console list.
                saveManualHost(hostToSave, registeredId = null)
                handler.post { openConsoles() }
            }.start()
            return
        }

        // A queued job with an account id: offer it for registration.
        if (ps5Status == "queued" && ps5 != null) {
            val acct = ps5.optString("accountId")
            // The job is tied to the code being polled now, for the result report.
            if (acct.isNotBlank()) { offerPs5(ps5, code); return }
        }

        // Hints only while truly idle (never during a pending debounce or an active regist).
        if (!ps5Started && debounceRun == null) {
            showSteps(true)
            if (ps5Status == "failed") {
                // Don't re-write the message on every poll tick; a failure already shown stays.
                if (!shownFailure) {
                    findViewById<TextView>(R.id.pairStatus).text =
                        "הקישור הקודם נכשל. שלחו קוד חדש מהטלפון ונחפש שוב אוטומטית."
                }
            } else {
                findViewById<TextView>(R.id.pairStatus).text =
                    "הטלפון מחובר. היישארו במסך הזה עד שהפלייסטיישן נרשם."
            }
        }
    }

    private fun startRegist(ps5: JSONObject) {
        // A new attempt: registFinished takes effect again, also for a malformed job or a failed scan.
        registDone = false
        val aid = try { Base64.decode(ps5.optString("accountId"), Base64.DEFAULT) }
                  catch (e: IllegalArgumentException) { null }
        val pin = ps5.optString("pin").toIntOrNull()
        // The account id must decode to exactly 8 bytes and the pin must parse as an integer;
        // anything else ends the attempt as "invalid".
        if (aid == null || aid.size != 8 || pin == null) {
            // Malformed job — fail the attempt via the shared path.
            registFinished(false, "invalid",
                "פרטי הרישום מהטלפון לא תקינים. התחילו מחדש בטלפון.")
            return
        }
        // Captured before the scan. If a newer job supersedes this one during the scan, its result
        // is dropped.
        val attempt = attemptId
        val host = ps5.optString("host")
        if (host.isNotBlank()) {
            // Offered IP — try directly, no scan.
            runRegist(RegistInfo(Target.PS5_1, host, false, null, aid, pin))
            return
        }
        // No IP offered — find the PS5 ourselves by scanning the network.
        findViewById<TextView>(R.id.pairStatus).text = "מחפשים את ה-PS5 ברשת"
        Thread {
            val scan = Ps5Scanner.scan(this)
            handler.post {
                if (!running || attempt != attemptId) return@post
                val found = scan.found.firstOrNull()
                ShuritTelemetry.event(this, "ps5_search", if (found != null) "found" else "not_found",
                    "n=${scan.found.size} probed=${scan.probed} err=${scan.error} type=${found?.type ?: ""} standby=${found?.standby}",
                    scan.found.size)
                if (found != null) {
                    findViewById<TextView>(R.id.pairStatus).text = "מצאנו את ה-PS5 (${found.ip}). מקשרים"
                    runRegist(RegistInfo(Target.PS5_1, found.ip, false, null, aid, pin))
                } else if (scan.error.isNotEmpty()) {
                    // Couldn't even scan — Regist would fail the same way; fail fast.
                    registFinished(false, "no_ps5_${scan.error}",
                        ShuritErrors.ps5NotFound(scan.localIp, scan.error))
                } else {
                    findViewById<TextView>(R.id.pairStatus).text =
                        "לא מצאנו בחיפוש. מנסים עוד דרך"
                    // Kept so that if the broadcast attempt also fails, the user sees the
                    // not-found message rather than the generic registration error.
                    notFoundMessage = ShuritErrors.ps5NotFound(scan.localIp, "")
                    // Last resort: broadcast discovery.
                    runRegist(RegistInfo(Target.PS5_1, ShuritPairFlow.BROADCAST, true, null, aid, pin))
                }
            }
        }.start()
    }

    private val registTimeout = Runnable {
        registFinished(false, "timeout", ShuritErrors.registerTimeout())
    }

    private fun runRegist(info: RegistInfo) {
        // Reset here so callbacks for this attempt are accepted.
        registDone = false
        val attempt = attemptId   // capture for stale-callback filtering (cancel/new job bumps it)
        registHost = ShuritPairFlow.manualHostFor(info.host, info.broadcast)
        val log = ChiakiLog(ChiakiLog.Level.ERROR.value) { _, _ -> }
        // Bound the registration: if no success/failure arrives, fail gracefully instead of
        // showing a forever-spinner.
        handler.postDelayed(registTimeout, 70000)
        try {
        regist = Regist(info, log) { event ->
            handler.post {
                // Events from a finished, aborted or superseded attempt, or after the screen
                // closes, are ignored.
                if (!running || registDone || attempt != attemptId) return@post
                when (event) {
                    is RegistEventSuccess -> {
                        val reg = event.host
                        val ip = registHost
                        // Off the UI thread: Room calls are blocking.
                        Thread {
                            // Null when the database write fails. The manual host is still saved,
                            // with null passed as the registration id.
                            val newId: Long? = try {
                                runBlocking {
                                    // Delete any prior record of the same PS5 (same MAC) first so a
                                    // repeat pairing replaces it instead of stacking duplicates.
                                    val dao = getDatabase(this@ShuritAccountActivity).registeredHostDao()
                                    val rh = RegisteredHost(reg)
                                    dao.deleteByMac(rh.serverMac)
                                    dao.insert(rh)
                                }
                            } catch (e: Exception) {
                                null
                            }
                            // Add it as a manual host, linked to the new registration's id.
                            saveManualHost(ip, newId)
                            handler.post { openConsoles() }
                        }.start()
                        // Runs right away, while the database thread is still working.
                        // openConsoles is posted from that thread once it finishes.
                        registFinished(true, "",
                            "הפלייסטיישן נרשם! פותחים את רשימת הקונסולות. בחרו את ה-PS5 ולחצו OK.")
                    }
                    is RegistEventFailed -> {
                        registFinished(false, "regist_failed", notFoundMessage
                            ?: ShuritErrors.registerFailed())
                    }
                }
            }
        }
        } catch (e: Exception) {
            registFinished(false, "start",
                "לא הצלחנו להתחיל קישור. סגרו ופתחו את האפליקציה ונסו שוב.")
        }
    }

    /** Single terminal point: kills the timeout, renders the final state, reports once. */
    private fun registFinished(ok: Boolean, reason: String, message: String) {
        // Success, failure, start error and the 70 s timeout can all arrive for one attempt; only
        // the first call takes effect.
        if (registDone) return
        registDone = true
        handler.removeCallbacks(registTimeout)
        try { regist?.dispose() } catch (e: Exception) {}
        regist = null
        findViewById<TextView>(R.id.pairStatus).text = message
        // onConfirmed checks this so later poll ticks don't overwrite the failure text.
        shownFailure = !ok
        if (ok) {
            ps5Done = true; ps5Started = false
            ShuritPrefs.savePs5Ok(this, true)
            ShuritTelemetry.event(this, "ps5_registered")
        } else {
            ShuritTelemetry.event(this, "ps5_failed", reason)
            ps5Retry.attemptFailed()
            // Clear the busy state so the screen is recoverable (new QR scan), not stuck.
            ps5Started = false
        }
        reportPs5(ok, if (ok) "" else reason)
    }

    private var shownFailure = false  // show the failure message only on the transition into it

    /** Add the paired PS5 to the manual-host list and link it to its registration when one is
     *  found, or relink an existing manual host for the same address. */
    private fun saveManualHost(ip: String?, registeredId: Long?) {
        // Without an address there is nothing to store.
        if (ip == null) return
        try {
            runBlocking {
                val db = getDatabase(this@ShuritAccountActivity)
                val ids = db.registeredHostDao().getAll().first().map { it.id }
                val linkId = ShuritPairFlow.registeredIdToLink(registeredId, ids)
                val dao = db.manualHostDao()
                // Stored hosts are compared after trimming, but the new address is used as given.
                val add = dao.getAll().first().find { it.host.trim() == ip }
                if (add == null) {
                    dao.insert(ManualHost(host = ip, registeredHost = linkId))
                } else if (linkId != null && add.registeredHost != linkId) {
                    dao.assignRegisteredHost(add.id, linkId)
                }
            }
        } catch (e: Exception) { /* the PS5 is already paired; manual-host write is best-effort */ }
    }

    /** Open the paired-console list exactly once; the customer selects that PS5 and presses OK. */
    private fun openConsoles() {
        // Both the server-confirmed path and a local registration success can get here.
        if (!running || openingConsoles) return
        openingConsoles = true
        findViewById<ImageView>(R.id.qr).visibility = View.INVISIBLE
        findViewById<TextView>(R.id.code).text = "✓"
        findViewById<TextView>(R.id.pairStatus).text =
            "הפלייסטיישן מחובר! פותחים את רשימת הקונסולות. בחרו את ה-PS5 ולחצו OK."
        ShuritTelemetry.event(this, "pairing", "open_consoles")
        // The message stays on screen for 2.5 s before the console list opens.
        handler.postDelayed({
            if (!running) return@postDelayed
            startActivity(Intent(this, MainActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP))
            finish()
        }, ShuritPairFlow.OPEN_CONSOLES_DELAY_MS)
    }

    /** Report the PS5 outcome to the code that owns the job; retried up to three times. */
    private fun reportPs5(ok: Boolean, message: String) {
        // The job may belong to a different code than the one now polled, since polling can switch
        // between the current and the old code, so the result goes to the code saved when the
        // attempt started.
        val c = if (jobCode.isBlank()) code else jobCode   // report to the code that owns the job
        if (c.isBlank()) return
        val appContext = applicationContext
        Thread {
            // Up to three posts, sleeping 1.5 s, 3 s and 4.5 s after each failed one. The
            // application context is used because this also runs from onDestroy, after the
            // activity is gone.
            repeat(3) {
                try {
                    val resp = ShuritNet.post("${ShuritPrefs.baseUrl(appContext)}/api/pair/$c/ps5/result",
                        JSONObject().put("ok", ok).put("message", message))
                    // A non-2xx reply counts as a failure and is retried like an exception.
                    val s = resp.optInt("_status")   // _status injected by ShuritNet
                    if (s in 200..299) return@Thread
                } catch (e: Exception) {}
                try { Thread.sleep(1500L * (it + 1)) } catch (_: InterruptedException) { return@Thread }
            }
        }.start()
    }

    private fun qr(text: String): Bitmap {
        // Small margin instead of the ZXing default; rendered at 640px.
        val bits = QRCodeWriter().encode(
            text, BarcodeFormat.QR_CODE, 640, 640,
            mapOf(EncodeHintType.MARGIN to 1))
        val bmp = Bitmap.createBitmap(bits.width, bits.height, Bitmap.Config.RGB_565)
        // Dark ink modules on a cream background.
        for (x in 0 until bits.width) for (y in 0 until bits.height)
            bmp.setPixel(x, y, Color.parseColor(
                if (bits[x, y]) "#1A120E" else "#F6F1E7"))
        return bmp
    }

    override fun onDestroy() {
        running = false
        // If this activity started a registration that is still in flight, report the abandoned job.
        if (ps5Started && !registDone) reportPs5(false, "screen_closed")
        regist?.dispose()
        // This also cancels pending polls, debounces, the timeout and the delayed console launch.
        handler.removeCallbacksAndMessages(null)
        super.onDestroy()
    }
}
