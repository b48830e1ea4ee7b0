package com.talrivan.chiaki.session

import com.talrivan.chiaki.lib.CreateError
import com.talrivan.chiaki.lib.QuitReason

/** State of the stream session as shown by the stream screen. */
sealed class StreamState

object StreamStateIdle : StreamState()
object StreamStateConnecting : StreamState()
object StreamStateConnected : StreamState()
data class StreamStateCreateError(val error: CreateError) : StreamState()
data class StreamStateLoginPinRequest(val pinIncorrect: Boolean) : StreamState()
data class StreamStateQuit(val reason: QuitReason, val reasonString: String?) : StreamState()
