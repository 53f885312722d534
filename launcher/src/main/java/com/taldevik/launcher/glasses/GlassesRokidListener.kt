/*
 * Forwards RokidLink callbacks into the shared Glasses state, ignoring any whose captured
 * generation no longer equals linkGeneration. Readiness and value updates are posted before being
 * published, pose packets are processed on the calling thread, and loss closes the link and calls
 * refresh.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.glasses.Glasses.applyMode
import com.taldevik.launcher.glasses.Glasses.closeLink
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.glassesMode
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.publish
import com.taldevik.launcher.glasses.Glasses.refresh
import com.taldevik.launcher.glasses.Glasses.simulating
import com.taldevik.launcher.glasses.Glasses.updateImu

internal class GlassesRokidListener(private val generation: Long) : RokidLink.Listener {
    override fun onReady() {
        post {
            if (generation != linkGeneration) return@post
            // Readiness also clears any earlier controlError, and then the IMU state and the
            // current mode are applied, in that order.
            publish { it.copy(connected = true, controlError = null) }
            updateImu()
            applyMode(force = false)
        }
    }

    override fun onValue(message: Int, value: Int) {
        post {
            if (generation != linkGeneration) return@post
            // Message 6 carries the brightness level and 7 the glasses mode; other ids are ignored.
            when (message) {
                VitureProtocol.MSG_BRIGHTNESS -> publish { it.copy(brightness = value) }
                VitureProtocol.MSG_GET_DISPLAY -> glassesMode = value
            }
        }
    }

    override fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long) {
        if (generation != linkGeneration) return
        imuPackets += 1
        probe?.invoke(raw, pose)
        // A simulated pose takes priority: real packets still count and reach the probe but are
        // not delivered.
        if (simulating.get() != null) return
        deliver(pose, timeNs)
    }

    override fun onLost() {
        post {
            if (generation != linkGeneration) return@post
            closeLink()
            refresh()
        }
    }
}
