/*
 * Copies the Xbox add-on components into the Linux runtime's root filesystem, starts one of the
 * two backend executables inside that runtime and wraps the running process with its credential
 * channel and network link. start first calls stage, then brings up the network link and
 * credentials, builds the guest command and host environment, hashes the staged executable,
 * launches the process and binds the credentials to it. Child owns the process after that: send
 * writes newline-delimited JSON to stdin, and close shuts it down and releases the resources. run
 * is a blocking request built on start, and diagnostics filters stderr for it.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.os.Environment
import android.system.OsConstants
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.runtime.LinuxNetworkLinkComponent
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.ProotFastPath
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.Closeable
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit

/** Xodus runs as a guest process inside the Linux runtime. */
object Xodus {
    /**
     * Guest-absolute path; host-side code resolves it under LinuxRuntime.rootDir by stripping the
     * leading slash, and start strips "$DIR/" to find the same executable in the add-on pack
     * directory.
     */
    const val DIR = "/usr/local/lib/taldevik-xbox"
    /**
     * A regex pattern, not plain text: it is appended to the allow-list in diagnostics, so the
     * escaped parentheses and dots match the literal sign-in message.
     */
    const val SIGN_IN_REJECTED =
        "Microsoft content licensing rejected sign-in \\(HTTP 401\\)\\. Sign in again in Settings\\."

    /** The device's two-letter region, or "US" when it has none. */
    fun market(): String {
        // For a locale like en_GB this yields "GB"; an empty country or a numeric region such as
        // "419" fails the two-letter check and falls back to "US".
        val country = Locale.getDefault().country.uppercase(Locale.ROOT)
        return if (country.matches(Regex("[A-Z]{2}"))) country else "US"
    }

    /**
     * Synchronized on the Xodus object so concurrent start calls cannot copy into the same rootfs
     * tree at once.
     */
    @Synchronized
    private fun stage(app: Context): File {
        if (!AddonPack.XBOX.await(app))
            throw IllegalStateException("Couldn't download the Xbox components. Check your connection and try again.")
        val dir = AddonPack.XBOX.dir(app)
        val dest = File(LinuxRuntime.rootDir(app), DIR.removePrefix("/"))

        // The version file is the staging marker: a missing destination file reads as null and
        // forces a copy, while equal contents skip the copy entirely.
        val version = File(dir, "version").readText()
        val staged = runCatching { File(dest, "version").readText() }.getOrNull()
        if (staged == version) return dir
        // The version is written only after the whole tree is copied, so an interrupted copy
        // leaves a mismatched or absent version and the next call copies again.
        stageCopy(dest, dir, "")
        File(dest, "version").writeText(version)
        // Returns the add-on pack directory, not the rootfs copy; start hashes the executable from
        // this directory.
        return dir
    }

    /** Copies the component tree under [dest], keeping the `<name>.staged` +
     *  rename dance so a half-copied `xodus-cli` can't become the
     *  executable the launcher starts. */
    private fun stageCopy(dest: File, source: File, relPath: String) {
        if (source.isDirectory) {
            // A null listing (unreadable directory) is treated as empty, so nothing under it is
            // copied.
            for (child in source.listFiles() ?: arrayOf<File>()) {
                // Paths are built with "/" from an empty root, so top-level children get bare
                // names such as "version".
                val name = if (relPath.isEmpty()) child.name else "$relPath/${child.name}"
                stageCopy(dest, child, name)
            }
            return
        }
        // The version file and the completion marker are not copied;
        // stage() writes the version file itself.
        if (relPath == "version" || relPath == ".complete") return
        val target = File(dest, relPath)
        target.parentFile?.mkdirs()
        val tmp = File("${target.path}.staged")
        source.inputStream().use { input -> tmp.outputStream().use { output -> input.copyTo(output) } }
        // Every staged file gets execute permission for all users, not just the backend
        // executables.
        tmp.setExecutable(true, false)
        // renameTo puts the complete file in place in one step, so the target path holds either
        // the old file or the fully written one.
        if (!tmp.renameTo(target)) throw IllegalStateException("Check failed.")
    }

