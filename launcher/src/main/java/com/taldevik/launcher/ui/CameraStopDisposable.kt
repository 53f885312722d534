/*
 * Stops the HandCamera when the Compose disposable effect that returned this result is disposed.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

import com.taldevik.launcher.handtracking.HandCamera

class CameraStopDisposable(
    private val camera: HandCamera,
) : DisposableEffectResult {
    override fun dispose() = camera.stop()
}
