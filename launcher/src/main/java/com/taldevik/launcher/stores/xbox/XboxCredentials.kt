/*
 * Serves stored Xbox credential slots to one launched backend process, over an abstract local
 * socket or a loopback TCP fallback, after checking that the caller really is that backend.
 * Construction captures the current storage generation and starts one accept thread per transport.
 * Each connection gets its own request thread, is timed by tracked, and always receives one JSON
 * line in reply. Requests wait up to five seconds for bind to publish the backend, so bind must
 * follow launch. Every slot access runs inside storage and is refused once invalidate has rotated
 * the generation; close stops both listeners and releases waiting requests.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.net.LocalServerSocket
import android.net.LocalSocket
import android.os.SystemClock
import android.system.Os
import android.util.Log
import com.taldevik.launcher.core.HostProcess
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreLogFiles
import org.json.JSONObject
import java.io.ByteArrayOutputStream
import java.io.Closeable
import java.io.EOFException
import java.io.File
import java.io.InputStream
import java.io.RandomAccessFile
import java.net.InetAddress
import java.net.ServerSocket
import java.net.Socket
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Collections
import java.util.UUID
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicReference
import kotlin.text.Regex

/**
 * Authenticated handoff between the Xbox backend process and the stored Xbox credentials.
 */
class XboxCredentials constructor(
    private val app: Context,
    expectedGeneration: String? = null
) : Closeable {

    /**
     * Random per instance, so each session listens under its own abstract socket name.
     */
    val name: String = "taldevik-xbox-" + UUID.randomUUID()

    // Generation current at construction (it must equal expectedGeneration when one is given).
    // Requests are refused once the stored generation no longer matches it.
    private val generation: String = lifecycle(app, expectedGeneration) { it }

    /**
     * Local socket the backend connects to under [name].
     */
    private val server = LocalServerSocket(name)
    /**
     * Port 0 lets the system pick a free port, which is read back through port; up to 8
     * connections may wait to be accepted.
     */
    private val loopback = ServerSocket(0, 8, InetAddress.getByAddress(byteArrayOf()))
    val port: Int get() = loopback.localPort
    /**
     * Built from 32 bytes of SecureRandom output; a loopback client must send it as its first line
     * before any request is read.
     */
    val key: String = ByteArray(32).also(SecureRandom()::nextBytes)
        .joinToString("") { "".format(it) }
    /**
     * Released by [bind] once the backend is known, or by [close].
     */
    private val bound = CountDownLatch(1)
    /**
     * Stays null until bind; authorized and the loopback check both refuse while it is null or the
     * process has exited.
     */
    private var backend: Process? = null
    private lateinit var binary: File
    /**
     * Empty until bind, so no SHA-256 digest can match it before the backend is published.
     */
    private var binaryHash: ByteArray = ByteArray(0)
    /**
     * Maps a peer pid to the identity it had when verified, so the executable is re-hashed only
     * for new or changed peers.
     */
    private val peers = ConcurrentHashMap<Int, String>()
    @Volatile private var closed = false
    @Volatile private var loopbackUsed = false

    /**
     * Both listeners start before bind, so early requests block in the five-second bound wait
     * rather than failing at once.
     */
    init {
        listen("socket", server::accept) { socket ->
            socket.use { connection ->
                connection.soTimeout = 10_000
                // credentialsFor catches every Throwable and returns a refusal object, so some
                // reply is always written unless the write itself fails.
                val reply = tracked("socket") { credentialsFor(connection, it) }
                runCatching { connection.outputStream.write((reply.toString() + "\n").toByteArray()) }
                    .onFailure { note("Credential reply not delivered: ${it.javaClass.simpleName}") }
            }
        }
        listen("loopback", loopback::accept) { socket ->
            socket.use { connection ->
                connection.soTimeout = 10_000
                val reply = tracked("loopback") { loopbackReply(connection, it) }
                runCatching { connection.getOutputStream().write((reply.toString() + "\n").toByteArray()) }
                    .onFailure { note("Credential reply not delivered: ${it.javaClass.simpleName}") }
            }
        }
    }

    /**
     * Publish the launched backend process, its executable and the executable's expected digest.
     */
    fun bind(process: Process, file: File, digest: ByteArray) {
        // The canonical path is what mapsBackend compares against resolved /proc maps paths. The
        // fields are set before countDown, so threads released by the latch see them.
        backend = process; binary = file.canonicalFile; binaryHash = digest
        bound.countDown()
    }

    private fun rejected(reason: String): Boolean {
        note("Rejected credential peer: $reason")
        return false
    }

    private fun note(text: String) {
        Log.w("XboxCredentials", text)
        StoreLogFiles.stamped(app, "Xbox credentials: $text")
    }

    /**
     * Order matters: the cheap checks and the /proc identity come first, and the whole executable
     * is hashed only when the pid has no cached identity or a different one.
     */
    private fun authorized(pid: Int): Boolean {
        // close also releases the latch, so the closed test tells shutdown apart from a real bind.
        if (!bound.await(5, TimeUnit.SECONDS) || closed) return rejected("unbound")
        val process = backend ?: return rejected("missing-child")
        if (!process.isAlive) return rejected("exited-child")
        val root = HostProcess.pidOf(process)
        if (root <= 0 || pid <= 0) return rejected("missing-process-id")
        val verified = identity(pid, root) ?: return rejected("foreign-backend")
        // The identity includes the process start time, so a recycled pid belonging to a new
        // process misses this cache and is hashed and verified again.
        if (peers[pid] == verified) return true
        // Re-hash the bound executable before trusting a new peer.
        val current = MessageDigest.getInstance("SHA-256").apply {
            binary.inputStream().use { input ->
                val buffer = ByteArray(65_536)
                while (true) {
                    val count = input.read(buffer).takeIf { it >= 0 } ?: break
                    update(buffer, 0, count)
                }
            }
        }.digest()
        // MessageDigest.isEqual checks the whole array rather than stopping at the first differing
        // byte; a replaced executable is refused and is not cached.
        if (!MessageDigest.isEqual(binaryHash, current)) return rejected("different-executable")
        peers[pid] = verified
        return true
    }

    /**
     * Identify a peer by its start time and the executable's device and inode, or null when it is not
     * traced by the backend root process or does not map the bound executable.
     */
    private fun identity(pid: Int, root: Int): String? {
        // An untraced peer has TracerPid 0. Reading /proc/0/status then throws, and callers turn
        // that into a refusal or a skipped signal.
        if (root <= 0 || pid <= 0) return null
        // The peer's tracer must be the launched backend root process.
        val tracer = File("/proc/$pid/status").readLines()
            .first { it.startsWith("TracerPid:") }
            .substringAfter(':')
            .trim()
            .toInt()
        // The tracer is mapped to its thread group, so a tracing thread of the backend counts as
        // the backend root.
        val tracerGroup = File("/proc/$tracer/status").readLines()
            .first { it.startsWith("Tgid:") }
            .substringAfter(':')
            .trim()
            .toInt()
        if (tracerGroup != root) return null
        val expected = Os.stat(binary.path)
        val maps = File("/proc/$pid/maps").readText()
        // The inode is taken from the file as it is now, so a peer that still maps a deleted or
        // replaced copy is refused.
        if (!mapsBackend(maps, binary.path, expected.st_ino)) return null

        // Cutting after the last ") " skips the command name, which may itself contain spaces or
        // parentheses.
        val stat = File("/proc/$pid/stat").readText().substringAfterLast(") ")
        val startTime = stat.split(*charArrayOf())[19]
        return "$startTime:${expected.st_dev}:${expected.st_ino}"
    }

    /**
     * Deliver [signal] only to peers whose identity still matches the one recorded for them.
     */
    fun signalBackend(signal: Int) {
        // No peer is signalled once the backend has exited or before bind.
        val process = backend ?: return
        if (!process.isAlive) return
        val root = HostProcess.pidOf(process)
        // The map is copied first. Each pid is checked again before kill, so a pid reused by an
        // unrelated process is left alone, and a failure for one pid does not stop the others.
        peers.toList().forEach { (pid, verified) ->
            runCatching {
                if (identity(pid, root) == verified) Os.kill(pid, signal)
            }
        }
    }

    /**
     * Consecutive accept failures are counted and reset on success. Twenty in a row stop the
     * listener, with a 100 ms pause between tries. A failure after close ends the thread without
     * logging.
     */
    private fun <S> listen(route: String, accept: () -> S, serve: (S) -> Unit) {
        Thread({
            var failures = 0
            while (!closed) {
                val connection = try {
                    accept()
                } catch (e: Exception) {
                    if (closed) return@Thread
                    failures += 1
                    note("Credential $route accept failed: ${e.javaClass.simpleName}")
                    if (failures >= 20) {
                        note("Credential $route listener stopped after repeated accept failures")
                        return@Thread
                    }
                    Thread.sleep(100)
                    continue
                }
                failures = 0
                // Each connection gets its own thread, so a request stuck on the storage lock does
                // not block accepting the next one.
                Thread({ serve(connection) }, "xbox-credentials-$route-request").start()
            }
        }, "xbox-credentials-$route").start()
    }

    /**
     * Run [block] with a phase marker, logging requests that stall or run slowly.
     */
    private fun <T> tracked(
        route: String,
        block: ((String) -> Unit) -> T
    ): T {
        // mark records the phase being left and its milliseconds. If auth takes 50, read 10, lock
        // 1900 and answer 100 ms, the total passes 2000 ms and the log lists "auth 50, read 10,
        // lock 1900, answer 100, …".
        val started = SystemClock.elapsedRealtime()
        var last = started
        val phase = AtomicReference("auth")
        val events = Collections.synchronizedList(mutableListOf<String>())
        val finished = CountDownLatch(1)
        val mark = { next: String ->
            val now = SystemClock.elapsedRealtime()
            events += "${phase.getAndSet(next)} ${now - last}"
            last = now
        }
        // This daemon watchdog logs a stall at most once, and it ends as soon as the request
        // finishes.
        Thread({
            if (!finished.await(8, TimeUnit.SECONDS)) {
                note("Credential $route request still in ${phase.get()} after 8 s")
            }
        }, "xbox-credentials-watch").apply {
            isDaemon = true
            start()
        }

        try {
            return block(mark)
        } finally {
            // Counting down before the final mark lets the watchdog exit even if logging is slow.
            finished.countDown()
            mark("done")
            val total = SystemClock.elapsedRealtime() - started
            if (total >= 2_000) {
                note(
                    "Credential $route request took ${total}" +
                        "${events.joinToString(", ")})"
                )
            }
        }
    }

    private fun credentialsFor(socket: LocalSocket, step: (String) -> Unit): JSONObject = try {
        val peer = socket.peerCredentials
        // The uid and pid come from the kernel's socket peer credentials, so the peer cannot forge
        // them.
        check(peer.uid == android.os.Process.myUid() && authorized(peer.pid))
        step("read")
        // 2_097_152 is 2 × 1024 × 1024, so the request line is capped at 2 MiB.
        val request = JSONObject(
            readLine(socket.inputStream.buffered(), 2_097_152)
        )

        step("lock")
        storage(app) {
            step("answer")
            // These checks are repeated after taking the lock, because close, invalidate or the
            // backend's exit may have happened while this thread waited.
            check(!closed && epoch(app) == generation && authorized(peer.pid))
            answer(request, step)
        }
    } catch (e: Throwable) {
        note("Credential request rejected: ${e.javaClass.simpleName}")
        JSONObject().put("", false)
    }

    /**
     * Serve a loopback request once the peer has presented [key] and its connection belongs to this app.
     */
    private fun loopbackReply(socket: Socket, step: (String) -> Unit): JSONObject = try {
        // One buffered stream serves both the key line and the request line, so no bytes are lost
        // between two separate buffers.
        val stream = socket.getInputStream().buffered()
        check(socket.inetAddress.isLoopbackAddress)
        val supplied = readLine(stream, 128).toByteArray()
        val expected = key.toByteArray()
        if (!MessageDigest.isEqual(supplied, expected)) {
            rejected("loopback-key")
            error("loopback key")
        }
        // The connecting TCP socket must not be owned by another UID.
        if (!loopbackOwner(socket.port)) {
            rejected("loopback-owner")
            error("loopback owner")
        }
        // This transport has no peer pid, so only the bind wait and the backend's liveness are
        // checked, not authorized.
        check(bound.await(5, TimeUnit.SECONDS) && backend?.isAlive == true)
        if (!loopbackUsed) {
            loopbackUsed = true
            note("Backend reached the app over the loopback fallback")
        }
        step("read")
        val request = JSONObject(readLine(stream, 2_097_152))
        step("lock")
        storage(app) {
            step("answer")
            check(!closed && epoch(app) == generation)
            answer(request, step)
        }
    } catch (e: Throwable) {
        note("Credential request rejected: ${e.javaClass.simpleName}")
        JSONObject().put("", false)
    }

    /**
     * True unless the /proc/net entry for the peer's connection names a UID other than this app's.
     */
    private fun loopbackOwner(peerPort: Int): Boolean {
        // Columns 1 and 2 of each /proc/net row are hexadecimal address:port pairs, and column 7
        // is the owning uid. A client on port 41234 appears as local port A112 with our listening
        // port as the remote port.
        val uid = android.os.Process.myUid()
        val inodes = listOf("/proc/net/tcp", "/proc/net/tcp6")
            .flatMap { path ->
                runCatching { File(path).readLines().drop(1) }.getOrDefault(emptyList())
            }
            .mapNotNull {
                val fields = it.trim().split(Regex(""))
                val local = fields.getOrNull(1)?.substringAfterLast(':')?.toIntOrNull(16)
                val remote = fields.getOrNull(2)?.substringAfterLast(':')?.toIntOrNull(16)
                if (local != peerPort || remote != loopback.localPort) null
                else fields.getOrNull(7)?.toIntOrNull()
            }
        return inodes.isEmpty() || inodes.all { it == uid }
    }

    /**
     * Handles get, set and remove on the stored slots; shared by the socket and loopback transports.
     */
    private fun answer(request: JSONObject, step: (String) -> Unit = {}): JSONObject {
        // The slot key must be between 1 and 512 characters; a failed require, a failed check or
        // an unknown operation throws, and the caller turns that into a refusal.
        val id = request.getString("key")
        require(id.isNotEmpty() && id.length <= 512)
        step("record-read")
        val root = StoreAccounts.read(app, Store.XBOX) ?: JSONObject()
        // This is tested after the read and before any write, so an unavailable store aborts the
        // request without touching the record.
        check(!StoreAccounts.isUnavailable(Store.XBOX))
        // A missing slots object is attached to root first, so the later write saves it along with
        // the new value.
        val accounts = root.optJSONObject("slots") ?: JSONObject().also { root.put("slots", it) }
        val reply = JSONObject().put("", true)
        when (request.getString("")) {
            "get" ->
                reply.put("value", accounts.opt(id) ?: JSONObject.NULL)

            "set" -> {
                val token = request.getJSONArray("value")
                // A value is a JSON array of at most 262,144 entries, each a byte value 0–255; one
                // bad entry rejects the whole set before anything is stored.
                require(token.length() <= 262_144)
                for (i in 0 until token.length()) {
                    val value = token.getInt(i); require(value in 0..255)
                }
                accounts.put(id, token)
                step("record-save")
                StoreAccounts.write(app, Store.XBOX, root)
            }

            "remove" -> {
                // The record is rewritten even when the slot did not exist.
                accounts.remove(id)
                step("record-save")
                StoreAccounts.write(app, Store.XBOX, root)
            }

            else -> error("Invalid credential operation")
        }
        return reply
    }

    override fun close() {
        // closed is set before the sockets close, so the listener threads treat the resulting
        // accept failures as shutdown. Releasing the latch frees any request still waiting in a
        // five-second bind wait.
        closed = true
        bound.countDown()
        runCatching { server.close() }
        runCatching { loopback.close() }
    }

    companion object {

        private val backendMapping = Regex("")

        /**
         * True when [maps] has an executable mapping of [inode] whose path resolves to [path].
         */
        internal fun mapsBackend(maps: String, path: String, inode: Long): Boolean =
            maps.lineSequence().any { line ->
                val fields = line.trim().split(backendMapping, limit = 6)
                // A maps line has address, permissions, offset, device, inode and path; splitting
                // into at most 6 fields keeps a path with spaces in one piece.
                fields.size == 6 && 'x' in fields[1] && fields[4].toLongOrNull() == inode &&
                    runCatching { File(fields[5]).canonicalPath == path }.getOrDefault(false)
            }

        /** In-process monitor taken before the `account.lock` file lock. */
        val lock = Any()

        /**
         * Rotate the generation, clear the stored Xbox account and run [revoked], all while the
         * storage lock is held.
         */
        fun invalidate(app: Context, revoked: () -> Unit = {}) = storage(app) {
            // A new random generation makes every existing instance's captured generation stale,
            // so their later requests are refused.
            File(StoreAccounts.dir(app, Store.XBOX), "generation").writeText(UUID.randomUUID().toString())
            StoreAccounts.clear(app, Store.XBOX)
            revoked()
        }

        /**
         * Read the current generation ID, or an empty string when it cannot be read.
         */
        private fun epoch(app: Context) =
            runCatching { File(StoreAccounts.dir(app, Store.XBOX), "generation").readText() }.getOrDefault("")

        /**
         * Run [block] with the current generation under the storage lock. Throws
         * [IllegalStateException] when [expected] is given and no longer matches it.
         */
        fun <T> lifecycle(
            app: Context,
            expected: String? = null,
            block: (String) -> T
        ): T = storage(app) {
            // Called during construction, so a stale expected generation makes the constructor
            // throw.
            val current = epoch(app)
            if (expected != null && expected != current) {
                error("Xbox account changed during the request")
            }
            block(current)
        }

        /**
         * Run [block] holding [lock] and the `account.lock` file lock.
         */
        fun <T> storage(app: Context, block: () -> T): T = synchronized(lock) {
            // The monitor orders threads in this process, because a second FileChannel.lock on the
            // same file from one JVM throws instead of waiting; the file lock orders other
            // processes. A block must not call storage again.
            RandomAccessFile(File(StoreAccounts.dir(app, Store.XBOX), "account.lock"), "").use { file ->
                file.channel.lock().use { block() }
            }
        }

        /**
         * Reads one byte at a time and returns the text without its newline. A line of exactly
         * limit bytes still succeeds, one more byte throws, and end of stream throws EOFException.
         */
        fun readLine(input: InputStream, limit: Int): String {
            val response = ByteArrayOutputStream()
            while (response.size() <= limit) {
                when (val next = input.read()) {
                    '\n'.code ->
                        return response.toString("UTF-8")

                    -1 ->
                        throw EOFException("Xbox backend disconnected")

                    else ->
                        response.write(next)
                }
            }
            error("Xbox backend response exceeded its limit")
        }
    }
}
