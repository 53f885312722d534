/*
 * Encodes commands for the glasses, decodes what they send, and picks the USB endpoints to talk
 * on. Incoming bytes normally pass through RayNeoPacketAssembler first. classifyPacket and
 * parseDeviceInfo still recheck framing through wellFormed, so they also reject arrays handed to
 * them directly. buildCommandPacket is the only writer. Every reader masks bytes with 0xff to work
 * on unsigned values.
 */
package com.taldevik.launcher.glasses

import android.hardware.usb.UsbConstants
import android.hardware.usb.UsbDevice
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * The RayNeo USB protocol over one pair of bulk endpoints.
 *
 * Every packet is framed the same way: a start byte, the total length, a kind, a command byte,
 * the body, and a checksum (the low byte of the sum of all bytes before it). The glasses send
 * [START_IN] packets: responses to commands, and IMU samples. Commands go out as [START_OUT]
 * packets with a 32-bit little-endian argument, padded with zeros to the endpoint's packet size.
 *
 * An IMU sample's body is six little-endian floats (acceleration x, y, z in m/s², then angular
 * rate x, y, z in °/s) and the device clock in microseconds (unsigned 32-bit). The device-info
 * response (command [CMD_DEVICE_INFO]) starts with the board id and the side-by-side flag.
 */
object RayNeoProtocol {
    const val START_IN = 0x99
    const val START_OUT = 0x66
    const val KIND_COMMAND = 0x00
    const val KIND_RESPONSE = 0x01
    const val KIND_SENSOR = 0x02

    const val CMD_DEVICE_INFO = 0
    const val CMD_IMU_ON = 1
    const val CMD_IMU_OFF = 2
    const val CMD_MODE_SBS = 6
    const val CMD_MODE_2D = 7

    /** Start, length, kind and command before the body; the checksum after it. */
    const val HEADER = 4
    /**
     * The smallest possible packet is the header plus the checksum, with an empty body: 5 bytes.
     */
    const val MIN_LENGTH = HEADER + 1
    const val MAX_LENGTH = 64
    /**
     * Header, six floats and the 32-bit clock (28 bytes), then the checksum: 33 bytes.
     */
    const val SENSOR_LENGTH = HEADER + 28 + 1
    /**
     * Header, the 4-byte argument and the checksum: 9 bytes.
     */
    private const val COMMAND_LENGTH = HEADER + 4 + 1

    private const val GT_VENDOR = 0x3941

    /** GT glasses are the ones on the GT vendor id. */
    fun isGt(vid: Int, pid: Int): Boolean = vid == GT_VENDOR

    fun checksum(bytes: ByteArray, length: Int): Int {
        var sum = 0
        // Bytes are summed as unsigned values and only the low 8 bits are kept. For example, 0x99
        // + 0x05 + 0x01 + 0x00 gives 0x9F.
        for (i in 0 until length) sum += bytes[i].toInt() and 0xff
        return sum and 0xff
    }

    /** Whether [raw] holds exactly one well-formed incoming packet. */
    fun wellFormed(raw: ByteArray, length: Int = raw.size): Boolean {
        if (length < MIN_LENGTH || length > raw.size) return false
        if (raw[0].toInt() and 0xff != START_IN) return false
        // The length byte must equal the span being checked. With the default length, an array
        // carrying extra trailing bytes fails here.
        if (raw[1].toInt() and 0xff != length) return false
        return checksum(raw, length - 1) == raw[length - 1].toInt() and 0xff
    }

    fun buildCommandPacket(cmd: Int, arg: Int, maxPacketSize: Int): ByteArray {
        // The array holds at least the 9 framed bytes. When the endpoint's packet size is larger,
        // the rest stays zero, and the length byte still says 9.
        val packet = ByteArray(maxOf(maxPacketSize, COMMAND_LENGTH))
        packet[0] = START_OUT.toByte()
        packet[1] = COMMAND_LENGTH.toByte()
        packet[2] = KIND_COMMAND.toByte()
        packet[3] = cmd.toByte()
        // The argument fills bytes 4 to 7, little-endian, so arg 1 is written as 01 00 00 00.
        ByteBuffer.wrap(packet, HEADER, 4).order(ByteOrder.LITTLE_ENDIAN).putInt(arg)
        // The checksum covers bytes 0 to 7 and lands at byte 8, before any padding.
        packet[COMMAND_LENGTH - 1] = checksum(packet, COMMAND_LENGTH - 1).toByte()
        return packet
    }

    /** A response or a sensor sample; null for anything malformed or of another kind. */
    fun classifyPacket(raw: ByteArray): RayNeoPacket? {
        if (!wellFormed(raw)) return null
        return when (raw[2].toInt() and 0xff) {
            KIND_RESPONSE -> RayNeoPacket.Response(raw[3].toInt() and 0xff, raw)
            KIND_SENSOR -> {
                // A sensor packet of any other length is rejected, which keeps every fixed-offset
                // read below in bounds.
                if (raw.size != SENSOR_LENGTH) return null
                val b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN)
                val accel = FloatArray(3) { b.getFloat(HEADER + it * 4) }
                val gyro = FloatArray(3) { b.getFloat(HEADER + 12 + it * 4) }
                // NaN or infinite readings drop the whole sample, so they never reach the
                // orientation filter.
                if (accel.any { !it.isFinite() } || gyro.any { !it.isFinite() }) return null
                // The clock is unsigned 32-bit. Masking keeps 0xFFFFFFFF as 4294967295 instead of
                // −1.
                val time = b.getInt(HEADER + 24).toLong() and 0xffffffffL
                RayNeoPacket.Sensor(RayNeoSensorSample(accel, gyro, time))
            }
            else -> null
        }
    }

    fun parseDeviceInfo(raw: ByteArray): RayNeoDeviceInfo? {
        // The packet must be a well-formed device-info response with room for the board id and the
        // side-by-side flag before the checksum.
        if (!wellFormed(raw) || raw[2].toInt() and 0xff != KIND_RESPONSE ||
            raw[3].toInt() and 0xff != CMD_DEVICE_INFO || raw.size < HEADER + 2 + 1) return null
        // Any nonzero flag byte counts as side-by-side.
        return RayNeoDeviceInfo(raw[HEADER].toInt() and 0xff, raw[HEADER + 1].toInt() != 0)
    }

    /**
     * The first interface with both a bulk IN and a bulk OUT endpoint, vendor-specific interfaces
     * first.
     */
    fun selectEndpoints(device: UsbDevice): RayNeoEndpointSelection? {
        // sortedBy is stable, so vendor-specific interfaces come first and each group keeps the
        // device's own order.
        val interfaces = (0 until device.interfaceCount).map(device::getInterface)
            .sortedBy { if (it.interfaceClass == UsbConstants.USB_CLASS_VENDOR_SPEC) 0 else 1 }
        for (usbInterface in interfaces) {
            val endpoints = (0 until usbInterface.endpointCount).map(usbInterface::getEndpoint)
                .filter { it.type == UsbConstants.USB_ENDPOINT_XFER_BULK }
            // An interface lacking a bulk endpoint in either direction is skipped rather than
            // ending the search.
            val inEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_IN } ?: continue
            val outEndpoint = endpoints.firstOrNull { it.direction == UsbConstants.USB_DIR_OUT } ?: continue
            return RayNeoEndpointSelection(usbInterface, inEndpoint, outEndpoint)
        }
        return null
    }
}
