package com.taldevik.launcher.handtracking

import android.util.Log
import com.taldevik.launcher.glasses.Vec3
import com.taldevik.launcher.input.FakeInputWriter
import java.io.File
import java.io.RandomAccessFile
import java.nio.ByteOrder
import java.nio.MappedByteBuffer
import java.nio.channels.FileChannel

/**
 * Hand-tracking shared-memory block, ABI v2, written by the launcher.
 *
 * Layout (little-endian, [SIZE] bytes): magic, version, seq, flags, time_ns, frame
 * counter, face yaw, then two hands of [HAND_SIZE] bytes each (hand flags, palm x/y/z,
 * [JOINT_FLOATS] joint floats).
 *
 * Every write is bracketed by the seq counter (odd while writing, even when done), with
 * the store fence run after opening and before closing the bracket.
 */
class HandCameraShm private constructor(
    private val file: RandomAccessFile,
    private val map: MappedByteBuffer,
    private val fence: () -> Unit,
) {
    /**
     * If the block was left mid-write (odd seq), start one past it so the next begin() lands odd
     * again and readers keep seeing it as in progress.
     */
    private var seq: Int = map.getInt(SEQ).let { if ((it and 1) != 0) it + 1 else it } // odd out -> step past
    private var frame: Int = 0

    init {
        begin()
        map.putInt(MAGIC_AT, MAGIC)
        map.putInt(VERSION_AT, VERSION)
        // Zeroes flags through the second hand's joints; magic and version stay put because they
        // start before FLAGS.
        for (off in FLAGS until SIZE step 4) map.putInt(off, 0)
        end()
    }

    /**
     * Publish one frame. A null [body] writes no face and no hands; otherwise the
     * whole-frame flags, per-hand fields and face yaw are taken from it. [bareHands]
     * sets the BARE_HANDS bit in the flags word.
     */
    fun write(timeNs: Long, body: BodyFrame?, bareHands: Boolean = false) {
        begin()
        val fy = body?.faceYaw
        var flags = RUNNING or (if (fy != null) FACE else 0) or
            (if (bareHands) BARE_HANDS else 0)
        map.putInt(FLAGS, flags)
        map.putLong(TIME, timeNs)
        frame += 1
        map.putInt(FRAME, frame)
        map.putFloat(FACE_YAW, fy?.toFloat() ?: 0f)
        for (h in 0 until 2) {
            // Hand 0 starts at 32, hand 1 at 300; 32 + 2 * 268 = 568 = SIZE.
            val base = HANDS + h * HAND_SIZE
            val lm = body?.hands?.getOrNull(h)
            // Join index h: the world block writes only if BOTH sources exist at h.
            val world = if (lm != null) body?.joints?.getOrNull(h)?.takeIf { it.size == JOINT_FLOATS } else null
            val est = body?.estimated?.getOrNull(h) == true
            var hf = 0
            // ESTIMATED is set only together with SEEN.
            if (lm != null) { hf = hf or SEEN; if (est) hf = hf or ESTIMATED }
            if (world != null) hf = hf or JOINTS
            map.putInt(base, hf)
            map.putFloat(base + 4, lm?.x ?: 0f)
            map.putFloat(base + 8, lm?.y ?: 0f)
            map.putFloat(base + 12, lm?.z ?: 0f)
            for (i in 0 until JOINT_FLOATS) {
                // Absent joints are written as zeros so no stale floats from an earlier frame
                // remain.
                map.putFloat(base + JOINTS_AT + i * 4, world?.get(i) ?: 0f)
            }
        }
        end()
    }

    /** Clears every field after the header (flags included), then closes the file. */
    fun close() {
        begin()
        for (off in FLAGS until SIZE step 4) map.putInt(off, 0)
        end()
        // Close errors are swallowed because the block is already cleared.
        runCatching { file.close() }
    }

    /**
     * Pre-increment makes seq odd before any field store; the fence keeps that bump visible ahead
     * of the fields.
     */
    private fun begin() { map.putInt(SEQ, ++seq); fence() }
    /**
     * Fence first so every field store is visible before seq turns even; reversing the order would
     * let a reader accept a half-written frame.
     */
    private fun end() { fence(); map.putInt(SEQ, ++seq) }

    companion object {
        const val FILE = "taldevik-handcam"
        const val SIZE = 568
        private const val HAND_SIZE = 268

        /** One hand's joints as a flat block of x,y,z floats. */
        private const val JOINT_FLOATS = 63

        private const val MAGIC = 0x4D434844 // bytes "DHCM" in little-endian order
        private const val VERSION = 2

        // Whole-frame flag bits.
        private const val RUNNING = 1 shl 0
        private const val FACE = 1 shl 1       // face yaw is valid
        private const val BARE_HANDS = 1 shl 2

        // Per-hand flag bits.
        private const val SEEN = 1 shl 0       // palm position is valid
        private const val ESTIMATED = 1 shl 1
        private const val JOINTS = 1 shl 2     // joint block is valid

        private const val MAGIC_AT = 0
        private const val VERSION_AT = 4
        private const val SEQ = 8
        private const val TIME = 16
        /**
         * FLAGS sits between SEQ and TIME, so clearing from FLAGS keeps magic, version and seq.
         */
        private const val FLAGS = 12
        private const val FRAME = 24
        private const val FACE_YAW = 28
        private const val HANDS = 32

        /**
         * 16 header bytes plus 63 * 4 = 252 bytes fills the 268-byte hand exactly.
         */
        private const val JOINTS_AT = 16 // 21 * 3 floats -> 16..268

        /**
         * Maps [path] as the shared block; returns null if it can't be opened.
         * @param fence the store fence run around each seq bump.
         */
        fun open(path: File, fence: () -> Unit = FakeInputWriter::storeFence): HandCameraShm? {
            return try {
                path.parentFile?.mkdirs()
                val raf = RandomAccessFile(path, "rw")
                try {
                    // ctor stamps magic/version + clears fields.
                    raf.setLength(SIZE.toLong())
                    val map = raf.channel.map(FileChannel.MapMode.READ_WRITE, 0, SIZE.toLong())
                        .apply { order(ByteOrder.LITTLE_ENDIAN) }
                    HandCameraShm(raf, map, fence)
                } catch (t: Exception) { raf.close(); throw t }
            } catch (t: Throwable) {
                Log.w("HandCamera", "hand camera file unavailable: $path", t)
                null
            }
        }
    }
}
