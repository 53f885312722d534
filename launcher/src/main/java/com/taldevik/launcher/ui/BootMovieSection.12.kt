package com.taldevik.launcher.ui

import android.graphics.SurfaceTexture
import android.media.MediaPlayer
import android.net.Uri
import android.view.Surface
import android.view.TextureView
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.R

// Looping video preview of [url]; shows a working hint until ready and an error text on failure.
@Composable
internal fun MoviePreview(url: String, modifier: Modifier = Modifier) {
    val p = LocalPalette.current
    val shape = RoundedCornerShape(10.dp)
    val src = remember { MutableInteractionSource() }
    val hot = rememberHot(src)

    var state by remember(url) { mutableIntStateOf(0) } // 0 idle, 1 ready, 2 err
    // Starts at 16:9 until the real video size is reported.
    var ratio by remember(url) { mutableFloatStateOf(16f / 9f) }
    // A one-slot array remembered per url gives the listener closures a mutable holder whose
    // changes trigger no recomposition.
    val player = remember(url) { arrayOfNulls<MediaPlayer>(1) }

    // Leaving releases the player, so a closed preview stops playing.
    DisposableEffect(url) { BootMoviePreviewDisposable(this, player) }

    // runCatching swallows the IllegalStateException that pause/start throw before prepare
    // finishes or after an error; the trailing let {} makes the function return Unit so it fits
    // onClick.
    fun togglePlayback() = runCatching {
        player[0]?.let { media ->
            if (media.isPlaying) {
                media.pause()
            } else {
                media.start()
            }
        }
    }.let {}

    var modifiedMod = modifier
        .clip(shape)
        .background(Color.Black)
        .glideBorder(hot, shape, p.signal, p.line)
        .hoverable(src)
        .clickable(interactionSource = src, indication = null, role = Role.Button, onClick = ::togglePlayback)

    // Controller confirm shares the toggle, so SELECT behaves like a tap.
    modifiedMod = modifiedMod.controllerConfirm(onClick = ::togglePlayback)

    Box(modifiedMod, contentAlignment = Alignment.Center) {
        // The whole tile is one hover/clickable target; tap or SELECT anywhere play-pauses the preview.
        AndroidView(
            factory = { ctx ->
                TextureView(ctx).apply {
                    surfaceTextureListener = object : TextureView.SurfaceTextureListener {
                        override fun onSurfaceTextureAvailable(surface: SurfaceTexture, w: Int, h: Int) {
                            // On re-attach a player already exists, so only the new surface is
                            // bound and the early return skips creating a second MediaPlayer for
                            // the same url.
                            player[0]?.let { it.setSurface(Surface(surface)); return }
                            runCatching {
                                val mp = MediaPlayer().apply {
                                    setSurface(Surface(surface))
                                    // Surrounding whitespace is trimmed so a pasted url still
                                    // parses.
                                    setDataSource(ctx, Uri.parse(url.trim()))
                                    isLooping = true
                                    // Zero sizes can be reported before the size is known and are
                                    // skipped to avoid a zero or infinite ratio; 1920x1080 gives
                                    // 1.78.
                                    setOnVideoSizeChangedListener { _, vw, vh ->
                                        if (vw > 0 && vh > 0) ratio = vw.toFloat() / vh.toFloat()
                                    }
                                    setOnPreparedListener {
                                        state = 1; start()
                                    }
                                    // Returning true marks the error handled, so the completion
                                    // listener is not called afterwards.
                                    setOnErrorListener { _, _, _ ->
                                        state = 2; true
                                    }
                                    // Preparation runs asynchronously, so the UI thread never
                                    // blocks on network or decode; playback starts in the prepared
                                    // listener.
                                    prepareAsync()
                                }
                                player[0] = mp
                            }.onFailure { state = 2 }
                        }
                        override fun onSurfaceTextureSizeChanged(s: SurfaceTexture, w: Int, h: Int) = Unit
                        override fun onSurfaceTextureDestroyed(s: SurfaceTexture): Boolean {
                            runCatching { player[0]?.setSurface(null) }
                            // Returning false leaves the SurfaceTexture unreleased here rather
                            // than letting TextureView release it.
                            return false // we re-bind the same MediaPlayer on re-attach
                        }
                        override fun onSurfaceTextureUpdated(s: SurfaceTexture) = Unit
                    }
                }
            },
            modifier = Modifier.aspectRatio(ratio),
        )
        // The working hint shows only until prepared or failed.
        if (state == 0) {
            Text(
                stringResource(R.string.common_working),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.8f),
            )
        }
        if (state == 2) {
            Text(
                stringResource(R.string.boot_movie_repo_preview_failed),
                fontSize = 13.sp,
                color = Color.White.copy(alpha = 0.8f),
                modifier = Modifier.padding(12.dp),
            )
        }
    }
}
