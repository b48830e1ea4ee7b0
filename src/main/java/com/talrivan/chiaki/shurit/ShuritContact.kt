package com.talrivan.chiaki.shurit

import android.content.Context
import android.content.SharedPreferences
import android.os.Handler
import android.os.Looper
import java.util.Locale
import org.json.JSONObject

/** One-time contact capture (phone + email) and backend sync. */
object ShuritContact {
    private const val FILE = "shurit_contact"

    // Guards against concurrent sync threads; retries are posted on the main looper.
    @Volatile private var syncRunning = false
    private val syncHandler by lazy { Handler(Looper.getMainLooper()) }

    private fun sp(c: Context) = c.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun done(c: Context): Boolean = sp(c).getBoolean("done", false)
    fun phone(c: Context): String = sp(c).getString("phone", "") ?: ""
    fun email(c: Context): String = sp(c).getString("email", "") ?: ""

    /** Normalises a phone number to one canonical form.
     *  Local Israel 0XXXXXXXXX or E.164 +/00XXXXXXXX..XXXX; Israel country form
     *  is folded to 0XXXXXXXXX; anything else keeps a canonical "+digits". */
    fun normalizePhone(input: String): String? {
        val raw = input.trim()
        val hadPlus = raw.startsWith("+") || raw.startsWith("00")
        var d = raw.filter { it.isDigit() }
        // The "00" is removed after filtering, so "00 972..." leaves "972...".
        if (raw.startsWith("00")) d = d.substring(2)
        return if (hadPlus) {
            // A 972 prefix becomes local form only for mobiles: "+972 50-123-4567" gives
            // "0501234567". "97231234567" fails the 05 check and falls through to "+97231234567".
            if (d.startsWith("972")) { val n = "0" + d.substring(3); if (n.matches(Regex("^05\\d{8}$"))) return n }
            // After an international prefix, a leading 0 is rejected. Otherwise 7 to 15 digits
            // with no leading zero are accepted, for example "0044..." gives "+44...".
            if (d.startsWith("0")) null else if (d.matches(Regex("^[1-9]\\d{6,14}$"))) "+$d" else null
        } else {
            var n = d
            if (n.startsWith("972")) n = "0" + n.substring(3)
            // Nine digits starting with 5 get their dropped trunk zero back: "501234567" gives
            // "0501234567".
            if (n.length == 9 && n.startsWith("5")) n = "0$n"
            // Without an international prefix only a ten-digit 05 mobile is accepted, so local
            // landlines return null.
            if (n.matches(Regex("^05\\d{8}$"))) n else null
        }
    }

    /** Email structure check: no empty dot-separated parts, TLD of at least two characters. */
    private val EMAIL_RE =
        Regex("^[^\\s@]+@[^\\s@.]+(\\.[^\\s@.]+)*\\.[^\\s@.]{2,}$")
    fun normalizeEmail(input: String): String? {
        val v = input.trim().lowercase()
        // The value is lowercased before the length and format checks, and anything over 120
        // characters is rejected.
        if (v.length > 120 || !EMAIL_RE.matches(v)) return null
        return v
    }

    fun hasHebrew(input: String): Boolean =
        input.any { it.code in 0x0590..0x05FF }

    // Server-side contact presence.
    fun serverHasBoth(c: Context): Boolean = sp(c).getBoolean("server_has_both", false)
    fun serverPhone(c: Context): String = sp(c).getString("server_phone", "") ?: ""
    fun serverEmail(c: Context): String = sp(c).getString("server_email", "") ?: ""

    /** Whether the contact screen should be shown, decided from the local flag
     *  and the server-side presence. */
    fun shouldPrompt(c: Context): Boolean =
        ShuritContactPolicy.shouldShow(done(c), serverHasBoth(c))

    /** Reads the account/device profile into local presence. Silent on failure. */
    fun refreshFromServer(c: Context) {
        val ctx = c.applicationContext
        // Once the contact is saved locally, server presence is no longer refreshed.
        if (done(ctx)) return
        // Starts from the stored server values, so a failed or blank response keeps what was
        // known.
        var phoneV = serverPhone(ctx)
        var emailV = serverEmail(ctx)
        val t = ShuritPrefs.token(ctx)
        val h = mapOf(
            "x-device-id" to ShuritPrefs.installId(ctx),
            "authorization" to "Bearer $t"
        )
        if (!ShuritSyncPolicy.canSend(t)) return

        try {
            val r = ShuritNet.get("${ShuritPrefs.baseUrl(ctx)}/api/me", h)
            if (r.optInt("_status") == 200) {
                val j = r.optString("_body")
                if (ShuritJson.isObject(j)) {
                    // Account fields first; a top-level email is the fallback.
                    val acct = r.optJSONObject("account")
                    val p = acct?.optString("phone").orEmpty()
                    if (p.isNotBlank()) phoneV = p
                    val em = acct?.optString("email").orEmpty()
                        .ifBlank { r.optString("email") }
                    if (em.isNotBlank()) emailV = em
                    // Non-blank contact values override.
                    r.optJSONObject("contact")?.let { ct ->
                        if (ct.optString("phone").isNotBlank()) phoneV = ct.optString("phone")
                        if (ct.optString("email").isNotBlank()) emailV = ct.optString("email")
                    }
                }
            }
        } catch (_: Exception) {}
        // This endpoint is read after /api/me, so its non-blank values override the account ones.
        try {
            val r = ShuritNet.get("${ShuritPrefs.baseUrl(ctx)}/api/lead/device", h)
            if (r.optInt("_status") == 200) {
                val j = r.optString("_body")
                if (ShuritJson.isObject(j)) {
                    if (r.optString("phone").isNotBlank()) phoneV = r.optString("phone")
                    if (r.optString("email").isNotBlank()) emailV = r.optString("email")
                }
            }
        } catch (_: Exception) {}

        // Presence counts only when both values normalise.
        val hasBoth = normalizePhone(phoneV) != null && normalizeEmail(emailV) != null
        sp(ctx).edit()
            .putString("server_phone", phoneV)
            .putString("server_email", emailV)
            .putBoolean("server_has_both", hasBoth)
            .apply()
    }

