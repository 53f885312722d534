package com.taldevik.launcher.runtime

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.ParcelFileDescriptor
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.session.OrphanReaper
import com.taldevik.launcher.session.SessionPrefs
import java.io.DataInputStream
import java.io.DataOutputStream
import java.io.File
import java.io.FileDescriptor
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.io.OutputStream
import java.util.concurrent.atomic.AtomicInteger
import kotlin.io.readText
import kotlin.io.use
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * Runs commands as root inside a proot container, on behalf of clients of
 * our own uid that connect over a local socket.
 */
object RootSpawner {

    private const val TAG = "RootSpawner"

    /** One request/reply frame: u8 type, u32 length, payload. */
    private const val T_REQ = 'R'.code     // JSON {argv:[..], env:{..}, cwd}
    /**
     * These types are Chars because frame() takes a Char. T_REQ and T_SIGNAL are Ints because they
     * are compared with readUnsignedByte().
     */
    private const val T_PID = 'P'          // payload: decimal pid
    private const val T_ERR = 'E'          // payload: error message
    private const val T_EXIT = 'X'         // payload: decimal exit status
    private const val T_SIGNAL = 'S'.code  // payload: decimal signal number

    @Volatile private var server: LocalServerSocket? = null
    private val seq = AtomicInteger()

    /** Abstract-namespace socket address. */
    fun socket(context: Context): String = "${context.packageName}.root"

    /**
     * Start the root server on [socket]. Does nothing if it is already running.
     */
    @Synchronized
    fun start(context: Context) {
        // Synchronized, so concurrent calls create at most one server. If listening fails, server
        // stays null and a later call tries again.
        if (server != null) return
        val app = context.applicationContext
        val name = socket(app)
        val ss = try { LocalServerSocket(name) } catch (e: IOException) {
            Log.e(TAG, "cannot listen on $name", e); return
        }
        server = ss
        Thread({
            while (true) {
                val peer: LocalSocket = try {
                    ss.accept()
                } catch (e: IOException) {
                    // If accept fails, the accept loop ends for good. Because server is still set,
                    // start() will not restart it.
                    Log.e(TAG, "accept", e); return@Thread
                }
                Thread({ serve(app, peer) }, "root-${seq.get() + 1}").apply {
                    isDaemon = true
                    start()
                }
            }
        }, "root-server").apply { isDaemon = true; start() }
    }

    private fun serve(context: Context, client: LocalSocket) {
        val id = seq.incrementAndGet()
        val fds = ArrayList<FileDescriptor>()
        client.use {
            val out = DataOutputStream(client.outputStream)
            try {
                // Only our own uid may run root as us.
                val peer = client.peerCredentials
                // A connection from any other uid is closed before anything is read from it.
                if (peer.uid != android.os.Process.myUid()) {
                    Log.w(TAG, "refused root for uid ${peer.uid}"); return
                }
                val input = DataInputStream(client.inputStream)
                val type = input.readUnsignedByte()
                // Descriptors may arrive with either read; collect them from both.
                client.ancillaryFileDescriptors?.let { fds.addAll(it) }
                // The length is a signed big-endian int and is not checked. A negative value makes
                // the ByteArray constructor throw, and the error is then reported to the client.
                val payload = ByteArray(input.readInt()).also { input.readFully(it) }
                client.ancillaryFileDescriptors?.let { fds.addAll(it) }
                when (type) {
                    T_REQ -> run(context, JSONObject(String(payload, Charsets.UTF_8)),
                        fds, client, input, out, id)
                    else -> return
                }
            } catch (e: Exception) {
                // Any failure is logged and reported as an error frame followed by exit status 1.
                // If the socket is already gone, the report is skipped.
                Log.e(TAG, "root $id", e)
                runCatching {
                    frame(out, T_ERR, (e.message ?: e.toString()).toByteArray())
                    frame(out, T_EXIT, "1".toByteArray())
                }
            } finally {
                // This closes every received descriptor, including those the child now uses,
                // because the child and the dups in run() hold their own copies.
                fds.forEach { runCatching { Os.close(it) } }
            }
        }
    }

    /**
     * A received stdio fd: a [ProcessBuilder] redirect when one could be made,
     * the original fd, and our dup of it.
     */
    private class Stdio(val redirect: ProcessBuilder.Redirect?, val fd: FileDescriptor?,
                        val dup: ParcelFileDescriptor?)

