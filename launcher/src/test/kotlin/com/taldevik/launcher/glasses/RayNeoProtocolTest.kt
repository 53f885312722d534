/*
 * Checks RayNeoPacketAssembler and RayNeoProtocol on hand-built byte streams. The assembler
 * buffers appended transfers and hands out whole packets, skipping bytes that do not form a valid
 * one. classifyPacket sorts each packet into a sensor sample or a command response by its kind
 * byte, and parseDeviceInfo reads device info from a response. Outgoing commands use their own
 * header and are padded to the endpoint size, and the GT check and board id choose the sensor
 * profile.
 */
package com.taldevik.launcher.glasses

import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class RayNeoProtocolTest {
    /** An incoming packet: 0x99, length, kind, command, body, low byte of the sum before it. */
    private fun packet(kind: Int, cmd: Int, body: ByteArray): ByteArray {
        // Byte 1 holds the total as one byte, so n must stay below 256.
        val n = 4 + body.size + 1
        val p = ByteArray(n)
        p[0] = 0x99.toByte(); p[1] = n.toByte(); p[2] = kind.toByte(); p[3] = cmd.toByte()
        body.copyInto(p, 4)
        // Unsigned sum of every earlier byte, low 8 bits kept; for the info packet, 0x99 + 7 + 1 +
        // 0 + 0x40 + 1 = 0xE2.
        p[n - 1] = (p.take(n - 1).sumOf { it.toInt() and 0xff } and 0xff).toByte()
        return p
    }

    private fun sensorBody(accel: FloatArray, gyro: FloatArray, timeUs: Long): ByteArray =
        ByteBuffer.allocate(28).order(ByteOrder.LITTLE_ENDIAN).apply {
            accel.forEach { putFloat(it) }
            gyro.forEach { putFloat(it) }
            // toInt keeps the low 32 bits, so 0xF0000000 becomes a negative Int here.
            putInt(timeUs.toInt())
        }.array()

    @Test
    fun transfersSplitIntoPacketsThatClassifyAsSensorOrResponse() {
        val sensor = packet(2, 0, sensorBody(floatArrayOf(0.5f, -9.8f, 0.25f), floatArrayOf(1f, -2f, 3f), 0xF0000000L))
        val info = packet(1, 0, byteArrayOf(0x40, 1))
        // Byte 4 changes after the checksum was computed, so the stored checksum no longer
        // matches.
        val corrupt = packet(1, 2, byteArrayOf(0)).also { it[4] = 7 }
        // Junk, a packet with a bad checksum, then a sensor packet cut across two transfers and a
        // device-info response.
        val stream = byteArrayOf(0x12, 0x34) + corrupt + sensor + info
        val assembler = RayNeoPacketAssembler()
        // The first 20 bytes end 12 bytes into the sensor packet, so no whole valid packet is
        // ready yet.
        assembler.append(stream, 20)
        assertNull(assembler.nextPacket())
        val rest = stream.copyOfRange(20, stream.size)
        assembler.append(rest, rest.size)

        val first = assembler.nextPacket()!!
        // The junk and the corrupt packet were skipped, and the sensor packet comes out whole.
        assertArrayEquals(sensor, first)
        val sample = (RayNeoProtocol.classifyPacket(first) as RayNeoPacket.Sensor).sample
        assertArrayEquals(floatArrayOf(0.5f, -9.8f, 0.25f), sample.accelMps2, 0f)
        assertArrayEquals(floatArrayOf(1f, -2f, 3f), sample.gyroDps, 0f)
        // The device clock is unsigned.
        assertEquals(0xF0000000L, sample.timeUs)

        val second = assembler.nextPacket()!!
        val response = RayNeoProtocol.classifyPacket(second) as RayNeoPacket.Response
        assertEquals(0, response.cmd)
        assertEquals(RayNeoDeviceInfo(0x40, true), RayNeoProtocol.parseDeviceInfo(response.raw))
        // Both packets have been taken, and nothing complete is left in the buffer.
        assertNull(assembler.nextPacket())

        // A packet with a broken checksum or length is neither kind.
        assertNull(RayNeoProtocol.classifyPacket(corrupt))
        // Dropping the last byte leaves 32 bytes against a length byte of 33.
        assertNull(RayNeoProtocol.classifyPacket(sensor.copyOf(sensor.size - 1)))
        // Device info needs the device-info command.
        assertNull(RayNeoProtocol.parseDeviceInfo(packet(1, 1, byteArrayOf(0x40, 1))))
    }

    @Test
    fun commandsArePaddedToThePacketSize() {
        val command = RayNeoProtocol.buildCommandPacket(RayNeoProtocol.CMD_MODE_SBS, 0x01020304, 64)
        assertEquals(64, command.size)
        // Bytes 4..7 carry the argument 0x01020304 little-endian as 4, 3, 2, 1.
        val head = byteArrayOf(0x66, 9, 0, 6, 4, 3, 2, 1)
        assertArrayEquals(head, command.copyOf(8))
        // Byte 8 is the low byte of the sum of the eight before it, the same rule as for incoming
        // packets.
        assertEquals((head.sumOf { it.toInt() and 0xff } and 0xff).toByte(), command[8])
        // Everything after the nine command bytes is zero padding up to 64.
        assertTrue(command.drop(9).all { it == 0.toByte() })
        // An endpoint smaller than a command still gets the whole command.
        assertEquals(9, RayNeoProtocol.buildCommandPacket(1, 0, 8).size)
    }

    @Test
    fun gtGlassesAreTheGtVendorAndPickTheirSensorProfile() {
        assertTrue(RayNeoProtocol.isGt(0x3941, 0x0001))
        assertEquals(false, RayNeoProtocol.isGt(0x1bbb, 0xaf50))
        // A GT device with board 0x40 gets the plain profile.
        assertEquals(RayNeoSensorProfile(0f, false), RayNeoSensorProfile.forDevice(gt = true, boardId = 0x40))
        // gtMaxAxes needs both a GT device and board 0x41; the next line shows board 0x41 alone is
        // not enough.
        assertTrue(RayNeoSensorProfile.forDevice(gt = true, boardId = 0x41).gtMaxAxes)
        assertEquals(false, RayNeoSensorProfile.forDevice(gt = false, boardId = 0x41).gtMaxAxes)
    }
}