    /**
     * Starts the Xodus backend (the service when [service] is set, otherwise
     * the CLI). Returns the running [Child]; the caller owns reading/writing
     * the protocol and must [Child.close] it when done.
     */
    fun start(
        app: Context,
        args: List<String>,
        service: Boolean = false,
        runtimeDirectory: File? = null,
        launchDirectory: File? = null,
        credentialGeneration: String? = null,
    ): Child {
        if (!LinuxRuntime.isInstalled(app))
            throw IllegalStateException("Install the Linux runtime before using Xbox.")
        val stagedDir = stage(app)
        val backend = "$DIR/${if (service) "xodus-service" else "xodus-cli"}"
        val root = LinuxRuntime.rootDir(app)
        if (!File(root, backend.removePrefix("/")).isFile)
            throw IllegalStateException("The Xbox backend is missing. Update the Linux runtime.")
        // Created before the try so the catch block can stop the link and close the credentials if
        // any later step throws.
        val networkLink = LinuxNetworkLinkComponent(app, root)
        val credentials = XboxCredentials(app, credentialGeneration)
        try {
            networkLink.attach(app)
            networkLink.publish()
            networkLink.start()
            // The default directory is never passed to Child, so close deletes the runtime
            // directory only when the caller supplied one.
            val runtime = runtimeDirectory ?: File(app.filesDir, "xbox-runtime")
            runtime.mkdirs()
            val binds = LinuxRuntime.binds(
                app,
                null,
                null,
                Environment.getExternalStorageDirectory(),
                StoreInstallRoot.externalBindSpecsForXodus(app),
            )
            // The fast path is used only when it is enabled, preloaded in the
            // rootfs and its library is present.
            val fastPathPreloaded = runCatching {
                val line = "/usr/local/lib/libblfastpath.so"
                File(root, "etc/ld.so.preload").useLines { lines -> lines.any { it.trim() == line } }
            }.getOrDefault(false)
            val fastKey = if (ProotFastPath.enabled(app) && fastPathPreloaded &&
                File(root, "/usr/local/lib/libblfastpath.so".removePrefix("/")).isFile)
                ProotFastPath.key(root, binds) else null
            val command = mutableListOf(
                "/usr/bin/env", "HOME=/root",
                "XODUS_LOG=off", "RUST_LOG=off",
                "XDG_RUNTIME_DIR=${runtime.path}",
                "TALDEVIK_XBOX_CREDENTIAL_SOCKET=${credentials.name}",
                backend,
            )
            if (fastKey != null)
                // command.size - 1 is the backend's index, so the fast-path guest variables are
                // inserted before it and applied by /usr/bin/env rather than passed as backend
                // arguments.
                command.addAll(command.size - 1, ProotFastPath.guestEnv(root, binds, fastKey))
            command.addAll(args)
            // The guest command is wrapped with the bind specs into the host argv that is executed
            // from the rootfs directory.
            val argv = LinuxRuntime.commandWithBinds(app, root, binds, command)
            val builder = ProcessBuilder(argv).directory(root)
            if (launchDirectory != null) {
                builder.environment()["TMPDIR"] = launchDirectory.path
            }
            val env = builder.environment()
            // The socket name travels as a guest env argument, while the port and key are set only
            // in the host process environment.
            env["TALDEVIK_XBOX_CREDENTIAL_PORT"] = credentials.port.toString()
            env["TALDEVIK_XBOX_CREDENTIAL_KEY"] = credentials.key
            // Drop inherited loader variables.
            env.remove("LD_PRELOAD")
            env.remove("LD_AUDIT")
            env.remove("LD_LIBRARY_PATH")
            // Point proot at its loader and temp directory.
            env["PROOT_LOADER"] = LinuxRuntime.prootLoader(app).path
            env["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(app).path
            if (SessionPrefs.prootNoSeccomp(app)) env["PROOT_NO_SECCOMP"] = "1"
            if (fastKey != null) {
                val (k, v) = ProotFastPath.hostEnv(fastKey)
                env[k] = v
            }
            LinuxRuntime.prootLibraryPath(app).takeIf { it.isNotEmpty() }?.let {
                env["LD_LIBRARY_PATH"] = it
            }
            // SHA-256 of the staged backend executable, bound to the started
            // process together with the credentials.
            val actualProgramSha256 = MessageDigest.getInstance("SHA-256").also { digest ->
                File(stagedDir, backend.removePrefix("$DIR/"))
                    .inputStream().use { programFile ->
                        val buffer = ByteArray(65536)
                        while (true) {
                            val count = programFile.read(buffer)
                            if (count < 0) break
                            digest.update(buffer, 0, count)
                        }
                    }
            }.digest()
            val process = builder.start()
            credentials.bind(
                process,
                File(LinuxRuntime.rootDir(app), backend.removePrefix("/")),
                actualProgramSha256,
            )
            return Child(process, credentials, runtimeDirectory, launchDirectory, networkLink)
        } catch (error: Exception) {
            runCatching { networkLink.stop() }
            credentials.close()
            throw error
        }
    }

    /** A running Xodus backend process and the resources it holds. */
    class Child(
        val process: Process,
        private val credentials: XboxCredentials,
        private val runtimeDirectory: File? = null,
        private val launchDirectory: File? = null,
        private val networkLink: LinuxNetworkLinkComponent,
    ) : Closeable {
        /**
         * Synchronized so frames sent from several threads are not interleaved on stdin; each
         * frame is one JSON line.
         */
        @Synchronized
        fun send(frame: JSONObject) {
            process.outputStream.write((frame.toString() + "\n").toByteArray(Charsets.UTF_8))
            process.outputStream.flush()
        }

        /**
         * Shutdown escalates: close credentials and stdin, wait 2 s, SIGINT through the credential
         * channel, wait 2 s, SIGKILL, wait 1 s, then kill the host pid, so close can block for
         * about 5 seconds.
         */
        override fun close() {
            try {
                credentials.close()
                runCatching { process.outputStream.close() }
                if (!process.waitFor(2, TimeUnit.SECONDS)) {
                    credentials.signalBackend(OsConstants.SIGINT)
                    if (!process.waitFor(2, TimeUnit.SECONDS)) {
                        credentials.signalBackend(OsConstants.SIGKILL)
                        if (!process.waitFor(1, TimeUnit.SECONDS)) {
                            val pid = HostProcess.pidOf(process)
                            if (pid > 0) android.os.Process.killProcess(pid)
                        }
                    }
                }
            } finally {
                networkLink.stop()
                runtimeDirectory?.let {
                    // The socket is deleted first because File.delete removes a directory only
                    // when it is empty.
                    File(it, "xodus.sock").delete()
                    it.delete()
                }
                launchDirectory?.let { XboxLaunchViews.remove(it) }
            }
        }
    }

    /**
     * Runs one blocking request and returns the JSON payload from stdout,
     * which is capped at 8,000,000 bytes. stdout closing is not success: the
     * backend must also exit with status 0 within [timeout] seconds.
     */
    fun run(
        app: Context,
        args: List<String>,
        timeout: Long = 90L,
        credentialGeneration: String? = null,
    ): JSONObject = start(app, args, credentialGeneration = credentialGeneration).use { child ->
        val output = ByteArrayOutputStream()
        // Written by the reader thread and read only after join, so a failure is reported as an
        // invalid response.
        var readerFailure: Throwable? = null
        val reader = Thread({
            try {
                child.process.inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val count = input.read(buffer)
                        if (count < 0) break
                        // With 7,995,000 bytes already buffered, an 8,192-byte read would reach
                        // 8,003,192 and exceed the cap, so the reader throws and destroys the
                        // process.
                        if (output.size() + count > 8_000_000)
                            throw IllegalStateException("Check failed.")
                        output.write(buffer, 0, count)
                    }
                }
            } catch (error: Throwable) {
                readerFailure = error
                child.process.destroy()
            }
        }, "xbox-result")
        reader.start()
        // stderr is drained concurrently so a chatty backend cannot block on a full pipe while
        // stdout is being read.
        val diagnostics = diagnostics(child)
        if (!child.process.waitFor(timeout, TimeUnit.SECONDS))
            throw IllegalStateException("Xbox request timed out. Try again.")
        // A reader still running after 3 s is treated the same as a read failure.
        reader.join(3000)
        diagnostics.join(3000)
        if (readerFailure != null || reader.isAlive)
            throw IllegalStateException("Xbox returned an invalid response.")
        if (child.process.exitValue() != 0)
            throw IllegalStateException("Xbox request failed. Check your account and network connection.")
        // The whole stdout must be one JSON object; empty or partial output makes the JSONObject
        // constructor throw.
        JSONObject(output.toString("UTF-8"))
    }

    /** Forwards allow-listed diagnostic lines from the backend's stderr to
     *  [report] as they occur; all other lines are dropped. */
    fun diagnostics(
        child: Child,
        report: (String) -> Unit = { StoresState.logLine("Xbox: $it") },
    ): Thread = Thread({
        // Read failures end the thread quietly.
        runCatching {
            child.process.errorStream.bufferedReader(Charsets.UTF_8).useLines { lines ->
                lines.forEach { line ->
                    when {
                        // The regex is rebuilt for each line, and matches requires the whole line
                        // to fit; for example "NEXUS_LIBRARY_DIAGNOSTIC_V1 fetch-failed 3 1200"
                        // passes, but a four-digit middle number does not.
                        Regex(
                            "NEXUS_CREDENTIAL_ERROR_V1 [a-z-]{1,48}|" +
                            "NEXUS_LIBRARY_DIAGNOSTIC_V1 [a-z-]{1,48} [0-9]{1,3} [0-9]{1,6}|" +
                            "NEXUS_SESSION_DIAGNOSTIC_V1 [a-z-]{1,64}|" +
                            "Account library unavailable \\([a-z-]{1,64}\\); " +
                            "credentials and installed games are unchanged\\.|" +
                            "Account library timed out; installed games are unchanged\\.|" +
                            "Xbox profile is temporarily unavailable \\([a-z-]{1,48}\\); " +
                            "stored account is unchanged\\.|" +
                            "Xbox profile request timed out; stored account is unchanged\\.|" +
                            "NEXUS_CONTENT_LICENSE_DIAGNOSTIC_V1 [a-z-]{1,48} [0-9]{3}|" +
                            SIGN_IN_REJECTED,
                        ).matches(line) -> report(line)
                    }
                }
            }
        }
    }, "xbox-diagnostics").apply { start() }
}