    /**
     * Dup an inherited stdio fd and check that its `/proc/self/fd` path can be
     * opened, so it can serve as a redirect.
     */
    private fun stdio(fd: FileDescriptor?, write: Boolean): Stdio {
        if (fd == null) return Stdio(null, null, null)
        val copy = try { ParcelFileDescriptor.dup(fd) } catch (e: IOException) {
            return Stdio(null, fd, null)
        }
        /**
         * The dup has its own fd number, so this path stays valid even if the original is closed.
         * Opening it once here proves that the redirect will open later.
         */
        val path = File("/proc/self/fd/${copy.fd}")
        val usable = try {
            if (write) FileOutputStream(path, true).close() else FileInputStream(path).close()
            true
        } catch (e: IOException) { false }
        /**
         * If the path cannot be opened, the fd is still returned, so run() can fall back to a pump
         * thread.
         */
        if (!usable) return Stdio(null, fd, copy)
        val redirect = if (write) ProcessBuilder.Redirect.appendTo(path)
            else ProcessBuilder.Redirect.from(path)
        return Stdio(redirect, fd, copy)
    }

    private fun pump(from: InputStream, to: OutputStream, name: String) =
        Thread({
            val buf = ByteArray(16384)
            try {
                while (true) {
                    val n = from.read(buf)
                    if (n < 0) break
                    to.write(buf, 0, n); to.flush()
                }
            } catch (_: IOException) { /* peer gone */ }
            finally { runCatching { to.close() }; runCatching { from.close() } }
        }, name).apply { isDaemon = true; start() }

