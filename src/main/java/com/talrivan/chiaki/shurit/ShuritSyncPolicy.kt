package com.talrivan.chiaki.shurit

object ShuritSyncPolicy {
    private val BACKOFF_MS = longArrayOf(
        30_000L, 60_000L, 120_000L, 300_000L, 900_000L, 1_800_000L
    )

    fun isSent(status: Int): Boolean = status in 200..299

    /**
     * Needs a Boolean true, so a string "true" or 1 fails.
     */
    fun isStored(status: Int, jsonObjectBody: Boolean, ok: Any?): Boolean =
        isSent(status) && jsonObjectBody && ok == true

    fun mayTry(nowMs: Long, nextTryAtMs: Long): Boolean = nowMs >= nextTryAtMs

    fun canSend(token: String): Boolean = token.isNotBlank()

    fun backoffMs(failures: Int): Long {
        // failures ≤1 gives 30 s, 3 gives 120 s, and 6 or more stays at 30 min.
        val i = (failures - 1).coerceIn(0, BACKOFF_MS.size - 1)
        return BACKOFF_MS[i]
    }
}
