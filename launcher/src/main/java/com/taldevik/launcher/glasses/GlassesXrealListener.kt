/*
 * Receives callbacks from an XrealLink and applies them to the shared Glasses state. Each callback
 * compares its generation with linkGeneration, so callbacks from a link that has since been
 * replaced change nothing. onReady, onValue and onUnavailable hand their work to post, while
 * onPose updates counters and delivers poses directly.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.R
import com.taldevik.launcher.glasses.Glasses.app
import com.taldevik.launcher.glasses.Glasses.applyMode
import com.taldevik.launcher.glasses.Glasses.autoModeSent
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.glassesMode
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.publish
import com.taldevik.launcher.glasses.Glasses.simulating
import com.taldevik.launcher.glasses.Glasses.updateImu

/**
 * generation is the linkGeneration value this listener was created for.
 */
internal class GlassesXrealListener(val generation: Long) : XrealLink.Listener {
    override fun onReady() {
        post {
            // Checked inside the posted block, since a newer link can be created between posting
            // and running.
            if (generation != linkGeneration) return@post
            publish { it.copy(connected = true, controlError = null) }
            // Cleared on each ready before applyMode runs, so the flag from a previous connection
            // does not carry over.
            autoModeSent = false
            updateImu()
            applyMode(false)
        }
    }
    override fun onPose(raw: ByteArray, pose: FloatArray, timeNs: Long) {
        // Called on the link's thread; stale links are dropped without posting.
        if (generation != linkGeneration) return
        // Packets and the probe are counted and called even while a simulation suppresses
        // delivery.
        imuPackets++
        probe?.invoke(raw, pose)
        // While a simulation is running, real poses are not delivered.
        if (simulating.get() == null) deliver(pose, timeNs)
    }
    /**
     * Message 7 updates the glasses mode, 6 the brightness and 14 the dimmer (sunblock); other
     * messages are ignored.
     */
    override fun onValue(message: Int, value: Int) {
        post {
            if (generation != linkGeneration) return@post
            when (message) {
                VitureProtocol.MSG_GET_DISPLAY -> glassesMode = value
                VitureProtocol.MSG_BRIGHTNESS -> publish { it.copy(brightness = value) }
                VitureProtocol.MSG_FILM -> publish { it.copy(sunblock = value != 0) }
            }
        }
    }
    override fun onUnavailable(networkMissing: Boolean) {
        post {
            if (generation != linkGeneration) return@post
            // networkMissing chooses between the missing-network and connection-failed messages.
            val msg = app.getString(if (networkMissing) R.string.glasses_xreal_network_missing
                                    else R.string.glasses_xreal_connection_failed)
            publish { it.copy(connected = false, controlError = msg) }
        }
    }
}