    fun save(c: Context, phone: String, email: String) {
        // Clearing synced makes the next sync post the new values. Setting done stops drafts and
        // server refreshes.
        sp(c).edit()
            .putString("phone", phone)
            .putString("email", email)
            .putBoolean("done", true)
            .putBoolean("synced", false)
            .apply()
    }

    /** Persists in-progress contact input; ignored once the contact is done.
     *  The complete submit path remains save()/sync(); drafts never set done. */
    fun saveDraft(c: Context, phone: String, email: String) {
        if (done(c)) return
        sp(c).edit().putString("draft_phone", phone).putString("draft_email", email).apply()
    }
    fun draftPhone(c: Context): String = sp(c).getString("draft_phone", "") ?: ""
    fun draftEmail(c: Context): String = sp(c).getString("draft_email", "") ?: ""

    /** Register / update the pending lead. Safe to call repeatedly.
     *  Silent until a token can be sent. */
    fun sync(c: Context, force: Boolean = false) {
        val ctx = c.applicationContext
        if (!done(ctx)) return
        val t = ShuritPrefs.token(ctx)
        if (!ShuritSyncPolicy.canSend(t)) {
            lastSyncOutcome = "waiting_for_pairing"
            return
        }
        // Already synced: resend only when forced and the token changed.
        if (sp(ctx).getBoolean("synced", false)) {
            val synced = sp(ctx).getString("synced_token", null)
            // Once synced, a resend needs force and a stored token that differs from the current
            // one. A missing synced_token also skips.
            if (!force || synced == null || t == synced) return
        } else if (!force && !ShuritSyncPolicy.mayTry(
                System.currentTimeMillis(), sp(ctx).getLong("next_try_at", 0L))) {
            // Failure backoff not elapsed.
            return
        }
        // A call made while a post is in flight returns without posting or scheduling anything.
        if (syncRunning) return
        syncRunning = true
        Thread {
            var ok = false
            try {
                val h = mapOf(
                    "x-device-id" to ShuritPrefs.installId(ctx),
                    "authorization" to "Bearer $t"
                )
                val url = "${ShuritPrefs.baseUrl(ctx)}/api/lead/device"
                val b = JSONObject()
                    .put("phone", phone(ctx))
                    .put("email", email(ctx))
                val r = ShuritNet.post(url, b, h)
                ok = ShuritSyncPolicy.isStored(
                    r.optInt("_status", -1),
                    ShuritJson.isObject(r.optString("_body")),
                    ShuritJson.topLevelValue(r.optString("_body"), "ok")
                )
                if (ok) sp(ctx).edit()
                    .putBoolean("synced", true)
                    .putString("synced_token", t)
                    .putBoolean("linked", true)
                    // Success resets the retry state.
                    .putInt("sync_failures", 0)
                    .putLong("next_try_at", 0L)
                    .apply()
            } catch (_: Exception) {} finally { syncRunning = false }
            // "sent" = stored server-side; anything else = queued on-device and
            // retried with backoff.
            lastSyncOutcome = if (ok) "sent" else "queued"
            if (!ok) {
                // The failure count grows with each failed attempt and sets the next backoff. A
                // successful post resets it to zero.
                val fails = sp(ctx).getInt("sync_failures", 0) + 1
                val backoff = ShuritSyncPolicy.backoffMs(fails)
                val nextTryAt = System.currentTimeMillis() + backoff
                sp(ctx).edit()
                    .putInt("sync_failures", fails)
                    .putLong("next_try_at", nextTryAt)
                    .apply()
                // Schedule a single retry after the backoff.
                syncHandler.removeCallbacksAndMessages(null)
                // The retry calls sync without force, so it still goes through the backoff check.
                // Removing earlier callbacks keeps only one retry pending.
                syncHandler.postDelayed({ sync(ctx) }, backoff)
            }
        }.start()
    }

    /** Outcome of the last sync attempt:
     *  "sent" | "queued" | "waiting_for_pairing" | "" */
    @Volatile
    var lastSyncOutcome: String = ""
}
