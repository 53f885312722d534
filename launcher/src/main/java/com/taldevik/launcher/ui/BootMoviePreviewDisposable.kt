/*
 * Frees the preview player in slot 0 of the shared array when the effect is disposed. A failing
 * release is ignored, so the slot is still cleared.
 */
package com.taldevik.launcher.ui

import android.media.MediaPlayer

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope

class BootMoviePreviewDisposable(
    private val scope: DisposableEffectScope,
    private val players: Array<MediaPlayer?>,
) : DisposableEffectResult {
    override fun dispose() {
        runCatching { players[0]?.release() }
        players[0] = null
    }
}
