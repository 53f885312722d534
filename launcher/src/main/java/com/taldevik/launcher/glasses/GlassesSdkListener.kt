/*
 * Forwards VitureSdkLink callbacks into the shared Glasses state, dropping any whose generation no
 * longer equals linkGeneration. Orientation and spatial poses are handled on the calling thread,
 * and value reports are posted and published. Loss closes the link and reports a connection error
 * instead of calling refresh.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses.app
import com.taldevik.launcher.glasses.Glasses.closeLink
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.glassesMode
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.publish
import com.taldevik.launcher.glasses.Glasses.simulating

internal class GlassesSdkListener(private val generation: Long) : VitureSdkLink.Listener {
    override fun onPose(q: FloatArray, timeNs: Long) {
        if (generation != linkGeneration) return
        imuPackets += 1
        // The SDK hands over only the quaternion, so the probe gets null for the raw bytes.
        probe?.invoke(null, q)
        if (simulating.get() != null) return
        deliver(q, timeNs)
    }

    override fun onSpatial(pose: FloatArray, timeNs: Long, valid: Boolean) {
        if (generation != linkGeneration) return
        // Invalid spatial poses are still forwarded with valid set to false, and the generation
        // goes along with them.
        SpatialTracking.accept(pose, timeNs, generation, valid)
    }

    override fun onValue(msgId: Int, value: Int) {
        post {
            if (generation != linkGeneration) return@post
            // In this protocol the brightness comes as id 5, unlike id 6 on Rokid; 14 is the
            // film (sunblock), on when nonzero, and 50 the volume.
            when (msgId) {
                VitureProtocol.MSG_GET_BRIGHTNESS -> publish { it.copy(brightness = value) }
                VitureProtocol.MSG_GET_DISPLAY -> glassesMode = value
                VitureProtocol.MSG_FILM -> publish { it.copy(sunblock = value != 0) }
                VitureProtocol.MSG_GET_VOLUME -> publish { it.copy(volume = value) }
            }
        }
    }

    override fun onLost() {
        post {
            if (generation != linkGeneration) return@post
            closeLink()
            // Unlike the Viture and Rokid listeners, refresh is not called here; the failure is
            // shown only through controlError.
            publish { it.copy(controlError = app.getString(R.string.glasses_connection_failed)) }
        }
    }
}
