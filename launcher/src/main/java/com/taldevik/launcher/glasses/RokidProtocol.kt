/*
 * Decodes little-endian sensor packets into Sample values holding a timestamp, accelerometer and
 * gyro vectors. Packets under 64 bytes are dropped, and the first byte picks the layout. A
 * combined packet yields a sample at once. For separate packets, a Parser keeps the latest accel
 * and gyro readings between calls and emits a sample only when both carry the same timestamp, so
 * each Parser should see a single stream in order.
 */
package com.taldevik.launcher.glasses

import java.nio.ByteBuffer
import java.nio.ByteOrder

object RokidProtocol {
    private const val SENSOR_ACCEL = 0x01
    private const val SENSOR_GYRO = 0x02
    private const val SEPARATE = 0x04
    private const val COMBINED = 0x11

    data class Sample(
        val timeNs: Long,
        val accel: Vec3,
        val gyro: Vec3,
        val brightness: Int?
    )

    class Parser {
        /**
         * The starting values -1 and -2 differ, so no sample is emitted before both sensors
         * report; both are reset to them after each sample.
         */
        private var accelTime = -1L
        private var gyroTime = -2L
        private var accel: Vec3? = null
        private var gyro: Vec3? = null

        fun parse(packet: ByteArray, length: Int = packet.size): Sample? {
            if (length < 64) return null
            val b = ByteBuffer.wrap(packet, 0, length).order(ByteOrder.LITTLE_ENDIAN)
            return when (packet[0].toUByte().toInt()) {
                COMBINED -> Sample(
                    b.getLong(1),
                    vec(b, 9),
                    vec(b, 21),
                    packet[59].toUByte().toInt()
                )

                SEPARATE -> {
                    // Accel and gyro arrive in separate packets; a sample is emitted once both share a timestamp.
                    val timeNs = b.getLong(9) * 1000
                    when (packet[1].toUByte().toInt()) {
                        SENSOR_ACCEL -> {
                            accel = vec(b, 21); accelTime = timeNs
                        }

                        SENSOR_GYRO -> {
                            gyro = vec(b, 21); gyroTime = timeNs
                        }

                        else -> return null
                    }
                    if (accelTime == gyroTime) {
                        // The !! is safe here because equal times mean both sensors have reported
                        // since the last reset.
                        Sample(timeNs, accel!!, gyro!!, null).also { accelTime = -1; gyroTime = -2 }
                    } else {
                        null
                    }
                }

                else -> null
            }
        }

        /**
         * Reads three consecutive floats, 12 bytes starting at offset.
         */
        private fun vec(b: ByteBuffer, offset: Int) =
            Vec3(b.getFloat(offset), b.getFloat(offset + 4), b.getFloat(offset + 8))
    }
}
