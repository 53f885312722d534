package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Pause
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.drawIntoCanvas
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.formatSpeed

@Composable
private fun DownloadCard(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions) {
    val context = androidx.compose.ui.platform.LocalContext.current
    val p = LocalPalette.current
    val isNarrow = LocalNarrowPane.current
    val mutedChrome = Color.White
    val dimText = Color.White.copy(alpha = 0.72f)

    Box(
        modifier = Modifier
            .fillMaxWidth()
            .heightIn(min = 88.dp)
            .clip(shape12)
            .background(Color(0xFF101318))
            .border(1.dp, p.line, shape12),
    ) {
        // A null or empty cover falls back to a generated art brush based on the name.
        if (!entry.cover.isNullOrEmpty()) {
            AsyncImage(
                model = entry.cover,
                contentDescription = null,
                modifier = Modifier.matchParentSize(),
                contentScale = ContentScale.Crop,
            )
        } else {
            Spacer(Modifier.matchParentSize().background(artBrush(hueOf(entry.name))))
        }
        // The scrim is darkest on the left, behind the text, so white text stays readable over any
        // cover.
        Spacer(
            Modifier.matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0f to Color.Black.copy(alpha = 0.92f),
                        0.5f to Color.Black.copy(alpha = 0.70f),
                        1f to Color.Black.copy(alpha = 0.15f),
                    ),
                ),
        )
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.spacedBy(12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Info column
            Column(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(6.dp),
            ) {
                Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // With a non-filling weight, a long name shrinks and ellipsizes while the chip
                    // and info keep their space. A short name takes only its own width.
                    Text(
                        entry.name, color = mutedChrome, fontSize = 14.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    SourceChip(storeId = entry.store.id, tint = true)
                    // A blank location and a missing or non-positive size are dropped. If both are
                    // dropped, no info text is shown.
                    val info = listOfNotNull(
                        entry.location?.takeIf { it.isNotBlank() },
                        entry.diskBytes?.takeIf { it > 0 }?.let { formatBytes(it) },
                    ).joinToString(" · ")
                    if (info.isNotEmpty()) {
                        Text(info, color = dimText, fontSize = 11.sp, maxLines = 1,
                            overflow = TextOverflow.Ellipsis)
                    }
                }
                StageBar(entry)
                Row(horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
                    Text(
                        when (entry.state) {
                            DownloadState.RUNNING -> {
                                val base = downloadLabel(entry)
                                when {
                                    // Byte amounts are shown only during the download stage with a
                                    // known total. Other stages fall back to item counts when
                                    // present, or to the bare label.
                                    entry.stage == DownloadStage.DOWNLOAD && entry.bytesTotal > 0 ->
                                        stringResource(R.string.stores_dl_with, base, stringResource(
                                            R.string.stores_dl_amount, formatBytes(entry.bytesDone), formatBytes(entry.bytesTotal)))
                                    entry.stageItemsTotal > 0 ->
                                        stringResource(R.string.stores_dl_with, base, stringResource(
                                            R.string.stores_dl_items, entry.stageItems, entry.stageItemsTotal))
                                    else -> base
                                }
                            }
                            // A position of zero or less shows the plain queued text without a
                            // number.
                            DownloadState.QUEUED -> if (entry.queuePosition > 0) stringResource(R.string.stores_dl_queued_at, entry.queuePosition) else stringResource(R.string.stores_dl_queued)
                            DownloadState.PAUSED -> stringResource(R.string.stores_dl_paused)
                            // When some bytes were already fetched, the failure text shows how
                            // much was kept.
                            DownloadState.FAILED -> if (entry.bytesDone > 0) stringResource(R.string.stores_dl_failed_kept, formatBytes(entry.bytesDone)) else stringResource(R.string.stores_dl_failed)
                            DownloadState.INSTALLED -> stringResource(R.string.stores_installed_chip)
                            DownloadState.CANCELLED -> stringResource(R.string.stores_dl_cancelled)
                        },
                        color = dimText, fontSize = 12.sp,
                        maxLines = 2, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f, fill = false),
                    )
                    // Speed appears only while running in the download or install stage with a
                    // positive rate. A negative ETA hides the time text.
                    if (entry.state == DownloadState.RUNNING && (entry.stage == DownloadStage.DOWNLOAD || entry.stage == DownloadStage.INSTALL) && entry.speedBps > 0) {
                        Text(formatSpeed(entry.speedBps), color = dimText, fontSize = 12.sp, maxLines = 1)
                        if (entry.etaSeconds >= 0) Text(eta(entry.etaSeconds), color = dimText, fontSize = 12.sp, maxLines = 1)
                    }
                }
            }
            // Action buttons
            Row(
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                when (entry.state) {
                    // Queued entries share the running controls, including the running cancel
                    // path. Paused entries use their own cancel path.
                    DownloadState.RUNNING, DownloadState.QUEUED -> {
                        RoundAction(
                            Icons.Filled.Pause, text = stringResource(R.string.stores_dl_pause),
                            onClick = { DownloadQueue.pause(entry.key) },
                        )
                        CancelAction(onClick = { cancelRunningDownload(context, entry) })
                    }
                    DownloadState.PAUSED -> {
                        RoundAction(
                            Icons.Filled.PlayArrow, text = stringResource(R.string.stores_dl_resume),
                            accent = true,
                            onClick = { resumePausedDownload(context, entry) },
                        )
                        CancelAction(onClick = { cancelPausedDownload(context, entry) })
                    }
                    DownloadState.INSTALLED -> {
                        // The play button fades and scales in after a 420 ms delay.
                        Box(modifier = Modifier.bloomIn(active = true, delayMs = 420)) {
                            RoundAction(
                                Icons.Filled.PlayArrow, text = stringResource(R.string.stores_play),
                                accent = true,
                                onClick = { playInstalledDownload(context, entry, state, actions) },
                            )
                        }
                    }
                    // A failed entry shows the resume label with a refresh icon and retries
                    // through its own path.
                    DownloadState.FAILED -> {
                        RoundAction(
                            Icons.Filled.Refresh, text = stringResource(R.string.stores_dl_resume),
                            accent = true,
                            onClick = { retryFailedDownload(context, entry) },
                        )
                    }
                    // Cancelled entries get no action buttons.
                    DownloadState.CANCELLED -> Unit
                }
            }
        }
    }
}

