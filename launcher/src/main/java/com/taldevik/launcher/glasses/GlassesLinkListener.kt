/*
 * Feeds a VitureLink's callbacks into the shared Glasses state. Each listener holds the generation
 * it was created for, and every callback compares it with linkGeneration, so events from a
 * replaced link are dropped. Frame and loss events are posted before they touch state, while IMU
 * packets are handled on the calling thread.
 */
package com.taldevik.launcher.glasses

import android.util.Log
import com.taldevik.launcher.glasses.Glasses.closeLink
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.frames
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.onReport
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.refresh
import com.taldevik.launcher.glasses.Glasses.simulating

internal class GlassesLinkListener(private val generation: Long) : VitureLink.Listener {
    override fun onFrame(frame: VitureProtocol.Frame) {
        post {
            if (generation != linkGeneration) return@post
            val direction = when (frame.magic) {
                0xFE -> "FE"
                0xFD -> "FD"
                else -> "FC"
            }
            // For magic 0xFD, msgId 0x15 and payload 01 AB this gives "FD 0x0015 01AB"; any magic
            // other than 0xFE or 0xFD is labelled FC.
            val line = "%s 0x%04X %s".format(
                direction, frame.msgId,
                frame.payload.joinToString("") { "%02X".format(it) },
            )
            // Keep only the most recent 64 frames.
            synchronized(frames) {
                frames.addLast(line)
                while (frames.size > 64) frames.removeFirst()
            }
            Log.i("Glasses", "frame $line")
            onReport(frame)
        }
    }

    override fun onImu(payload: ByteArray, timeNs: Long) {
        if (generation != linkGeneration) return
        imuPackets += 1
        probe?.invoke(payload, null)
        // While a simulated pose is active, real packets are still counted and probed but not
        // delivered; a payload that yields no quaternion is dropped the same way.
        if (simulating.get() != null) return
        val q = VitureProtocol.imuQuaternion(payload) ?: return
        deliver(q, timeNs)
    }

    override fun onLost() {
        post {
            if (generation != linkGeneration) return@post
            closeLink()
            refresh()
        }
    }
}
