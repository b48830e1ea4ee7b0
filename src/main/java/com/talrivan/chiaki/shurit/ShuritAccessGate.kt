/*
 * Maps a server reply's HTTP status plus trimmed mode and error strings to one access verdict;
 * only the PAYWALL verdict calls for a payment screen.
 */
package com.talrivan.chiaki.shurit

object ShuritAccessGate {

    enum class Verdict { TRIAL, LICENSED, PAYWALL, DEVICE_LIMIT, UNAUTHORIZED, NO_SERVER }

    fun decide(status: Int, mode: String?, error: String?): Verdict {
        val m = mode?.trim().orEmpty()
        val e = error?.trim().orEmpty()
        return when {
            status == -1 -> Verdict.NO_SERVER
            status == 200 && m == "trial" -> Verdict.TRIAL
            status == 200 && m == "licensed" -> Verdict.LICENSED
            status == 200 && m == "device_limit" -> Verdict.DEVICE_LIMIT
            (status == 200 || status == 402) && (m == "paywall" || (m.isEmpty() && e == "paywall")) -> Verdict.PAYWALL
            status == 402 && m == "device_limit" -> Verdict.DEVICE_LIMIT
            status == 401 && (e == "unauthorized" || e.isEmpty()) -> Verdict.UNAUTHORIZED
            else -> Verdict.NO_SERVER
        }
    }

    fun showsPayment(v: Verdict) = v == Verdict.PAYWALL
}
