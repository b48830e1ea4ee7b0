/*
 * Fetches version data from the backend and, when its versionCode is above the installed one,
 * offers to download the APK and open the system package installer. check runs the request on a
 * worker thread, parse turns the JSON into Info, and prompt leads to start, which downloads on a
 * second worker thread. Both threads post dialogs and results back through the main-thread handler
 * ui. download checks host, size and SHA-256 before install opens the installer, or opens the
 * unknown-sources settings after start stored the file path so resumePending can finish later. The
 * check and snooze timestamps and the pending path share one private preferences file, and
 * fallback shows manual update steps whenever a step fails.
 */
package com.talrivan.chiaki.shurit

import android.app.Activity
import android.app.AlertDialog
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import androidx.core.content.FileProvider
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.security.MessageDigest
import java.util.Locale
import org.json.JSONObject

// === Shurit: in-app update check + download + install ===
// Checks the backend for a newer build, downloads the APK inside the app and hands
// it to the system installer. When that can't be done, the user is pointed to Downloader.
object ShuritUpdate {

    /**
     * Public constant placed into the fallback message.
     */
    const val DOWNLOADER_CODE = "6597502"

    private const val FILE = "shurit_update"
    /**
     * Compared against the stored "last" timestamp, and only for automatic checks.
     */
    private const val CHECK_EVERY_MS = 6L * 60L * 60L * 1000L // at most 4 checks a day
    /**
     * Added to the current time when the later button is pressed. Automatic checks are skipped
     * until then, and manual checks ignore it.
     */
    private const val SNOOZE_MS = 12L * 60L * 60L * 1000L

    /**
     * Dialogs must be touched on the UI thread, so the worker threads in check and start post all
     * dialog work here.
     */
    internal val ui = Handler(Looper.getMainLooper())

    /**
     * One private preferences file holds the keys "last", "snooze" and "pending".
     */
    private fun sp(context: Context) = context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    /**
     * Parsed update data. A bytes value of 0 or a blank sha256 skips that check in download, and a
     * minSupported above the installed versionCode makes the prompt forced.
     */
    data class Info(
        val versionCode: Int,
        val versionName: String,
        val url: String,
        val sha256: String,
        val bytes: Long,
        val minSupported: Int,
        val changelog: String,
    )

    /**
     * Set before check starts its worker and cleared on the main thread when the result is
     * handled, so a second call while a request is in flight returns at once. Volatile makes the
     * flag visible across these threads.
     */
    @Volatile
    private var busy = false

    fun parse(json: JSONObject): Info? {
        // Only a payload whose _status field is 200 is accepted.
        if (json.optInt("_status") != 200) return null
        val code = json.optInt("versionCode", 0)
        val url = json.optString("url")
        // versionCode defaults to 0 when missing, so data without a positive code or with a blank
        // url yields null instead of an update.
        if (code <= 0 || url.isBlank()) return null
        // sha256 is lowercased to match the lowercase hex that download builds, so an uppercase
        // hash in the data still compares equal.
        return Info(
            versionCode = code,
            versionName = json.optString("versionName"),
            url = url,
            sha256 = json.optString("sha256").lowercase(Locale.ROOT),
            bytes = json.optLong("bytes", 0L),
            minSupported = json.optInt("minSupported", 0),
            changelog = json.optString("changelog"),
        )
    }

    // Runs at most once per interval (automatic) and pops a prompt only when a newer
    // version exists; manual mode always answers so "check for updates" is never silent.
    fun check(activity: Activity, manual: Boolean = false) {
        if (busy) return
        val now = System.currentTimeMillis()
        // If the last check that reached the server was five hours ago, an automatic call returns
        // here. Manual calls skip both this gate and the snooze gate.
        if (!manual && (now - sp(activity).getLong("last", 0L)) < CHECK_EVERY_MS) return
        if (!manual && now < sp(activity).getLong("snooze", 0L)) return
        busy = true
        Thread {
            // reached depends only on the 200 status and not on whether parse accepted the
            // payload, so a 200 with unusable data still restarts the interval.
            val (info, reached) = try {
                val json = ShuritNet.get("${ShuritPrefs.baseUrl(activity)}/api/app/version")
                val ok = json.optInt("_status") == 200
                parse(json) to ok
            } catch (_: Exception) {
                // Any network or JSON exception counts as not reached.
                null to false
            }
            // Only a check that reached the server restarts the interval.
            if (reached) sp(activity).edit().putLong("last", System.currentTimeMillis()).apply()
            val current = ShuritTelemetry.versionCode(activity)
            ui.post {
                busy = false
                // The activity may have closed during the request, and then no dialog is shown.
                if (activity.isFinishing) return@post
                // With current 40 and minSupported 42, forced is true, so the dialog has no later
                // button and can't be cancelled.
                if (info != null && info.versionCode > current) {
                    ShuritTelemetry.event(activity, "update", "shown", info.versionName)
                    prompt(activity, info, forced = info.minSupported > current)
                } else if (manual) {
                    AlertDialog.Builder(activity)
                        .setMessage(if (reached) "האפליקציה מעודכנת. אין גרסה חדשה." else "אין קשר לשרת. נסו שוב עוד רגע.")
                        .setPositiveButton("אישור", null)
                        .show()
                }
            }
        }.start()
    }