@Composable
private fun StageBar(entry: DownloadEntry) {
    val p = LocalPalette.current
    val prog = displayProgressFraction(entry.progress)
    val indeterminate = entry.progress.indeterminate
    val track = p.line
    val accent = p.accent
    val barHeight = 10
    // The radius is far larger than the bar height, so both ends of the track and fill are fully
    // rounded.
    val radius = 999
    if (indeterminate) {
        val t = indeterminateProgress()
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight.dp),
        ) {
            drawIntoCanvas {
                val w = size.width
                val h = size.height
                // The track is at most barHeight tall and is centred vertically in the canvas.
                val trackH = h.coerceAtMost(barHeight.toFloat())
                val trackTop = (h - trackH) / 2f
                drawRoundRect(
                    color = track,
                    topLeft = Offset(0f, trackTop),
                    size = Size(w, trackH),
                    cornerRadius = CornerRadius(trackH / 2f),
                )
                val segW = w * 0.30f
                // The segment starts at t times its own width, clamped to the track, and its width
                // is cut to what is left of the track so it never draws past the right edge. For
                // example, with w = 300 the segment is 90 wide; at t = 3, x = 270 and the drawn
                // width is capped to 30.
                val x = (t * segW).coerceIn(0f, w)
                drawRoundRect(
                    color = accent,
                    topLeft = Offset(x, trackTop),
                    size = Size(segW.coerceAtMost(w - x), trackH),
                    cornerRadius = CornerRadius(trackH / 2f),
                )
            }
        }
    } else {
        // Each new progress value eases over 180 ms from the value currently shown, so jumps
        // between updates do not snap.
        val smoothed by animateFloatAsState(
            targetValue = prog,
            animationSpec = tween(durationMillis = 180),
            label = "dl_progress_smooth",
        )
        Canvas(
            modifier = Modifier
                .fillMaxWidth()
                .height(barHeight.dp),
        ) {
            drawIntoCanvas {
                val w = size.width
                val h = size.height
                // Centres the bar vertically in the canvas and never goes above the top edge when
                // the canvas is shorter than the bar.
                val trackY = (h - barHeight).coerceAtLeast(0f) / 2f
                drawRoundRect(
                    color = track,
                    topLeft = Offset(0f, trackY),
                    size = Size(w, barHeight.toFloat()),
                    cornerRadius = CornerRadius(radius.toFloat()),
                )
                val fillW = w * smoothed
                // A fill of one pixel or less is skipped, so a bar at or near zero shows only the
                // track.
                if (fillW > 1f) {
                    drawRoundRect(
                        color = accent,
                        topLeft = Offset(0f, trackY),
                        size = Size(fillW, barHeight.toFloat()),
                        cornerRadius = CornerRadius(radius.toFloat()),
                    )
                }
            }
        }
    }
}

private fun Modifier.bloomIn(active: Boolean, delayMs: Int = 0): Modifier {
    // When inactive, the modifier is returned unchanged, with no animation state.
    if (!active) return this
    // composed gives each element its own remembered Animatable and effect, which the plain
    // modifier chain cannot hold.
    return composed {
        val anim = remember { Animatable(0f) }
        // Keyed on delayMs, so the wait and fade-in restart only when the delay changes. The
        // remembered Animatable keeps its current value across that restart.
        LaunchedEffect(delayMs) {
            if (delayMs > 0) kotlinx.coroutines.delay(delayMs.toLong())
            anim.animateTo(1f, tween(durationMillis = 550, easing = FastOutSlowInEasing))
        }
        // Scale grows from 0.8 to 1.0 while alpha goes from 0 to 1.
        val scale = 0.8f + 0.2f * anim.value
        this.graphicsLayer {
            scaleX = scale
            scaleY = scale
            alpha = anim.value
        }
    }
}

/**
 * Formats whole seconds for display. For example, 45 gives "45s", 125 gives "2m 5s" and 3725 gives
 * "1h 2m", so seconds are dropped once the value reaches an hour. The only caller passes values of
 * 0 or more.
 */
private fun eta(seconds: Long): String = when {
    seconds < 60 -> "${seconds}s"
    seconds < 3600 -> "${seconds / 60}m ${seconds % 60}s"
    else -> "${seconds / 3600}h ${(seconds % 3600) / 60}m"
}
