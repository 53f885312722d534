package com.taldevik.launcher.stores.xbox

import android.content.Context
import org.json.JSONObject
import org.webrtc.VideoDecoderFactory
import org.webrtc.VideoSink

/**
 * Stand-in for the WebRTC connection of a cloud stream: the peer connection to the cloud console
 * (libwebrtc's native library, which does not load here, and the console's media). It does the
 * session's part that needs no peer: [connect] sends the account's connect request and waits until
 * the console reports the stream provisioned, then keeps the session alive until [close] ends it.
 * No media comes: nothing reaches [video] and no input is sent.
 */
class XboxCloudStream(
    context: Context,
    private val signalling: XboxCloudSignalling,
    decoders: VideoDecoderFactory,
    private val video: VideoSink,
    private val pad: XboxNativePad,
    private val log: (String) -> Unit,
    onRumble: (Float, Float, Int) -> Unit,
    private val onServerDisconnect: () -> Unit,
) {
    @Volatile private var open = false

    fun connect() {
        val connected = signalling.op("connect")
        check(connected.status in 200..299) { "The cloud session refused to connect (${connected.status})." }
        var tries = 0
        while (true) {
            when (state()) {
                "Provisioned" -> break
                "Failed" -> error("The cloud console could not start this game.")
            }
            check(++tries < 60) { "The cloud console did not provision the stream in time." }
            Thread.sleep(1_000)
        }
        open = true
        log("cloud session provisioned")
        Thread({
            while (open) {
                Thread.sleep(30_000)
                if (open && signalling.op("keepalive").status !in 200..299) {
                    open = false
                    onServerDisconnect()
                }
            }
        }, "xcloud-keepalive").apply { isDaemon = true }.start()
    }

    private fun state(): String = signalling.op("state").takeIf { it.status == 200 }?.let { JSONObject(it.body).optString("state") }.orEmpty()

    /** There is no input channel to send [pad]'s state on. */
    fun inputChanged() = Unit

    fun close() {
        open = false
        signalling.stop()
    }
}