    private fun prompt(activity: Activity, info: Info, forced: Boolean) {
        val msg = buildString {
            append("גרסה ${info.versionName}")
            // Integer division in decimal megabytes: 48,500,000 bytes shows 48 MB, and anything
            // under 1,000,000 shows 0 MB.
            if (info.bytes > 0) append(" (${info.bytes / 1_000_000} MB)")
            append(". העדכון לוקח כדקה, לוחצים \"עדכון\" ואחר כך \"התקנה\".")
            if (info.changelog.isNotBlank()) {
                append("\n\n")
                append(info.changelog)
            }
        }
        val dialog = AlertDialog.Builder(activity)
            .setTitle("יש גרסה חדשה של שורית")
            .setMessage(msg)
            .setCancelable(!forced)
            .setPositiveButton("עדכון עכשיו") { _, _ -> start(activity, info) }
            .apply {
                // The snooze button exists only for non-forced prompts, so a forced update can't
                // be postponed from this dialog.
                if (!forced) setNegativeButton("אחר כך") { _, _ ->
                    sp(activity).edit().putLong("snooze", System.currentTimeMillis() + SNOOZE_MS).apply()
                    ShuritTelemetry.event(activity, "update", "declined")
                }
            }
            .create()
        dialog.show()
        // getButton returns a button only after show, which is why focus is requested after it.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE)?.requestFocus()
    }

    private fun start(activity: Activity, info: Info) {
        ShuritTelemetry.event(activity, "update", "accepted", info.versionName)
        val progress = AlertDialog.Builder(activity)
            .setTitle("מורידים עדכון")
            .setMessage("0%")
            .setCancelable(false)
            .create()
        progress.show()
        Thread {
            var file: File? = null
            var error = ""
            try {
                // download runs on this worker, so each percent change is posted to the main
                // thread before it touches the dialog.
                file = download(activity, info) { pct -> ui.post { progress.setMessage("$pct%") } }
            } catch (e: Exception) {
                // The error text is capped at 40 characters before it is sent as a telemetry
                // event.
                error = (e.message ?: e.javaClass.simpleName).take(40)
            }
            ui.post {
                progress.dismiss()
                // file stays null on any exception from download, so every failure ends in the
                // fallback dialog.
                if (file == null) {
                    ShuritTelemetry.event(activity, "update", "failed", error)
                    fallback(activity, "ההורדה לא הצליחה.")
                    return@post
                }
                ShuritTelemetry.event(activity, "update", "downloaded", info.versionName)
                // Saved when install must wait for the permission, so resumePending can retry after
                // the user comes back from the unknown-sources screen. An installer opened at once
                // leaves nothing pending to open again.
                if (!canInstall(activity)) sp(activity).edit().putString("pending", file.absolutePath).apply()
                install(activity, file)
            }
        }.start()
    }

