/*
 * Reaches the in-guest agent through a filesystem Unix socket under the session root. hello()
 * first checks that the socket file exists, then makes a quiet call limited to two seconds and
 * keeps the answer only when "ok" is true. call() connects, writes one line, reads one line and
 * parses it. Every failure leaves call() as an IOException, which hello() turns into null.
 */
package com.taldevik.launcher.agent

import android.content.Context
import android.net.LocalSocket
import android.net.LocalSocketAddress
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Client of the agent that runs inside the Linux guest during a session. The agent listens on a
 * Unix socket in the session folder; each call sends one JSON request line and reads one JSON
 * answer line on a fresh connection.
 */
object AgentGuest {
    private const val TAG = "AgentGuest"
    private const val SOCKET = "agent.sock"
    private const val HELLO_TIMEOUT_MS = 2_000L

    private fun socket(context: Context) = File(LinuxRuntime.sessionRoot(context), SOCKET)

    /** The agent's greeting when one is up and answers, else null. */
    fun hello(context: Context): JSONObject? {
        if (!socket(context).exists()) return null
        return runCatching { call(context, JSONObject().put("kind", "hello"), HELLO_TIMEOUT_MS, quiet = true) }
            .getOrNull()?.takeIf { it.optBoolean("ok") }
    }

    /**
     * Sends [request] and waits at most [timeoutMs] for the answer. Throws when the agent cannot
     * be reached, times out or answers with something other than a JSON object; with [quiet] such
     * failures are not logged.
     */
    fun call(context: Context, request: JSONObject, timeoutMs: Long, quiet: Boolean = false): JSONObject {
        val path = socket(context)
        try {
            LocalSocket().use { socket ->
                socket.connect(LocalSocketAddress(path.path, LocalSocketAddress.Namespace.FILESYSTEM))
                // soTimeout applies to reads, and 0 would mean waiting forever, so values below 1
                // become 1 ms. Values above Int.MAX_VALUE are capped; 2000 stays 2000.
                socket.soTimeout = timeoutMs.coerceIn(1L, Int.MAX_VALUE.toLong()).toInt()
                socket.outputStream.write((request.toString() + "\n").toByteArray(Charsets.UTF_8))
                socket.outputStream.flush()
                // Only the first line is read, so the agent's whole answer must fit on one line.
                val line = socket.inputStream.bufferedReader(Charsets.UTF_8).readLine()
                    ?: throw IOException("the agent closed the connection")
                return JSONObject(line)
            }
        } catch (e: Exception) {
            if (!quiet) Log.w(TAG, "${request.optString("kind")}: ${e.message ?: e.javaClass.simpleName}")
            // Other exceptions, such as a parse error on a malformed answer, are wrapped so that
            // callers only need to catch IOException.
            throw e as? IOException ?: IOException(e.message, e)
        }
    }
}
