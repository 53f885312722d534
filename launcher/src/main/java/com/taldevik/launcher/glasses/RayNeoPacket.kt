/*
 * Carries one classified incoming packet to its consumer: either a command response or a decoded
 * IMU sample.
 */
package com.taldevik.launcher.glasses

/** One whole packet from the glasses, as [RayNeoProtocol.classifyPacket] reads it. */
sealed class RayNeoPacket {
    /** The answer to command [cmd]; [raw] is the whole packet. */
    class Response(val cmd: Int, val raw: ByteArray) : RayNeoPacket()

    class Sensor(val sample: RayNeoSensorSample) : RayNeoPacket()
}
