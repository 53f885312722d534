package com.taldevik.launcher.session

import android.util.Log
import com.taldevik.launcher.core.SessionPart
import java.io.File

/**
 * Starts the native hardware video encoder for Remote Play and serves it on [socket]
 * while the session runs. When the library or encoder is unavailable it only logs.
 */
class VideoEncodeBridge(val socket: File) : SessionPart() {

    override fun start() {
        // The socket's directory has to exist before the encoder can listen on it.
        socket.parentFile?.mkdirs()
        val started = runCatching {
            System.loadLibrary("ddvenc")
            nativeStart(socket.absolutePath)
        }
        started.onFailure { Log.w(TAG, "hardware video encoding unavailable", it) }
        Log.i(
            TAG, if (started.getOrDefault(false)) "Remote Play hardware encoding on at $socket"
                 else "Remote Play hardware encoding off",
        )
    }

    override fun stop() {
        runCatching { nativeStop() }
        // Remove the socket so nothing connects to a listener that is gone.
        socket.delete()
    }

    private external fun nativeStart(path: String): Boolean

    private external fun nativeStop()

    private companion object {
        const val TAG = "VideoEncodeBridge"
    }
}
