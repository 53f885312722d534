package com.taldevik.launcher.gpu

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/** Per-session SteamVR health state. */
object SteamVrHealth {
    private var session: String? = null
    private var log: SteamVrDeviceLossLog? = null

    /** A new session starts from a fresh log snapshot. */
    @Synchronized
    fun begin(context: Context, sessionId: String?) {
        // The same session keeps its log and read position; a new or first session restarts from
        // the current end of the log.
        if (sessionId == session && log != null) return
        session = sessionId
        log = SteamVrDeviceLossLog(
            File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/logs/vrcompositor.txt")
        )
    }

    /** Reads only the log bytes added since the last call. */
    @Synchronized
    fun deviceLost(): Boolean = log?.poll() == true
}
