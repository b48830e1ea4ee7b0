package com.talrivan.chiaki.shurit

/** Poll interval for a response status: stop (null) on 404/405/410, normal interval on 2xx,
 * slow interval otherwise. */
object ShuritPollPolicy {
    const val NORMAL_MS = 3_000L
    const val SLOW_MS = 60_000L

    fun nextDelayMs(httpStatus: Int): Long? = when (httpStatus) {
        // Null tells the caller to stop polling. 3xx, other 4xx and 5xx get SLOW_MS.
        404, 405, 410 -> null
        in 200..299 -> NORMAL_MS
        else -> SLOW_MS
    }
}
