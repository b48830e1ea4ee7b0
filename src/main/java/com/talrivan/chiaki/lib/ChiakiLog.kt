package com.talrivan.chiaki.lib

/** Log sink of the streaming library: lines whose level is in [levelMask] go to [callback]. */
class ChiakiLog(val levelMask: Int, val callback: (level: Int, text: String) -> Unit) {
    enum class Level(val value: Int) { DEBUG(1), VERBOSE(2), INFO(4), WARNING(8), ERROR(16) }

    companion object {
        const val ALL = 31
    }

    fun log(level: Level, text: String) {
        if (level.value and levelMask != 0) callback(level.value, text)
    }
}
