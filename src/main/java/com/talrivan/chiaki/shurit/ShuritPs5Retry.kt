package com.talrivan.chiaki.shurit

class ShuritPs5Retry {
    private var sawClosed = false

    fun observe(status: String) {
        if (status != "queued") {
            sawClosed = true
        }
    }

    fun attemptFailed() {
        sawClosed = false
    }

    /**
     * Returns true once per return to "queued" after some other status. A failed attempt requires
     * another non-queued status first.
     */
    fun consumeResubmission(status: String, pin: String): Boolean {
        if (status != "queued" || pin.isBlank() || !sawClosed) return false
        sawClosed = false
        return true
    }
}
