/*
 * Builds raw frames byte by byte for three protocol objects and checks what each parser makes of
 * them. XrealProtocol reads a big-endian header and body from a stream, turns report bodies into
 * IMU samples and matches replies to requests by transaction id. VitureProtocol frames carry a CRC
 * over their length-to-payload span, and a bad CRC is flagged rather than dropped.
 * RokidProtocol.Parser keeps state between calls, so separate accel and gyro packets can be
 * paired.
 */
package com.taldevik.launcher.glasses

import java.io.ByteArrayInputStream
import java.io.IOException
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Xreal, VITURE and Rokid frames as each protocol object lays them out. */
@RunWith(RobolectricTestRunner::class)
class GlassesFramesTest {
    /**
     * Absolute puts on this buffer are little-endian, matching the body fields. A plain
     * ByteBuffer.allocate would be big-endian, as the header is.
     */
    private fun le(size: Int) = ByteBuffer.allocate(size).order(ByteOrder.LITTLE_ENDIAN)

    @Test
    fun xrealReportFrameGivesAnImuSample() {
        val body = le(128).putLong(8, 123_456_789L).putInt(24, 0x0b)
            .putFloat(28, 0.1f).putFloat(32, 0.2f).putFloat(36, 0.3f)
            .putFloat(40, 0f).putFloat(44, 0f).putFloat(48, 9.8f).array()
        // Two-byte command, then a four-byte body length, both big-endian. The 128 must match the
        // body so read takes exactly that many bytes.
        val header = ByteBuffer.allocate(6).putShort(0x2836.toShort()).putInt(128).array()
        val frame = XrealProtocol.read(ByteArrayInputStream(header + body))
        assertEquals(XrealProtocol.REPORT, frame.command)
        // The sample carries the time from offset 8, the floats at 28..36 as its first vector and
        // those at 40..48 as its second.
        assertEquals(
            XrealProtocol.Sample(123_456_789L, Vec3(0.1f, 0.2f, 0.3f), Vec3(0f, 0f, 9.8f)),
            XrealProtocol.sample(frame),
        )
        // Changes one field in a copy of the body, so the original frame stays intact for the next
        // case.
        fun edited(edit: ByteBuffer.() -> Unit) =
            frame.copy(body = ByteBuffer.wrap(body.copyOf()).order(ByteOrder.LITTLE_ENDIAN).apply(edit).array())
        // Another report type, a gyro past 100 rad/s, or a short body are not samples.
        assertNull(XrealProtocol.sample(edited { putInt(24, 0x0c) }))
        assertNull(XrealProtocol.sample(edited { putFloat(28, 101f) }))
        // One byte under the 128-byte body that read accepted is already too short.
        assertNull(XrealProtocol.sample(frame.copy(body = body.copyOf(127))))
        // A frame cut off mid-body fails instead of hanging.
        val cut = runCatching { XrealProtocol.read(ByteArrayInputStream(header + body.copyOf(10))) }
        // The header promises 128 bytes but only 10 follow, so read hits end of stream and throws.
        assertTrue(cut.exceptionOrNull() is IOException)
    }

    @Test
    fun xrealRequestsAndTheirResponses() {
        // Framed the way read expects: 0x27 0x1C as the command, then 8 as a four-byte big-endian
        // length. The body opens with 0x80000001, the second argument 1 with its top bit set.
        assertArrayEquals(
            byteArrayOf(0x27, 0x1C, 0, 0, 0, 8, 0x80.toByte(), 0, 0, 1, 0x1A, 2, 8, 5),
            XrealProtocol.request(XrealProtocol.SET_BRIGHTNESS, 1, 5),
        )
        val reply = XrealProtocol.Frame(0x275E, byteArrayOf(0x80.toByte(), 0, 0, 2, 0x22, 2, 0x10, 3))
        // response returns the payload only when the command and the transaction id in the body,
        // here 0x80000002, both match.
        val payload = XrealProtocol.response(reply, 0x275E, 0x80000002.toInt())!!
        assertEquals(3, XrealProtocol.numeric(payload))
        // Another transaction's reply is not this one's.
        assertNull(XrealProtocol.response(reply, 0x275E, 0x80000001.toInt()))
    }

