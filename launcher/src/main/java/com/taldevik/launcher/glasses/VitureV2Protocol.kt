/*
 * Encodes and decodes VITURE Beast V2 packets: an 8-byte little-endian header (preamble, message
 * id, payload length, checksum) followed by at most 56 payload bytes. packet builds outgoing
 * frames and imuControl wraps it for the IMU stream command. parse validates an incoming buffer
 * into a Frame, which reply, pose and raw then interpret by message id. The object holds no state,
 * so every call depends only on its arguments.
 */
package com.taldevik.launcher.glasses

import kotlin.math.sqrt

/** VITURE Beast V2 wire format: LE u16 preamble, msgId, payload length, byte-sum checksum, payload. */
internal object VitureV2Protocol {

    const val HEADER_SIZE = 8
    const val PACKET_SIZE = 64
    const val RESPONSE_OFFSET = 0x2000

    enum class Rate(val wireValue: Int, val hz: Int) {
        HZ_60(0x00, 60),
        HZ_90(0x01, 90),
        HZ_120(0x02, 120),
        HZ_240(0x03, 240),
        HZ_500(0x04, 500),
        HZ_1000(0x05, 1_000),
    }

    const val STREAM_OFF = 0
    const val STREAM_POSE = 1
    const val STREAM_RAW = 2

    const val MSG_GET_VOLUME = 0x3201

    const val MSG_GET_BRIGHTNESS = 0x3122
    const val MSG_GET_VERSION = 0x3003
    const val MSG_GET_SERIAL = 0x3002
    const val MSG_GET_DISPLAY = 0x3141
    const val MSG_GET_DUTY_CYCLE = 0x3125
    const val MSG_GET_WEAR = 0x3321
    const val EVENT_POSE = 0x7308
    const val EVENT_RAW = 0x7309

    private const val PREAMBLE = 0x0010
    const val MSG_IMU_CONTROL = 0x0301
    private const val MAX_PAYLOAD_SIZE = PACKET_SIZE - HEADER_SIZE

    /**
     * Example: packet(MSG_GET_VOLUME) yields 10 00 01 32 00 00 00 00, since an empty payload has
     * length and checksum zero.
     */
    fun packet(msgId: Int, payload: ByteArray = byteArrayOf()): ByteArray {
        require(msgId in 0..0xFFFF)
        require(payload.size <= MAX_PAYLOAD_SIZE)
        return ByteArray(HEADER_SIZE + payload.size).also {
            it.putU16(0, PREAMBLE)
            it.putU16(2, msgId)
            it.putU16(4, payload.size)
            it.putU16(6, checksum(payload, 0, payload.size))
            payload.copyInto(it, HEADER_SIZE)
        }
    }

    fun imuControl(streams: Int, rate: Rate = Rate.HZ_120): ByteArray {
        require(streams == STREAM_OFF || streams == STREAM_POSE || streams == STREAM_RAW)
        // Pose streaming is limited to rates up to 240 Hz; raw streaming accepts every Rate.
        require(streams != STREAM_POSE || rate.hz <= 240)
        // Turning streams off always sends rate byte 0; e.g. STREAM_RAW at HZ_500 sends payload
        // [2, 4].
        val wireRate = if (streams == STREAM_OFF) 0 else rate.wireValue
        return packet(MSG_IMU_CONTROL, byteArrayOf(streams.toByte(), wireRate.toByte()))
    }

    /**
     * size lets a reused, partly filled buffer be parsed; bytes after header plus payload are
     * ignored, and the payload is copied so the Frame does not share the buffer.
     */
    fun parse(buffer: ByteArray, size: Int = buffer.size): Frame? {
        if (size < HEADER_SIZE || size > PACKET_SIZE || size > buffer.size) return null
        if (buffer.u16(0) != PREAMBLE) return null
        val payloadSize = buffer.u16(4)
        if (payloadSize > MAX_PAYLOAD_SIZE || HEADER_SIZE + payloadSize > size) return null
        if (checksum(buffer, HEADER_SIZE, payloadSize) != buffer.u16(6)) return null
        return Frame(buffer.u16(2), buffer.copyOfRange(HEADER_SIZE, HEADER_SIZE + payloadSize))
    }

