package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.animation.slideInVertically
import androidx.compose.animation.slideOutVertically
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage

import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionEvents
import com.taldevik.launcher.stores.AchievementNotifications

import kotlinx.coroutines.delay

/**
 * Launcher-menu achievement unlock toast.
 *
 * An overlay anchored to the bottom-end corner that shows the front entry of
 * [AchievementNotifications.pending].
 *
 * Entrance / exit are a small vertical slide + fade driven by [Motion.tw].
 *
 * Auto-dismiss after [SHOW_MS]. The `LaunchedEffect` is keyed on the unlock so a fresh unlock
 * re-triggers the show → dismiss cycle, and the timed dismiss calls
 * [AchievementNotifications.dismiss] for that unlock.
 */
@Composable
fun AchievementNotificationOverlay() {
    val unlock = AchievementNotifications.pending.firstOrNull()
    // Keyed on the unlock, so each new front entry starts hidden and its entrance animates instead
    // of the card appearing already shown.
    val visible = remember(unlock) { mutableStateOf(false) }

    // Show, hide, then dismiss this unlock once the exit animation has played.
    LaunchedEffect(unlock) {
        // An empty queue shows nothing and schedules no dismiss.
        if (unlock == null) return@LaunchedEffect
        visible.value = true
        // Record that the unlock toast appeared, keyed by the achievement id.
        SessionEvents.record(
            "achievement.notification-shown",
            mapOf("achievementId" to unlock.id),
        )
        // If the queue's front entry changes during this wait, the effect restarts for the new
        // unlock and this dismiss never runs.
        delay(SHOW_MS)
        visible.value = false
        // Wait out the exit animation, then drop this unlock.
        delay(Motion.ms(220))
        // Dismissing only after the exit delay keeps this unlock at the front while the card
        // slides out; dismissing earlier would swap the card's content mid-animation. Unscaled,
        // the cycle runs 5 000 ms shown plus 220 ms exit, so it dismisses about 5 220 ms after
        // start.
        AchievementNotifications.dismiss(unlock)
    }

    // The 20 dp padding keeps the toast off the screen edge at the bottom-end corner.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        contentAlignment = Alignment.BottomEnd,
    ) {
        // The enter slide starts half the card's height below its resting place, and the exit
        // slide moves a third of its height down. The exit fade (180 ms) ends before the 220 ms
        // slide, which sets the dismiss delay.
        AnimatedVisibility(
            visible = visible.value,
            enter = fadeIn(Motion.tw(ENTER_MS)) +
                slideInVertically(Motion.tw(300)) { it / 2 },
            exit = fadeOut(Motion.tw(EXIT_MS)) +
                slideOutVertically(Motion.tw(220)) { it / 3 },
        ) {
            // The lambda reads `unlock` from this composition, so the card still has content while
            // it animates out.
            unlock?.let { AchievementNotificationCard(it) }
        }
    }
}

/**
 * The unlock card: a trophy badge (with the unlock icon loaded over it via Coil when present), an
 * "achievement unlocked" eyebrow, the name (at most 2 lines), and the game.
 */
@Composable
private fun AchievementNotificationCard(unlock: AchievementNotifications.Unlock) {
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(16.dp)
    Row(
        modifier = Modifier
            .widthIn(max = 360.dp)
            .clip(shape)
            .background(palette.surface.copy(alpha = 0.97f))
            .border(1.dp, palette.signal.copy(alpha = 0.65f), shape)
            .padding(14.dp)
            .testTag("achievement-notification"),
        horizontalArrangement = Arrangement.spacedBy(12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Trophy badge / icon — labelled by the name in the column beside it.
        Box(
            modifier = Modifier
                .size(48.dp)
                .clip(RoundedCornerShape(10.dp))
                .background(palette.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            // The trophy is drawn first and the icon is cropped over it, so the trophy stays
            // visible when there is no icon or nothing loads.
            Trophy(size = 26.dp)
            // Best-effort icon overlay; decorative (the name carries the meaning).
            unlock.icon?.let {
                AsyncImage(
                    model = it,
                    contentDescription = null,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = ContentScale.Crop,
                )
            }
        }
        Column(
            modifier = Modifier.weight(1f),
            verticalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(5.dp)) {
                Trophy(size = 13.dp)
                Text(
                    stringResource(R.string.achievement_unlocked).uppercase(),
                    color = palette.signal,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 0.8.sp,
                )
            }
            Text(
                unlock.name,
                color = palette.onBackground,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 2,
                overflow = TextOverflow.Ellipsis,
            )
            // A blank game name drops the line entirely rather than leaving an empty row.
            if (unlock.game.isNotBlank()) {
                Text(
                    unlock.game,
                    color = palette.onSurfaceVariant,
                    fontSize = 12.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
    }
}

/** Show duration before auto-dismiss (5 s). */
private const val SHOW_MS = 5_000L

/** Enter fade duration via the [Motion] seam. */
private const val ENTER_MS = 220

/** Exit fade duration via the [Motion] seam. */
private const val EXIT_MS = 180

@Preview(showBackground = true, widthDp = 400, heightDp = 240)
@Composable
private fun AchievementNotificationPreview() {
    TaldeVikTheme {
        Surface {
            Box(Modifier.fillMaxSize().padding(8.dp), contentAlignment = Alignment.BottomCenter) {
                AchievementNotificationCard(
                    AchievementNotifications.Unlock(
                        client = "1",
                        id = "server",
                        name = "Secrets of the Dragonblood",
                        description = "",
                        icon = null,
                        game = "Elden Ring",
                    ),
                )
            }
        }
    }
}
