/*
 * Turns RayNeoLink callbacks into updates of the shared Glasses connection and calibration state.
 * Every callback is dropped unless its generation matches linkGeneration. Calibration callbacks
 * are also dropped unless their revision matches calibrationRevision, which discards results from
 * an older calibration run. onDeviceInfo derives calibrationKey, which onCalibrationSaved needs to
 * persist values, and pose packets bypass post and run on the calling thread.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.glasses.Glasses._calibration
import com.taldevik.launcher.glasses.Glasses.applyMode
import com.taldevik.launcher.glasses.Glasses.calibrationKey
import com.taldevik.launcher.glasses.Glasses.calibrationRevision
import com.taldevik.launcher.glasses.Glasses.calibrationStore
import com.taldevik.launcher.glasses.Glasses.closeLink
import com.taldevik.launcher.glasses.Glasses.deliver
import com.taldevik.launcher.glasses.Glasses.imuPackets
import com.taldevik.launcher.glasses.Glasses.linkDevice
import com.taldevik.launcher.glasses.Glasses.linkGeneration
import com.taldevik.launcher.glasses.Glasses.model
import com.taldevik.launcher.glasses.Glasses.post
import com.taldevik.launcher.glasses.Glasses.probe
import com.taldevik.launcher.glasses.Glasses.publish
import com.taldevik.launcher.glasses.Glasses.refresh
import com.taldevik.launcher.glasses.Glasses.simulating
import com.taldevik.launcher.glasses.Glasses.updateImu

internal class GlassesRayNeoListener(private val generation: Long) : RayNeoLink.Listener {
    override fun onDeviceInfo(boardId: Int, calibrationSaved: Boolean) {
        post {
            if (generation != linkGeneration) return@post
            val device = linkDevice ?: return@post
            // Reading the serial number can throw; runCatching turns a failure into null so the
            // key is still built.
            val base = calibrationStore.key(
                device.vendorId,
                device.productId,
                runCatching { device.serialNumber }.getOrNull(),
                model?.name.orEmpty(),
            )
            // The base key is refined by whether RayNeoProtocol.isGt holds for the device and by
            // the reported board id, so each board gets its own stored profile.
            calibrationKey = RayNeoCalibrationStore.profileKey(
                base,
                RayNeoProtocol.isGt(device.vendorId, device.productId),
                boardId,
            )
            _calibration.value = _calibration.value.copy(saved = calibrationSaved)
        }
    }

    override fun onCalibration(revision: Long, phase: CalibrationPhase, progress: Int) {
        post {
            if (generation != linkGeneration || revision != calibrationRevision) return@post
            // Non-IDLE progress is ignored unless a calibration is running, while IDLE is always
            // applied.
            if (phase != CalibrationPhase.IDLE && !_calibration.value.running) return@post
            _calibration.value = _calibration.value.copy(phase = phase, progress = progress)
            if (!_calibration.value.running) updateImu()
        }
    }

    override fun onCalibrationSaved(revision: Long, value: RayNeoCalibration?) {
        post {
            if (generation != linkGeneration || revision != calibrationRevision) return@post
            // A new calibration value is only accepted while a run is in progress, whereas a null
            // result is accepted at any time.
            if (value != null && !_calibration.value.running) return@post
            // Without a calibrationKey nothing is persisted, but the saved flag below is still
            // updated.
            calibrationKey?.let { calibrationStore.save(it, value) }
            _calibration.value = _calibration.value.copy(saved = value != null)
        }
    }

    override fun onReady() {
        post {
            if (generation != linkGeneration) return@post
            publish { it.copy(connected = true) }
            updateImu()
            applyMode(force = false)
        }
    }

    override fun onPose(raw: ByteArray, xyzw: FloatArray, timeNs: Long) {
        if (generation != linkGeneration) return
        imuPackets += 1
        probe?.invoke(raw, xyzw)
        if (simulating.get() != null) return
        deliver(xyzw, timeNs)
    }

    override fun onLost() {
        post {
            if (generation != linkGeneration) return@post
            closeLink()
            refresh()
        }
    }
}
