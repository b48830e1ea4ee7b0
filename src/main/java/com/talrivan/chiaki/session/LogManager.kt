package com.talrivan.chiaki.session

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Session log files under filesDir/logs, one per session, named by date and time. */
class LogManager(context: Context) {
    private val dir = File(context.filesDir, "logs").apply { mkdirs() }

    /** Newest first: the names sort by time. */
    val files: List<File>
        get() = dir.listFiles()?.sortedByDescending { it.name }.orEmpty()

    fun createNewFile(): File =
        File(dir, SimpleDateFormat("yyyy-MM-dd_HH-mm-ss-SSS", Locale.US).format(Date()) + ".log")
}