    fun reply(frame: Frame, requestMsgId: Int): Reply? {
        if (requestMsgId !in 0..0xFFFF) return null
        // Replies carry the request id plus 0x2000, masked to 16 bits; e.g. MSG_GET_VOLUME 0x3201
        // expects 0x5201. The first payload byte is the status, the rest the body.
        if (frame.msgId != (requestMsgId + RESPONSE_OFFSET) and 0xFFFF) return null
        if (frame.payload.isEmpty()) return null
        return Reply(frame.payload[0].u8(), frame.payload.copyOfRange(1, frame.payload.size))
    }

    /** Returns a validated, normalized quaternion plus its device counter. */
    fun pose(frame: Frame): Pose? {
        if (frame.msgId != EVENT_POSE || frame.payload.size != 24) return null
        val payload = frame.payload
        val x = payload.readFloat(8); val y = payload.readFloat(12)
        val z = payload.readFloat(16); val w = payload.readFloat(20)
        if (x.isInfinite() || x.isNaN() || y.isInfinite() || y.isNaN() ||
            z.isInfinite() || z.isNaN() || w.isInfinite() || w.isNaN()
        ) return null
        val norm = sqrt(x.toDouble() * x + y.toDouble() * y + z.toDouble() * z + w.toDouble() * w)
        // A norm outside 0.9..1.1 rejects the frame; accepted values are divided by the norm. The
        // wire order x, y, z, w at offsets 8..20 is returned as y, z, w, x, so wire (0, 0, 0, 1)
        // becomes [0, 0, 1, 0].
        if (norm !in 0.9..1.1) return null
        return Pose(payload.u32(4), floatArrayOf(y / norm.toFloat(), z / norm.toFloat(), w / norm.toFloat(), x / norm.toFloat()), payload.u32(0))
    }

    /** Raw sample: u32 counter at offset 4, three gyro axes from offset 10, three accel axes from offset 22; the whole payload is kept. */
    fun raw(frame: Frame): RawSample? {
        if (frame.msgId != EVENT_RAW || frame.payload.size != 56) return null
        val payload = frame.payload
        val gyro = floatArrayOf(payload.readFloat(10), payload.readFloat(14), payload.readFloat(18))
        val accel = floatArrayOf(payload.readFloat(22), payload.readFloat(26), payload.readFloat(30))
        if (gyro.any { it.isInfinite() || it.isNaN() } || accel.any { it.isInfinite() || it.isNaN() }) return null
        // payload.copyOf keeps the sample independent of the Frame's array.
        return RawSample(payload.u32(4), gyro, accel, payload.copyOf())
    }

    class Frame(val msgId: Int, val payload: ByteArray)
    class Reply(val status: Int, val body: ByteArray) { val success: Boolean get() = status == 0 }
    class Pose(val deviceTick: Long, val quaternion: FloatArray, val unknown: Long)
    class RawSample(val deviceTick: Long, val gyroRadPerSec: FloatArray, val accelG: FloatArray, val payload: ByteArray)

    /**
     * Sums unsigned bytes and keeps the low 16 bits; payload [2, 4] gives 6.
     */
    private fun checksum(buffer: ByteArray, offset: Int, size: Int): Int {
        var sum = 0
        for (i in offset until offset + size) sum += buffer[i].u8()
        return sum and 0xFFFF
    }

    private fun ByteArray.u16(offset: Int): Int = this[offset].u8() or (this[offset + 1].u8() shl 8)

    /**
     * Returns Long so counters at or above 2^31 stay positive.
     */
    private fun ByteArray.u32(offset: Int): Long {
        return u16(offset).toLong() or (u16(offset + 2).toLong() shl 16)
    }

    private fun ByteArray.readFloat(offset: Int): Float = Float.fromBits(u32(offset).toInt())
    /**
     * Writes the low byte first; bits above 16 are dropped.
     */
    private fun ByteArray.putU16(offset: Int, value: Int) {
        this[offset] = value.toByte()
        this[offset + 1] = (value ushr 8).toByte()
    }

    private fun Byte.u8(): Int = toInt() and 0xFF
}
