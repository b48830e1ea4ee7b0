package com.talrivan.chiaki.lib

enum class Target(val value: Int) {
    PS4_8(800), PS4_9(900), PS4_10(1000), PS5_1(1000100);

    val isPS5 get() = this == PS5_1
}

/** What a registration sends: the console's address (or the broadcast target), the PSN id and the PIN. */
class RegistInfo(val target: Target, val host: String, val broadcast: Boolean, val psnOnlineId: String?,
                 val psnAccountId: ByteArray?, val pin: Int)

/** What a console answers to a successful registration. */
class RegistHost(val target: Target, val apSsid: String, val apBssid: String, val apKey: String,
                 val apName: String, val serverMac: ByteArray, val serverNickname: String,
                 val rpRegistKey: ByteArray, val rpKeyType: Int, val rpKey: ByteArray)

sealed class RegistEvent
object RegistEventFailed : RegistEvent()
class RegistEventSuccess(val host: RegistHost) : RegistEvent()

/** A running registration; [callback] gets one event on a worker thread, [log] the progress lines. */
class Regist(info: RegistInfo, log: ChiakiLog, callback: (RegistEvent) -> Unit) {
    private val native = ChiakiNative.regist(info, log, callback)

    fun dispose() = native.close()
}
