package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.CubicBezierEasing
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.lerp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.util.lerp
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.DownloadStage
import com.taldevik.launcher.stores.download.DownloadState

private fun cancelDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.cancel(ctx, entry.key)
}

private fun resumeDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.resume(ctx, entry.key)
}

private fun cancelDownloadFromMenu(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.cancel(ctx, entry.key)
}

private fun retryDownload(ctx: Context, entry: DownloadEntry) {
    DownloadQueue.retry(ctx, entry.key)
}

private fun openStoreGame(ctx: Context, entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions) {
    launchStoreGame(ctx, entry.store, entry.id, state, actions)
}

// ── Stage bar ──────────────────────────────────────────────────────────────────
// Four segments — one per real download stage (manifest · download · verify
// · install). Finished stages are solid green, the active stage fills with its live
// progress (an amber "breathing" fill while paused, purple while verifying),
// and upcoming stages are muted.
//
// On install the four segments fuse into one sliding bar that flows green to the
// right (see LaunchedEffect(installed) below): first the inter-segment gaps close
// and every segment settles into an even band, then that band glides right as a
// single rounding pill.

@Composable
private fun StageBar(entry: DownloadEntry) {
    val P = LocalPalette.current
    val scheme = MaterialTheme.colorScheme
    // The order matters: indexes 0 to 3 line up with `pop` and the four drawn segments.
    val stages = listOf(DownloadStage.MANIFEST, DownloadStage.DOWNLOAD, DownloadStage.VERIFY, DownloadStage.INSTALL)
    val installed = entry.state == DownloadState.INSTALLED

    // Live fraction (0..1) per stage. The active stage shows real byte progress, or
    // a small stub when the fraction is negative; finished stages are full, upcoming empty.
    val active = stages.map { !installed && entry.stage == it }
    val raw = stages.mapIndexed { i, s ->
        when {
            // A negative fraction still draws a 4% sliver, so the active segment is never blank.
            active[i] -> entry.stageFraction.let { if (it < 0f) 0.04f else it }
            entry.passed(s) -> 1f
            // The DONE stage is excluded here, so once the entry is DONE every segment falls
            // through to full.
            s.ordinal >= entry.stage.ordinal && entry.stage != DownloadStage.DONE -> 0f
            else -> 1f // earlier stages, or every stage once DONE
        }
    }
    // A stage is "done" once it is no longer active and full; it then settles green.
    val done = raw.mapIndexed { i, r -> !active[i] && r >= 1f }

    val animFrac = raw.mapIndexed { i, target ->
        animateFloatAsState(
            target,
            Motion.sp(0.8f, 300f),
            label = "stage$i",
        )
    }

    // "Done pop": when a segment flips to done, scale its height up then spring it back.
    val pop = remember { List(4) { Animatable(1f) } }
    // Seeded from the first composition's done flags, so segments that are already finished when
    // the bar first appears do not pop. Only a later false-to-true flip does.
    val wasDone = remember { done.toBooleanArray() }
    done.forEachIndexed { i, isDone ->
        LaunchedEffect(i, isDone) {
            if (isDone && !wasDone[i] && Motion.scale > 0f) {
                pop[i].animateTo(1.6f, Motion.tw(90))
                pop[i].animateTo(1f, Motion.sp(0.45f, 600f))
            }
            // Recorded even when the pop is skipped, so a zero Motion.scale never leaves a stale
            // flag that would pop later.
            wasDone[i] = isDone
        }
    }

    // Install merge: 0 = four separate segments, 1 = one fused green bar.
    val merge = remember { Animatable(0f) }
    LaunchedEffect(installed) {
        if (installed) merge.animateTo(1f, Motion.tw(520, easing = CubicBezierEasing(0.6f, 0f, 0.15f, 1f)))
    }

    // While paused the active segment's amber fill breathes in alpha.
    val paused = entry.state == DownloadState.PAUSED
    val breathe = breathing(paused)

    val verifyGood = Color(0xFF9B6DFF)
    val blue2 = Color(0xFFFFC24D)

    Canvas(modifier = Modifier.fillMaxWidth().height(10.dp)) {
        val trackH = 6.dp.toPx()
        val cy = size.height / 2f
        val m = merge.value
        // The merge runs in two halves. Values from 0 to 0.5 close the gaps, and values from 0.5
        // to 1 slide the bar.
        if (m < 0.5f) {
            // ── Phase 1: the four segments close their gaps and settle to even widths. ──
            val g = (m * 2f).coerceIn(0f, 1f)
            val gap = 3.dp.toPx() * (1f - g)
            // Three gaps sit between four segments. For example, on a 400px width with a 6px gap,
            // each segment is (400 - 18) / 4 = 95.5px; once the gap reaches zero, each is 100px.
            val segW = (size.width - 3f * gap) / 4f
            for (i in 0 until 4) {
                val x0 = i * (segW + gap)
                val r = CornerRadius(trackH / 2f, trackH / 2f)
                drawRoundRect(
                    scheme.surfaceVariant,
                    Offset(x0, cy - trackH / 2f),
                    Size(segW, trackH),
                    cornerRadius = r,
                )
                val fillColor = when {
                    done[i] -> P.good
                    active[i] && paused -> blue2.copy(alpha = breathe)
                    active[i] && stages[i] == DownloadStage.VERIFY -> verifyGood
                    else -> P.signal
                }
                // As g reaches 1, every segment fills fully and blends to green, so phase 2 starts
                // from one solid band.
                val frac = lerp(animFrac[i].value.coerceIn(0f, 1f), 1f, g)
                // A pop of 1.6 on the 6dp track gives 9.6dp, which still fits inside the 10dp
                // canvas.
                val trackFull = pop[i].value * trackH
                // A zero fill is skipped entirely, leaving only the track.
                if (frac > 0f) {
                    drawRoundRect(
                        lerp(fillColor, P.good, g),
                        Offset(x0, cy - trackFull / 2f),
                        Size(segW * frac, trackFull),
                        cornerRadius = CornerRadius(trackFull / 2f, trackFull / 2f),
                    )
                }
            }
        } else {
            // ── Phase 2: the even band glides right as a single rounding green bar. ──
            val p = ((m - 0.5f) * 2f).coerceIn(0f, 1f)
            val full = 10.dp.toPx()
            // The left edge moves right until the bar is exactly `full` wide and `full` tall, a
            // round dot at the right end. Alpha fades from 1 to 0.6 on the way.
            val x = lerp(0f, size.width - full, p)
            val h = lerp(trackH, full, p)
            drawRoundRect(
                P.good,
                Offset(x, cy - h / 2f),
                Size(size.width - x, h),
                cornerRadius = CornerRadius(h / 2f, h / 2f),
                alpha = 1f - p * 0.4f,
            )
        }
    }
}
