/*
 * Sends XREAL control commands over the channels' control streams and waits for the matching
 * reply. Each exchange tags its request with a fresh transaction number and reads responses until
 * one matches both command and transaction. display, set and changeDisplay build on it, and
 * changeDisplay polls the display mode until a switch settles.
 */
package com.taldevik.launcher.glasses

import java.io.IOException

internal class XrealControl(
    private val channels: XrealChannels,
    private val settleDelayMs: Long = 150L,
) {
    private var transaction = 0

    private fun exchange(command: Int, value: Int? = null): ByteArray {
        // Wraps from Int.MAX_VALUE to 1, so the number is never 0 or negative.
        transaction = if (transaction == Int.MAX_VALUE) 1 else transaction + 1
        channels.controlOutput.write(XrealProtocol.request(command, transaction, value))
        channels.controlOutput.flush()
        val deadline = System.nanoTime() + 3_000_000_000L
        // Non-matching responses are skipped; the deadline is only checked between reads, so a
        // blocking read can outlast it.
        repeat(32) {
            if (System.nanoTime() > deadline) throw IOException("XREAL control timed out")
            XrealProtocol.response(XrealProtocol.read(channels.controlInput), command, transaction)
                ?.let { return it }
        }
        throw IOException("XREAL control response was not received")
    }

    fun display(): Int {
        val response = exchange(XrealProtocol.GET_DISPLAY)
        return XrealProtocol.numeric(response)
            ?.takeIf { it in 2..5 || it == XrealModel.NATIVE_60HZ }
            ?: throw IOException(
                "Unsupported XREAL display response: ${
                    response.take(32).joinToString("") { "%02x".format(it) }
                }",
            )
    }

    fun changeDisplay(mode: Int): Int {
        // Mode 5 selects input 1, every other mode input 0. For mode 3, any reported value other
        // than 5 ends the wait; if that value is 2, the display mode is then set directly and
        // awaited as 3.
        val outputCommand = if (mode == 5) 1 else 0
        set(XrealProtocol.SET_INPUT, outputCommand)
        awaitDisplay { (it == 5) == (outputCommand != 0) }
            .takeIf { it == mode }
            ?.let { return it }

        // Fall back to setting the display mode directly.
        set(XrealProtocol.SET_DISPLAY, mode)
        return awaitDisplay { it == mode }
    }

    private fun awaitDisplay(matches: (Int) -> Boolean): Int {
        val deadline = System.nanoTime() + 8_000_000_000L
        repeat(40) {
            val response = exchange(XrealProtocol.GET_DISPLAY)
            val value = XrealProtocol.numeric(response)
            if (value != null && matches(value)) return value
            // A non-numeric response is tolerated only if acknowledged, and is then polled again
            // after settleDelayMs.
            if (value == null && !XrealProtocol.acknowledged(response)) throw IOException(
                "Invalid XREAL display transition response"
            )
            if (System.nanoTime() > deadline) throw IOException("XREAL display transition timed out")
            Thread.sleep(settleDelayMs)
        }
        throw IOException("XREAL display transition did not complete")
    }

    fun set(command: Int, value: Int) {
        val response = exchange(command, value)
        if (!XrealProtocol.acknowledged(response)) throw IOException(
            "XREAL command %04x was not acknowledged: %s".format(
                command,
                response.take(32).joinToString("") { "%02x".format(it) },
            ),
        )
    }
}
