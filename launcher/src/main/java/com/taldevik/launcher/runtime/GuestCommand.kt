/*
 * Builds a proot command with the standard binds plus any extras and starts it with a cleaned
 * environment. It hands the output to onLine on the calling thread and blocks until the program
 * exits. Cancellation is watched by a separate daemon thread, because the calling thread waits
 * inside the line loop.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Environment
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/** Runs one program in the Linux guest through proot, outside any session. */
object GuestCommand {
    private const val TAG = "GuestCommand"

    /**
     * Runs [command] in the guest with the standard binds and [extraBinds] ("host:guest"), handing
     * each line it prints to [onLine]; without [mergeStderr] the error output goes to the
     * runtime's log folder as "[name].log". [started] gets the process once it runs, so it can be stopped.
     * Setting [cancelled] ends the program. Returns the exit code, or -1 when it could not start.
     */
    fun run(
        context: Context,
        command: List<String>,
        mergeStderr: Boolean = true,
        name: String,
        extraBinds: List<String>? = null,
        cancelled: AtomicBoolean? = null,
        started: (Process) -> Unit = {},
        onLine: (String) -> Unit = {},
    ): Int {
        val app = context.applicationContext
        val binds = LinuxRuntime.binds(app, null, null, Environment.getExternalStorageDirectory(), extraBinds.orEmpty())
        val builder = ProcessBuilder(LinuxRuntime.commandWithBinds(app, LinuxRuntime.rootDir(app), binds, command))
        if (mergeStderr) builder.redirectErrorStream(true)
        else builder.redirectError(ProcessBuilder.Redirect.appendTo(File(LinuxRuntime.logDir(app).apply { mkdirs() }, "$name.log")))
        val env = builder.environment()
        env.remove("LD_PRELOAD")
        env.remove("LD_AUDIT")
        env.remove("LD_LIBRARY_PATH")
        env["PROOT_LOADER"] = LinuxRuntime.prootLoader(app).path
        env["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(app).path
        if (SessionPrefs.prootNoSeccomp(app)) env["PROOT_NO_SECCOMP"] = "1"
        LinuxRuntime.prootLibraryPath(app).takeIf { it.isNotEmpty() }?.let { env["LD_LIBRARY_PATH"] = it }
        return try {
            val process = builder.start()
            // The program's input is closed at once, so it reads end of input instead of waiting.
            process.outputStream.close()
            if (cancelled != null) Thread({
                // Polls every 200 ms. If the program is still running once the flag is set, it is
                // destroyed, which ends its output and so the read loop. The thread ends when the
                // program does.
                while (process.isAlive && !cancelled.get()) Thread.sleep(200)
                if (process.isAlive) process.destroy()
            }, "$name-cancel").apply { isDaemon = true }.start()
            started(process)
            process.inputStream.bufferedReader().useLines { lines -> lines.forEach(onLine) }
            process.waitFor().also { Log.i(TAG, "$name: exit $it") }
        } catch (e: Exception) {
            // Any exception, whether from starting, reading or a callback, gives -1.
            Log.w(TAG, "$name: ${e.javaClass.simpleName}: ${e.message}")
            -1
        }
    }
}