    // Throws on anything suspicious: non-https or foreign host, wrong size or a hash mismatch.
    private fun download(context: Context, info: Info, onPercent: (Int) -> Unit): File {
        // The APK URL must be https and on the same host as the configured backend. A url on any
        // other host, or over http, throws bad_url before anything is written.
        val backend = Uri.parse(ShuritPrefs.baseUrl(context))
        val target = Uri.parse(info.url)
        if (target.scheme != "https" || target.host != backend.host) throw IllegalStateException("bad_url")

        val dir = File(context.cacheDir, "updates").apply { mkdirs() }
        // Deletes earlier downloads, so the updates cache directory holds only the file being
        // fetched.
        dir.listFiles()?.forEach { it.delete() }
        val out = File(dir, "shurit-${info.versionCode}.apk")

        val conn = (URL(info.url).openConnection() as HttpURLConnection).apply {
            // Timeouts are in milliseconds: 15 seconds to connect and 30 seconds between reads.
            connectTimeout = 15_000
            readTimeout = 30_000
            setRequestProperty("x-shurit-update", "1")
            setRequestProperty("x-shurit-vc", ShuritTelemetry.versionCode(context).toString())
        }
        // Only 200 goes on. A 404, for example, throws http_404, which start uses as the error
        // text.
        if (conn.responseCode != 200) throw IllegalStateException("http_${conn.responseCode}")
        // Progress uses Content-Length when the server sends one and the size from the data
        // otherwise. With neither, no percentages are reported.
        val total = if (conn.contentLengthLong > 0) conn.contentLengthLong else info.bytes
        val digest = MessageDigest.getInstance("SHA-256")
        var read = 0L
        var lastPct = -1
        conn.inputStream.use { input ->
            out.outputStream().use { output ->
                val buffer = ByteArray(64 * 1024)
                while (true) {
                    val n = input.read(buffer)
                    if (n < 0) break
                    output.write(buffer, 0, n)
                    digest.update(buffer, 0, n)
                    read += n
                    if (total > 0) {
                        // 12,000,000 of 48,000,000 bytes gives 25. coerceIn keeps the value at 100
                        // if more bytes arrive than expected, and onPercent fires only when the
                        // value changes.
                        val pct = ((read * 100) / total).toInt().coerceIn(0, 100)
                        if (pct != lastPct) {
                            lastPct = pct
                            onPercent(pct)
                        }
                    }
                }
            }
        }
        // Size and hash are checked only after the whole stream is written. A mismatch deletes the
        // file, so a partial or altered APK is never returned.
        if (info.bytes > 0 && read != info.bytes) {
            out.delete()
            throw IllegalStateException("size")
        }
        // Each digest byte becomes two lowercase hex digits, in the same form as the lowercased
        // sha256 from parse. A blank expected hash skips the comparison.
        val actual = digest.digest().joinToString("") { "%02x".format(it) }
        if (info.sha256.isNotBlank() && actual != info.sha256) {
            out.delete()
            throw IllegalStateException("sha256")
        }
        return out
    }

    // After returning from "allow unknown apps" the file is still waiting: install it.
    fun resumePending(activity: Activity) {
        // Nothing happens without a stored path. A stored path whose file no longer exists is
        // cleared.
        val path = sp(activity).getString("pending", null) ?: return
        val file = File(path)
        if (!file.exists()) {
            sp(activity).edit().remove("pending").apply()
            return
        }
        // While permission is still missing the path stays stored, so a later call can try again.
        if (canInstall(activity)) {
            sp(activity).edit().remove("pending").apply()
            install(activity, file)
        }
    }

    /**
     * canRequestPackageInstalls exists only from API 26, so older versions are treated as allowed
     * here.
     */
    private fun canInstall(context: Context): Boolean =
        Build.VERSION.SDK_INT < Build.VERSION_CODES.O || context.packageManager.canRequestPackageInstalls()

    private fun install(activity: Activity, file: File) {
        // Without permission this opens the per-app unknown-sources screen and returns. The
        // install is retried by resumePending, using the path start saved.
        if (!canInstall(activity)) {
            try {
                activity.startActivity(
                    Intent(
                        Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                        Uri.parse("package:${activity.packageName}"),
                    )
                )
                AlertDialog.Builder(activity)
                    .setMessage("מפעילים את המתג \"אפשר התקנה מהאפליקציה הזו\" ואז חוזרים אחורה. ההתקנה תימשך לבד.")
                    .setPositiveButton("אישור", null)
                    .show()
            } catch (_: Exception) {
                fallback(activity, "הטלוויזיה לא מאפשרת התקנה מתוך האפליקציה.")
            }
            return
        }
        try {
            // getUriForFile throws if no configured provider path covers the file, and that lands
            // in the generic catch below.
            val uri = FileProvider.getUriForFile(activity, "com.talrivan.chiaki.fileprovider", file)
            // The read grant lets the installer open the content URI, which it otherwise has no
            // access to.
            activity.startActivity(
                Intent(Intent.ACTION_VIEW)
                    .setDataAndType(uri, "application/vnd.android.package-archive")
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_GRANT_READ_URI_PERMISSION)
            )
        } catch (_: ActivityNotFoundException) {
            fallback(activity, "בטלוויזיה הזו אין מסך התקנה מובנה.")
        } catch (_: Exception) {
            fallback(activity, "ההתקנה לא נפתחה.")
        }
    }

    // Last resort when the in-app install can't go on: explains how to update through Downloader.
    private fun fallback(activity: Activity, why: String) {
        // A dialog isn't shown on an activity that is closing.
        if (activity.isFinishing) return
        AlertDialog.Builder(activity)
            .setTitle("מעדכנים בדרך אחרת")
            .setMessage("$why\nפותחים את Downloader, מקלידים קוד $DOWNLOADER_CODE ומתקינים. הנתונים והחשבון נשמרים.")
            .setPositiveButton("הבנתי", null)
            .show()
    }
}
