/*
 * Holds two logging helpers: redactUrl shortens a URL before it is logged, and StoreLogFiles
 * appends timestamped lines to one rotating file under the app's files folder.
 */
package com.taldevik.launcher.stores

import android.content.Context
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/** Logging helpers for store code. */
object StoreLog {
    /** [url] fit for a log: without sign-in details, query or fragment, which may carry tokens and codes. */
    fun redactUrl(url: String): String {
        val end = url.indexOfAny(charArrayOf('?', '#'))
        val bare = if (end < 0) url else url.substring(0, end) + "?…"
        return bare.replace(Regex("^([A-Za-z][A-Za-z0-9+.-]*://)[^/@]*@"), "$1")
    }
}

/** The stores' log file, kept for problem reports. */
object StoreLogFiles {
    /** Past this size the log moves to its one backup and starts again. */
    private const val MAX_BYTES = 512 * 1024

    private fun file(context: Context): File = File(context.applicationContext.filesDir, "stores/stores.log")

    /** Appends [line] with the time it was written. */
    fun stamped(context: Context, line: String) = synchronized(this) {
        runCatching {
            val log = file(context)
            log.parentFile?.mkdirs()
            // The size is checked before appending, so the file can pass the limit by one line.
            // Any failure in this block is swallowed by runCatching.
            if (log.length() > MAX_BYTES) log.renameTo(File(log.path + ".1"))
            val time = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
            log.appendText("$time $line\n")
        }
        Unit
    }
}
