/*
 * Plays a looping video from a URL on a TextureView's surface and reports progress through two
 * Compose states. The player is created when the surface becomes available and kept in slot 0 of a
 * shared array, so this listener and the disposable effect can both release it. Whichever releases
 * second finds null. The int state becomes 1 once playback starts and 2 on any failure.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView

import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState

class BootMoviePreviewListener internal constructor(
    private val players: Array<MediaPlayer?>,
    private val viewContext: Context,
    private val url: String,
    private val ratio: MutableFloatState,
    private val state: MutableIntState,
) : TextureView.SurfaceTextureListener {

    override fun onSurfaceTextureAvailable(texture: SurfaceTexture, width: Int, height: Int) {
        val player = MediaPlayer()
        // Stored before setup, so a later release still reaches the player if setup throws.
        players[0] = player
        try {
            player.setDataSource(viewContext, Uri.parse(url), mapOf("User-Agent" to "TaldeVik"))
            player.setSurface(Surface(texture))
            player.isLooping = true
            // The video's width divided by its height, so 1920 by 1080 gives about 1.78; a zero
            // size is skipped to avoid dividing by zero.
            player.setOnVideoSizeChangedListener { _, w, h ->
                if (w > 0 && h > 0) ratio.floatValue = w.toFloat() / h
            }
            // State 1: playing
            player.setOnPreparedListener {
                it.start()
                state.intValue = 1
            }
            // State 2: failed
            player.setOnErrorListener { _, _, _ ->
                state.intValue = 2
                // Returning true marks the error as handled, so no completion callback follows.
                true
            }
            player.prepareAsync()
        } catch (_: Exception) {
            state.intValue = 2
        }
    }

    override fun onSurfaceTextureSizeChanged(texture: SurfaceTexture, width: Int, height: Int) {}

    override fun onSurfaceTextureDestroyed(texture: SurfaceTexture): Boolean {
        runCatching { players[0]?.release() }
        players[0] = null
        // True lets the TextureView release the SurfaceTexture itself.
        return true
    }

    override fun onSurfaceTextureUpdated(texture: SurfaceTexture) {}
}
