/*
 * Sits between the USB reads and RayNeoProtocol.classifyPacket. Callers append each transfer, then
 * call nextPacket until it returns null. Every array it returns has passed the framing and
 * checksum test. The buffer and its fill size persist between calls, so one assembler serves one
 * stream.
 */
package com.taldevik.launcher.glasses

/**
 * Splits the bytes of USB transfers into whole [RayNeoProtocol] packets. A transfer may hold
 * several packets or end inside one; bytes that do not start a well-formed packet are skipped
 * one at a time until the stream lines up again.
 */
class RayNeoPacketAssembler {
    private var buffer = ByteArray(256)
    private var size = 0

    fun append(buf: ByteArray, count: Int) {
        // Zero or negative counts are ignored. When the total would pass 4096 bytes, everything
        // held is discarded first, a partial packet included. Growth at least doubles the buffer.
        if (count <= 0) return
        // A stream that never lines up is not allowed to grow without bound.
        if (size + count > MAX_BUFFERED) size = 0
        if (size + count > buffer.size) buffer = buffer.copyOf(maxOf(buffer.size * 2, size + count))
        System.arraycopy(buf, 0, buffer, size, count)
        size += count
    }

    fun nextPacket(): ByteArray? {
        while (true) {
            val start = (0 until size).firstOrNull { buffer[it].toInt() and 0xff == RayNeoProtocol.START_IN }
            if (start == null) { size = 0; return null }
            drop(start)
            // The length byte has not arrived yet.
            if (size < 2) return null
            val length = buffer[1].toInt() and 0xff
            // A length outside 5..64 cannot be a packet, so this start byte is treated as noise.
            if (length < RayNeoProtocol.MIN_LENGTH || length > RayNeoProtocol.MAX_LENGTH) { drop(1); continue }
            if (size < length) return null
            // A bad checksum drops only the start byte, because a real start may lie inside the
            // rejected bytes.
            if (!RayNeoProtocol.wellFormed(buffer, length)) { drop(1); continue }
            val packet = buffer.copyOf(length)
            drop(length)
            return packet
        }
    }

    private fun drop(count: Int) {
        if (count <= 0) return
        System.arraycopy(buffer, count, buffer, 0, size - count)
        size -= count
    }

    private companion object {
        const val MAX_BUFFERED = 4096
    }
}
