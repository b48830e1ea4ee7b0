/*
 * Types exchanged with the streaming library: the parcelable connection settings handed to the
 * stream screen, the controller state sent to the console, quit reasons, error codes and events.
 * Session wraps the library's session object. It rejects a blank host, builds a log filtered by
 * level that appends to a file, and forwards each event to whatever eventCallback holds at that
 * moment. Callers create a Session, call start, send controller state and a PIN when one is
 * requested, and end with stop or dispose.
 */
package com.talrivan.chiaki.lib

import android.os.Parcel
import android.os.Parcelable
import android.view.Surface
import java.io.File

/**
 * Parcels store the ordinal, not value; here the two are equal, but reordering the constants
 * changes how saved parcels read.
 */
enum class Codec(val value: Int) { H264(0), H265(1) }

class ConnectVideoProfile(val width: Int, val height: Int, val maxFPS: Int, val bitrate: Int,
                          val codec: Codec) : Parcelable {
    override fun describeContents() = 0

    /**
     * Field order must match createFromParcel: width, height, maxFPS, bitrate, then the codec
     * ordinal.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(width); dest.writeInt(height); dest.writeInt(maxFPS); dest.writeInt(bitrate)
        dest.writeInt(codec.ordinal)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ConnectVideoProfile> {
            // Kotlin evaluates arguments left to right, so the reads follow the write order; an
            // ordinal outside Codec's range throws ArrayIndexOutOfBoundsException.
            override fun createFromParcel(p: Parcel) = ConnectVideoProfile(p.readInt(), p.readInt(), p.readInt(),
                p.readInt(), Codec.values()[p.readInt()])
            override fun newArray(size: Int) = arrayOfNulls<ConnectVideoProfile>(size)
        }
    }
}

/** What a stream needs: the console's address, its registration keys and the video profile. */
class ConnectInfo(val ps5: Boolean, val host: String, val registKey: ByteArray, val morning: ByteArray,
                  val videoProfile: ConnectVideoProfile) : Parcelable {
    override fun describeContents() = 0

    /**
     * The flag is written as 1 or 0, and the profile is written inline without a type header, so
     * reading it back uses ConnectVideoProfile.CREATOR directly.
     */
    override fun writeToParcel(dest: Parcel, flags: Int) {
        dest.writeInt(if (ps5) 1 else 0); dest.writeString(host); dest.writeByteArray(registKey)
        dest.writeByteArray(morning); videoProfile.writeToParcel(dest, flags)
    }

    companion object {
        @JvmField val CREATOR = object : Parcelable.Creator<ConnectInfo> {
            // The non-null assertions hold because host and both key arrays are non-null types
            // when written.
            override fun createFromParcel(p: Parcel) = ConnectInfo(p.readInt() != 0, p.readString()!!,
                p.createByteArray()!!, p.createByteArray()!!, ConnectVideoProfile.CREATOR.createFromParcel(p))
            override fun newArray(size: Int) = arrayOfNulls<ConnectInfo>(size)
        }
    }
}

/**
 * buttons is a bitmask of the BUTTON_ constants, and the fields are mutable so one instance can be
 * updated in place.
 */
data class ControllerState(var buttons: Int = 0, var l2State: Int = 0, var r2State: Int = 0,
                           var leftX: Int = 0, var leftY: Int = 0, var rightX: Int = 0, var rightY: Int = 0) {
    companion object {
        /**
         * Each button is one bit, so cross held together with PS is 1 or 32768 = 32769.
         */
        const val BUTTON_CROSS = 1
        const val BUTTON_MOON = 2
        const val BUTTON_BOX = 4
        const val BUTTON_PYRAMID = 8
        const val BUTTON_DPAD_LEFT = 16
        const val BUTTON_DPAD_RIGHT = 32
        const val BUTTON_DPAD_UP = 64
        const val BUTTON_DPAD_DOWN = 128
        const val BUTTON_L1 = 256
        const val BUTTON_R1 = 512
        const val BUTTON_L3 = 1024
        const val BUTTON_R3 = 2048
        const val BUTTON_OPTIONS = 4096
        const val BUTTON_SHARE = 8192
        const val BUTTON_TOUCHPAD = 16384
        const val BUTTON_PS = 32768

        /**
         * Keeps the value farthest from zero, with ties going to a: larger(-100, 80) is -100.
         */
        private fun larger(a: Int, b: Int) = if (Math.abs(a) >= Math.abs(b)) a else b
    }

    /** Both states at once: buttons of either, and of each analog value the larger magnitude. */
    fun or(o: ControllerState) = ControllerState(buttons or o.buttons, larger(l2State, o.l2State),
        larger(r2State, o.r2State), larger(leftX, o.leftX), larger(leftY, o.leftY), larger(rightX, o.rightX),
        larger(rightY, o.rightY))
}

/** Why a session ended; [toString] gives the name, e.g. "SESSION_REQUEST_UNKNOWN". */
class QuitReason(val value: Int) {
    /** Every reason but none, stopped and the console's own shutdown. */
    val isError get() = value > 1 && value != 12

    /**
     * A value is its index in NAMES, so 4 is SESSION_REQUEST_RP_IN_USE; any value outside the
     * list, negative ones included, reads as UNKNOWN_ plus the number, such as UNKNOWN_20.
     */
    override fun toString() = NAMES.getOrElse(value) { "UNKNOWN_$value" }

    private companion object {
        /**
         * The order of the list is the numbering of reasons, so adding or moving a name changes
         * what each code means.
         */
        val NAMES = listOf("NONE", "STOPPED", "SESSION_REQUEST_UNKNOWN", "SESSION_REQUEST_CONNECTION_REFUSED",
            "SESSION_REQUEST_RP_IN_USE", "SESSION_REQUEST_RP_CRASH", "SESSION_REQUEST_RP_VERSION_MISMATCH",
            "CTRL_UNKNOWN", "CTRL_CONNECT_FAILED", "CTRL_CONNECTION_REFUSED", "STREAM_CONNECTION_UNKNOWN",
            "STREAM_CONNECTION_REMOTE_DISCONNECTED", "STREAM_CONNECTION_REMOTE_SHUTDOWN")
    }
}

class ErrorCode(val value: Int) {
    /**
     * Codes beyond the list read as ERROR_ plus the number, such as ERROR_7.
     */
    override fun toString() = NAMES.getOrElse(value) { "ERROR_$value" }

    companion object {
        /**
         * Must stay equal to the index of "PARSE_ADDR" in NAMES.
         */
        const val PARSE_ADDR = 2
        private val NAMES = listOf("SUCCESS", "UNKNOWN", "PARSE_ADDR")
    }
}

/** A session that could not be created. */
class CreateError(val errorCode: ErrorCode) : Exception(errorCode.toString())

/**
 * Sealed, so a when over events must cover all four kinds.
 */
sealed class Event
object ConnectedEvent : Event()
class LoginPinRequestEvent(val pinIncorrect: Boolean) : Event()
class QuitEvent(val reason: QuitReason, val reasonString: String?) : Event()
class RumbleEvent(val left: Byte, val right: Byte) : Event()

/**
 * A stream session with a console. Events reach [eventCallback] on the session's thread; a local [stop]
 * sends none. The log goes to [logFile] (verbose lines only with [logVerbose]).
 */
class Session(connectInfo: ConnectInfo, logFile: String?, logVerbose: Boolean) {
    var eventCallback: ((Event) -> Unit)? = null

    private val native: ChiakiNative.Session

    init {
        // A blank host such as "  " fails here, before any native session is created, with a
        // CreateError whose message is PARSE_ADDR.
        if (connectInfo.host.isBlank()) throw CreateError(ErrorCode(ErrorCode.PARSE_ADDR))
        // ALL is 31, every level bit; 31 xor 2 is 29, which keeps every level but VERBOSE.
        val mask = if (logVerbose) ChiakiLog.ALL else ChiakiLog.ALL xor ChiakiLog.Level.VERBOSE.value
        val log = ChiakiLog(mask) { level, text ->
            val name = ChiakiLog.Level.values().first { it.value == level }
            // With no log file the line is dropped; otherwise each line opens the file, appends
            // and closes it.
            logFile?.let { File(it).appendText("[$name] $text\n") }
        }
        // The lambda reads eventCallback on each event, so events that arrive while it is null are
        // lost; set it before start.
        native = ChiakiNative.Session(connectInfo, log) { eventCallback?.invoke(it) }
    }

    fun start() = native.start()

    fun stop() = native.stop()

    fun dispose() = native.stop()

    /** The stand-in's frames are text, so there is no video to draw on [surface]. */
    @Suppress("UNUSED_PARAMETER")
    fun setSurface(surface: Surface?) {}

    fun setControllerState(state: ControllerState) = native.setControllerState(state)

    fun setLoginPin(pin: String) = native.setLoginPin(pin)

    /** [0] rtt µs, [1] kbps, [2] unused, [3] frames, [4] lost, [5] dropped. */
    fun stats(): LongArray = native.stats()
}
