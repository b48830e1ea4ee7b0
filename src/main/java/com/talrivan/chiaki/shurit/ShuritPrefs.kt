package com.talrivan.chiaki.shurit

import android.content.Context
import android.content.SharedPreferences
import android.provider.Settings
import com.talrivan.chiaki.R
import java.util.UUID

object ShuritPrefs {
    private const val FILE = "shurit"
    /**
     * 30 minutes in milliseconds (30 × 60,000 = 1,800,000). Both the pair code lifetime and the
     * PS5 watch window use it.
     */
    const val PS5_WINDOW_MS = 30L * 60_000L

    private fun sp(context: Context): SharedPreferences =
        context.getSharedPreferences(FILE, Context.MODE_PRIVATE)

    fun baseUrl(context: Context): String {
        val stored = sp(context).getString("base", null)?.trim().orEmpty()
        val fromRes = context.getString(R.string.shurit_api_base).trim()
        // A blank stored base falls back to the resource value. Trailing slashes are stripped so
        // callers can append paths that start with "/".
        return stored.ifEmpty { fromRes }.trimEnd('/')
    }

    fun saveBase(context: Context, value: String) {
        sp(context).edit().putString("base", value.trim()).apply()
    }

    fun token(context: Context): String = sp(context).getString("token", "") ?: ""

    fun saveToken(context: Context, token: String, name: String) {
        sp(context).edit()
            .putString("token", token)
            .putString("name", name)
            .apply()
    }

    fun accountName(context: Context): String = sp(context).getString("name", "") ?: ""

    fun installId(context: Context): String {
        val aid = Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID)
            ?.trim().orEmpty()
        // Use ANDROID_ID unless it is missing, too short or the known shared value;
        // otherwise fall back to a generated id kept in preferences.
        if (aid.length >= 8 && aid != "9774d56d682e549c") return "aid-$aid"
        val stored = sp(context).getString("install", null)
        if (stored != null) return stored
        // A UUID without dashes has 32 hex chars; keeping 20 plus "dev-" gives a 24-char id. It is
        // stored so later calls return the same value.
        val generated = "dev-" + UUID.randomUUID().toString().replace("-", "").take(20)
        sp(context).edit().putString("install", generated).apply()
        return generated
    }

    fun subtitleSp(context: Context): Float =
        sp(context).getFloat("sp", 28f)

    fun saveSubtitleSp(context: Context, value: Float) {
        // Only saves are clamped: 10 is stored as 18 and 80 as 64. Reads return the stored value
        // or 28.
        sp(context).edit().putFloat("sp", value.coerceIn(18f, 64f)).apply()
    }

    fun slot(context: Context): Int = sp(context).getInt("slot", 2)

    fun saveSlot(context: Context, value: Int) {
        sp(context).edit().putInt("slot", value).apply()
    }

    fun gameId(context: Context): String = sp(context).getString("game", "gta6") ?: "gta6"

    fun saveGameId(context: Context, id: String) {
        sp(context).edit().putString("game", id).apply()
    }

    fun pairCode(context: Context): String {
        val at = sp(context).getLong("pairCodeAt", 0L)
        // Codes expire 30 minutes after saving. With no saved timestamp, `at` is 0, so the code
        // counts as expired.
        if (System.currentTimeMillis() - at >= PS5_WINDOW_MS) return ""
        return sp(context).getString("pairCode", "") ?: ""
    }

    fun savePairCode(context: Context, code: String) {
        sp(context).edit()
            .putString("pairCode", code)
            .putLong("pairCodeAt", System.currentTimeMillis())
            .putLong("ps5WatchUntil", System.currentTimeMillis() + PS5_WINDOW_MS)
            .apply()
    }

    fun extendPs5Watch(context: Context) {
        sp(context).edit()
            .putLong("ps5WatchUntil", System.currentTimeMillis() + PS5_WINDOW_MS)
            .apply()
    }

    fun ps5Ok(context: Context): Boolean = sp(context).getBoolean("ps5Ok", false)

    fun savePs5Ok(context: Context, value: Boolean) {
        sp(context).edit().putBoolean("ps5Ok", value).apply()
    }

    fun ps5WatchActive(context: Context): Boolean {
        // Watching only happens while signed in and before PS5 success is recorded.
        if (token(context).isBlank()) return false
        if (ps5Ok(context)) return false
        return System.currentTimeMillis() < sp(context).getLong("ps5WatchUntil", 0L)
    }
}
