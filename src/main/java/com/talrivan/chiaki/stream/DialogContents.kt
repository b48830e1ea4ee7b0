package com.talrivan.chiaki.stream

/** Which dialog the stream screen shows, so a repeated state does not open it twice. */
sealed class DialogContents

object StreamQuitDialog : DialogContents()
object CreateErrorDialog : DialogContents()
object PinRequestDialog : DialogContents()