    private fun run(context: Context, request: JSONObject, fds: List<FileDescriptor>,
                    client: LocalSocket, input: DataInputStream, out: DataOutputStream, id: Int) {
        val proot = LinuxRuntime.rootDir(context)
        val argv = request.getJSONArray("argv").let { a -> (0 until a.length()).map { a.getString(it) } }
        // An empty argv is reported to the client as an error frame and then exit status 1.
        if (argv.isEmpty()) throw IOException("no command")

        // A missing or empty cwd both become /root.
        val cwd = request.optString("cwd", "/root").ifEmpty { "/root" }
        val command = LinuxRuntime.prootPrefix(context, proot, cwd, true).apply {
            // Index 1 places the option just after the proot executable, ahead of the prefix's
            // other arguments.
            add(1, "--link2symlink")
            // Reuse the last binds, except those under /proc/self/fd/.
            LinuxRuntime.lastBinds(context)
                .filter { !it.startsWith("/proc/self/fd/") }
                .forEach { add("-b"); add(it) }
            // "env -i" starts the command with an empty environment inside the container, so only
            // the env entries from the request are passed through.
            add("/usr/bin/env"); add("-i")
            request.optJSONObject("env")?.let { env ->
                env.keys().forEach { k -> add("$k=${env.getString(k)}") }
            }
        }
        command.addAll(argv)

        val process = ProcessBuilder(command).directory(proot).also { pb ->
            pb.environment().clear()
            pb.environment()["PROOT_LOADER"] = LinuxRuntime.prootLoader(context).path
            pb.environment()["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(context).path
            if (SessionPrefs.prootNoSeccomp(context)) pb.environment()["PROOT_NO_SECCOMP"] = "1"
            LinuxRuntime.prootLibraryPath(context).takeIf { it.isNotEmpty() }
                ?.let { pb.environment()["LD_LIBRARY_PATH"] = it }
        }

        // Use the client-supplied descriptors as the child's stdio where possible.
        val stdio = listOf(stdio(fds.getOrNull(0), false),
            stdio(fds.getOrNull(1), true), stdio(fds.getOrNull(2), true))
        try {
            process.redirectInput(stdio[0].redirect ?: ProcessBuilder.Redirect.PIPE)
            process.redirectOutput(stdio[1].redirect ?: ProcessBuilder.Redirect.PIPE)
            process.redirectError(stdio[2].redirect ?: ProcessBuilder.Redirect.PIPE)

            val p = process.start()
            val pid = HostProcess.pidOf(p)
            // The pid is held by OrphanReaper while the command runs and released once it has
            // exited.
            OrphanReaper.keep(pid)
            Log.i(TAG, "root $id pid $pid: ${argv.joinToString(" ")}")
            // Report the pid to the caller first.
            synchronized(out) { frame(out, T_PID, pid.toString().toByteArray()) }

            val pumps = ArrayList<Thread>()
            // Pipe only where no redirect could be made.
            if (stdio[0].redirect == null)
                // With no stdin descriptor, the child's stdin pipe is closed, so reads in the
                // child see EOF instead of blocking.
                stdio[0].fd?.let { pumps += pump(ParcelFileDescriptor.AutoCloseInputStream(
                    ParcelFileDescriptor.dup(it)), p.outputStream, "root-$id-in") }
                    ?: runCatching { p.outputStream.close() }
            if (stdio[1].redirect == null)
                pumps += pump(p.inputStream, stdio[1].fd?.let {
                        ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(it)) }
                    ?: OutputStream.nullOutputStream(), "root-$id-out")
            if (stdio[2].redirect == null)
                pumps += pump(p.errorStream, stdio[2].fd?.let {
                        ParcelFileDescriptor.AutoCloseOutputStream(ParcelFileDescriptor.dup(it)) }
                    ?: OutputStream.nullOutputStream(), "root-$id-err")
            // Watch the client: relay its signal frames, and stop the command
            // once the client goes away.
            Thread({
                while (true) {
                    val type: Int
                    val payload: ByteArray
                    try {
                        type = input.readUnsignedByte()
                        payload = ByteArray(input.readInt()).also { input.readFully(it) }
                    } catch (_: IOException) { break }
                    // Frames other than signal frames are read in full and then dropped, so the
                    // stream stays aligned to frame boundaries.
                    if (type != T_SIGNAL) continue
                    // Anything non-numeric is ignored.
                    (String(payload, Charsets.UTF_8).trim().toIntOrNull())
                        ?.let { signal(pid, it) }
                }
                if (p.isAlive) {
                    Log.i(TAG, "root $id: its caller is gone; stopping it")
                    signal(pid, OsConstants.SIGHUP)
                    // signal() reaches only the descendants; the top process
                    // itself gets SIGQUIT directly.
                    android.os.Process.sendSignal(pid, OsConstants.SIGQUIT)
                }
            }, "root-$id-watch").apply { isDaemon = true; start() }

            val exit = p.waitFor()
            // Give the output pumps a moment to drain.
            pumps.filter { it.name.endsWith("-out") || it.name.endsWith("-err") }
                .forEach { it.join(2000) }
            OrphanReaper.release(pid)
            Log.i(TAG, "root $id exited $exit")
            // Best effort: the caller may be gone.
            runCatching {
                synchronized(out) { frame(out, T_EXIT, exit.toString().toByteArray()) }
            }
        } finally {
            // Close our dups of the inherited descriptors.
            stdio.forEach { runCatching { it.dup?.close() } }
        }
    }

    /**
     * Send [signal] to every descendant of [top], found by walking the parent
     * pids in `/proc`.
     */
    private fun signal(top: Int, signal: Int) {
        val parent = HashMap<Int, Int>()
        File("/proc").listFiles()?.forEach { entry ->
            val pid = entry.name.toIntOrNull() ?: return@forEach
            val stat = try { File(entry, "stat").readText() } catch (_: IOException) { return@forEach }
            // Everything after the comm is fixed-shape, and comm itself may
            // hold any character — that is why it is delimited out first.
            parent[pid] = stat.substringAfterLast(')').trim().split(' ').getOrNull(1)?.toIntOrNull()
                ?: return@forEach
        }
        val family = HashSet<Int>()
        // This repeats until a pass adds nothing, because a child can appear in the /proc listing
        // before its parent joins the family. Each pass adds at least one pid, so the loop ends
        // within the number of processes.
        do {
            var grew = false
            parent.forEach { (pid, ppid) ->
                if (pid !in family && (ppid == top || ppid in family)) { family += pid; grew = true }
            }
        } while (grew)
        family.forEach { runCatching { android.os.Process.sendSignal(it, signal) } }
    }

    private fun frame(out: DataOutputStream, kind: Char, payload: ByteArray) {
        // Frame layout: 1 type byte, a 4-byte big-endian length, then the payload. For example,
        // exit 0 is sent as 'X', 0,0,0,1, '0'.
        out.writeByte(kind.code); out.writeInt(payload.size); out.write(payload); out.flush()
    }
}
