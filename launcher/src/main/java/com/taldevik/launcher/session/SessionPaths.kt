/*
 * Keeps session folders under filesDir/sessions and remembers the last folder begun. current
 * returns it only while SessionState.running is true. So begin must be called for each new
 * session; otherwise current hands out the previous session's folder while the new one runs.
 */
package com.taldevik.launcher.session

import android.content.Context
import java.io.File

/** Each session's own folder (its logs and event trace), kept under filesDir/sessions. */
object SessionPaths {

    @Volatile private var started: File? = null

    private fun root(context: Context) = File(context.filesDir, "sessions")

    /** Every session folder there is, oldest name first. */
    fun sessionFolders(context: Context): List<File> =
        root(context).listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }

    /** Creates the folder of the session [id] as it starts; it is [current] while that session runs. */
    fun begin(context: Context, id: String): File =
        File(root(context), id).also { it.mkdirs(); started = it }

    /** The running session's folder, or null when no session runs. */
    fun current(): File? = started?.takeIf { SessionState.running }
}
