/*
 * Forwards VitureV2Link callbacks into the shared Glasses state, dropping any whose generation no
 * longer equals linkGeneration. Posted handlers read the current link and do nothing unless it is
 * a VitureV2Link, taking readiness, tracking and IMU availability from it. Poses run on the
 * calling thread, and loss closes the link and publishes a connection error without calling
 * refresh.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses.app
import com.taldevik.launcher.glasses.Glasses.closeLink
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.glassesMode
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.link
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.publish
import com.taldevik.launcher.glasses.Glasses.simulating
import com.taldevik.launcher.glasses.Glasses.updateImu

internal class GlassesV2Listener(private val generation: Long) : VitureV2Link.Listener {
    override fun onReady() {
        post {
            if (generation != linkGeneration) return@post
            val v2 = link as? VitureV2Link ?: return@post
            publish {
                // connected follows v2.ready rather than being forced to true, and tracking and
                // hasImu are refreshed from the link at the same time.
                it.copy(connected = v2.ready, controlError = null, tracking = v2.trackingActive, hasImu = v2.hasImu)
            }
            updateImu()
        }
    }

    override fun onValue(msgId: Int, value: Int) {
        post {
            if (generation != linkGeneration) return@post
            // No film message is handled here, unlike the SDK listener, and unmatched ids are
            // ignored.
            when (msgId) {
                VitureProtocol.MSG_GET_BRIGHTNESS -> publish { it.copy(brightness = value) }
                VitureProtocol.MSG_GET_DISPLAY -> glassesMode = value
                VitureProtocol.MSG_GET_VOLUME -> publish { it.copy(volume = value) }
            }
        }
    }

    override fun onPose(raw: ByteArray, q: FloatArray, timeNs: Long) {
        if (generation != linkGeneration) return
        imuPackets += 1
        probe?.invoke(raw, q)
        if (simulating.get() != null) return
        deliver(q, timeNs)
    }

    override fun onTracking(active: Boolean) {
        post {
            if (generation != linkGeneration) return@post
            val v2 = link as? VitureV2Link ?: return@post
            // Tracking is shown only when the callback reports active and the link itself still
            // reports trackingActive.
            publish { it.copy(tracking = active && v2.trackingActive) }
        }
    }

    override fun onLost() {
        post {
            if (generation != linkGeneration) return@post
            closeLink()
            publish { it.copy(controlError = app.getString(R.string.glasses_connection_failed)) }
        }
    }
}
