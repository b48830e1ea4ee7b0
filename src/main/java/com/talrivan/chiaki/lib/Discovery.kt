package com.talrivan.chiaki.lib

data class DiscoveryHost(val isPS5: Boolean, val state: State, val hostAddr: String?, val hostId: String?,
                         val hostName: String?, val runningAppTitleid: String?, val runningAppName: String?) {
    enum class State { UNKNOWN, READY, STANDBY }
}

/** Pings for consoles about once a second; [callback] gets the hosts found on each change, on a worker thread. */
class DiscoveryService(callback: (List<DiscoveryHost>) -> Unit) {
    private val native = ChiakiNative.discovery(callback)

    fun dispose() = native.close()
}

/**
 * Sends the wake-up packet. [registKey] is the credential: the registered host's rpRegistKey holds hex
 * digits as text, read as a hex number (`String(rpRegistKey).trimEnd('\u0000').toLong(16)`).
 */
fun wakeup(host: String, registKey: Long, ps5: Boolean) = ChiakiNative.wakeup(host, registKey, ps5)
