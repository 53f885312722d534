/*
 * Encodes and decodes frames made of a 2-byte big-endian command, a 4-byte big-endian body length
 * and the body. read pulls one frame from a stream within a 3 s deadline, and sample turns valid
 * report frames into IMU samples. request builds control frames tagged with a transaction number,
 * and response matches a reply by command and transaction and strips the 4-byte id. acknowledged
 * and numeric then interpret the remaining payload.
 */
package com.taldevik.launcher.glasses

import java.io.EOFException
import java.io.IOException
import java.io.InputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.abs

object XrealProtocol {
    const val HOST = "169.254.2.1"
    const val CONTROL_PORT = 52999
    const val REPORT_PORT = 52998
    /**
     * Caps the body size taken from a header, which bounds the allocation in read.
     */
    const val MAX_BODY = 65_536

    const val SET_BRIGHTNESS = 0x271C
    const val SET_DISPLAY = 0x275F
    const val GET_DISPLAY = 0x275E
    const val REPORT = 0x2836
    const val SET_DIMMER = 0x2727
    const val SET_INPUT = 0x2822

    data class Frame(val command: Int, val body: ByteArray)
    data class Sample(val timeNs: Long, val gyro: Vec3, val accel: Vec3)

    fun read(input: InputStream): Frame {
        /**
         * One deadline covers header and body together, and it is checked only between reads, so a
         * single blocking read can run past it.
         */
        val deadline = System.nanoTime() + 3_000_000_000L
        val header = ByteArray(6).also { readFully(input, it, deadline) }
        val size = ByteBuffer.wrap(header, 2, 4).int
        /**
         * A length with its top bit set reads as negative and is rejected here too.
         */
        if (size !in 0..MAX_BODY) throw IOException("Invalid XREAL frame length: $size")
        return Frame(
            ((header[0].toInt() and 0xff) shl 8) or (header[1].toInt() and 0xff),
            ByteArray(size).also { readFully(input, it, deadline) },
        )
    }

    private fun readFully(input: InputStream, bytes: ByteArray, deadline: Long) {
        var offset = 0
        while (offset < bytes.size) {
            if (System.nanoTime() > deadline) throw IOException("XREAL frame timed out")
            val read = input.read(bytes, offset, bytes.size - offset)
            if (read < 0) throw EOFException("XREAL stream closed mid-frame")
            if (read == 0) throw IOException("XREAL stream made no progress")
            offset += read
        }
    }

    fun sample(frame: Frame): Sample? {
        // Only 128-byte report bodies qualify; fields are little-endian at fixed offsets:
        // timestamp at 8, gyro floats at 28 to 39, accel at 40 to 51.
        if (frame.command != REPORT || frame.body.size != 128) return null
        val buffer = ByteBuffer.wrap(frame.body).order(ByteOrder.LITTLE_ENDIAN)
        if (buffer.getInt(24) != 0x0b) return null
        val time = buffer.getLong(8)
        val gyro = Vec3(buffer.getFloat(28), buffer.getFloat(32), buffer.getFloat(36))
        val accel = Vec3(buffer.getFloat(40), buffer.getFloat(44), buffer.getFloat(48))
        // Rejects non-positive timestamps and any component that is not finite or exceeds 100 for
        // gyro or 200 for accel in magnitude.
        if (time <= 0 || !valid(gyro, 100f) || !valid(accel, 200f)) return null
        return Sample(time, gyro, accel)
    }

    private fun valid(vec: Vec3, limit: Float) =
        listOf(vec.x, vec.y, vec.z).all { it.isFinite() && abs(it) <= limit }

    /**
     * value is limited to 0..127 so it fits one signed byte, and the length field counts the 4
     * transaction bytes plus the body; for example request(c, 1, 5) gives 14 bytes with length 8
     * and transaction word 0x80000001.
     */
    fun request(command: Int, transaction: Int, value: Int? = null): ByteArray {
        require(transaction > 0)
        require(value == null || value in 0..127)
        val body = if (value == null) byteArrayOf(0x18, 0x00)
        else byteArrayOf(0x1a, 0x02, 0x08, value.toByte())
        return ByteBuffer.allocate(10 + body.size)
            .putShort(command.toShort()).putInt(4 + body.size)
            .putInt(0x80000000.toInt() or transaction)
            .put(body).array()
    }

    /**
     * Compares the body's first big-endian int to transaction exactly, and returns null for a
     * different command or a body shorter than 4 bytes.
     */
    fun response(frame: Frame, command: Int, transaction: Int): ByteArray? =
        if (frame.command != command || frame.body.size < 4 ||
            ByteBuffer.wrap(frame.body).int != transaction
        ) null else frame.body.copyOfRange(4, frame.body.size)

    fun acknowledged(payload: ByteArray) =
        payload.contentEquals(byteArrayOf(0x22, 0x00))

    /**
     * Accepts exactly four bytes with a fixed three-byte prefix and returns the last byte, which
     * must be 0..127.
     */
    fun numeric(payload: ByteArray): Int? {
        if (payload.size != 4 || payload[0].toInt() != 0x22 || payload[1].toInt() != 0x02 ||
            payload[2].toInt() != 0x10 || payload[3] !in 0..127) return null
        return payload[3].toInt()
    }
}
