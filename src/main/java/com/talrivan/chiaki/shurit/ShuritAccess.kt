package com.talrivan.chiaki.shurit

import android.content.Context
import android.content.Intent
import org.json.JSONObject
import java.util.Locale

/**
 * Access gate helpers: remaining-time formatting, access lookup and opening
 * the lock panel.
 */
object ShuritAccess {
    /** Formats seconds as "HH:MM:SS". */
    fun formatRemaining(seconds: Int): String {
        // Negative input shows as 00:00:00; hours are not capped, e.g. 3725 gives "01:02:05".
        val s = seconds.coerceAtLeast(0)
        return String.format(Locale.US, "%02d:%02d:%02d", s / 3600, s % 3600 / 60, s % 60)
    }

    fun fetch(context: Context, gameId: String): JSONObject =
        ShuritNet.get(
            ShuritPrefs.baseUrl(context) + "/api/access?game=" + gameId,
            ShuritNet.auth(context)
        )

    /** Open the lock panel (access gate). */
    fun openLock(context: Context) {
        // If the lock panel is already on top, it is reused rather than stacked again.
        context.startActivity(
            Intent(context, ShuritLockActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
        )
    }
}