    @Test
    fun vitureImuFrameParsesWithItsCrc() {
        // CRC-16/XMODEM check value.
        assertEquals(0x31C3, VitureProtocol.crc16("123456789".toByteArray(), 0, 9))
        // An IMU frame: FF FC, CRC, length = payload + 12, msgId at 14, payload at 18 holding Euler
        // angles then a big-endian quaternion (w, x, y, z) at 20..35.
        val payload = ByteBuffer.allocate(36).putFloat(0f).putFloat(0f).putFloat(0f).putFloat(0f)
            .putFloat(20, 0.8f).putFloat(24, 0.6f).putFloat(28, 0f).putFloat(32, 0f).array()
        val frame = ByteArray(64)
        frame[0] = 0xFF.toByte(); frame[1] = 0xFC.toByte()
        // 36 payload bytes plus 12 puts 48 in byte 4.
        val len = payload.size + 12
        frame[4] = len.toByte(); frame[14] = 0x21
        payload.copyInto(frame, 18)
        // The CRC covers len + 2 = 50 bytes from offset 4, bytes 4..53: the length field through
        // the payload end at 18 + 36. It is stored low byte first at 2 and 3.
        val crc = VitureProtocol.crc16(frame, 4, len + 2)
        frame[2] = crc.toByte(); frame[3] = (crc shr 8).toByte()

        val parsed = VitureProtocol.parse(frame, 64)!!
        assertTrue(parsed.crcOk)
        assertEquals(0xFC, parsed.magic)
        assertEquals(0x21, parsed.msgId)
        // Returned in x, y, z, w order, so the w = 0.8 and x = 0.6 written above read back as
        // (0.6, 0, 0, 0.8).
        assertArrayEquals(floatArrayOf(0.6f, 0f, 0f, 0.8f), VitureProtocol.imuQuaternion(parsed.payload), 1e-6f)
        // A flipped payload byte is reported, not dropped; a foreign magic is dropped.
        frame[40] = 1
        assertFalse(VitureProtocol.parse(frame, 64)!!.crcOk)
        frame[1] = 0x01
        // The magic is byte 1, and any value other than 0xFC there makes parse return null.
        assertNull(VitureProtocol.parse(frame, 64))
        // The frames the host sends parse back to the same message.
        val sent = VitureProtocol.parse(VitureProtocol.packet(VitureProtocol.MSG_BRIGHTNESS, byteArrayOf(4, 0)), 64)!!
        assertTrue(sent.crcOk)
        assertArrayEquals(byteArrayOf(4, 0), sent.payload)
    }

    @Test
    fun rokidCombinedAndSeparatePackets() {
        val parser = RokidProtocol.Parser()
        // Combined packet, type 0x11: a time at 1, floats at 9..17 as the first vector, floats at
        // 21..29 as the second, and byte 59 as the last field.
        val combined = le(64).put(0, 0x11).putLong(1, 5_000L)
            .putFloat(9, 0f).putFloat(13, 0f).putFloat(17, 9.8f)
            .putFloat(21, 0.5f).putFloat(25, 0f).putFloat(29, 0f).put(59, 7).array()
        assertEquals(RokidProtocol.Sample(5_000L, Vec3(0f, 0f, 9.8f), Vec3(0.5f, 0f, 0f), 7), parser.parse(combined))

        // Separate packet, type 0x04: byte 1 says which sensor, with a µs time at 9 and one vector
        // at 21..29.
        fun separate(sensor: Int, timeUs: Long, v: Vec3) = le(64).put(0, 0x04).put(1, sensor.toByte())
            .putLong(9, timeUs).putFloat(21, v.x).putFloat(25, v.y).putFloat(29, v.z).array()
        // Accel and gyro pair on one timestamp (µs), and the pair is emitted once.
        assertNull(parser.parse(separate(1, 10L, Vec3(1f, 2f, 3f))))
        // The pair's 10 µs becomes 10_000, while the combined packet's 5_000 passed through
        // unchanged. Separate packets leave the last field null.
        assertEquals(
            RokidProtocol.Sample(10_000L, Vec3(1f, 2f, 3f), Vec3(4f, 5f, 6f), null),
            parser.parse(separate(2, 10L, Vec3(4f, 5f, 6f))),
        )
        assertNull(parser.parse(separate(2, 10L, Vec3(4f, 5f, 6f))))
        // Gyro from another time does not pair with an older accel.
        assertNull(parser.parse(separate(1, 20L, Vec3(1f, 2f, 3f))))
        // Times 20 and 21 differ, so neither half completes a pair.
        assertNull(parser.parse(separate(2, 21L, Vec3(4f, 5f, 6f))))
        // Short packets are dropped.
        assertNotNull(parser.parse(combined))
        // The second argument is the count of valid bytes, and 63 falls short of the full 64.
        assertNull(parser.parse(combined, 63))
    }
}
