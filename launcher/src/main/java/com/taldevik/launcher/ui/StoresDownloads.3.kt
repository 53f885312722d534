package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadState
import kotlinx.coroutines.delay

@Composable
private fun FinishedRow(entry: DownloadEntry, state: FrontEndState, actions: FrontEndActions, bloom: Boolean = false) {
  val ctx = LocalContext.current
  ArtStrip(cover = entry.cover, name = entry.name) {
    // Weight without fill lets a long name shrink and ellipsize so the chips stay visible.
    Text(
      entry.name,
      color = Color.White,
      fontWeight = FontWeight.Bold,
      fontSize = 13.sp,
      maxLines = 1,
      overflow = TextOverflow.Ellipsis,
      modifier = Modifier.weight(1f, fill = false),
    )
    SourceChip(entry.store.id, true)
    // Any state other than INSTALLED shows the cancelled label.
    Text(
      stringResource(if (entry.state == DownloadState.INSTALLED) R.string.stores_installed_chip else R.string.stores_dl_cancelled),
      color = Color.White.copy(alpha = 0.72f),
      fontSize = 12.sp,
      maxLines = 1,
    )
    Spacer(Modifier.weight(1f))
    if (entry.state == DownloadState.INSTALLED) {
      // The play button blooms in when requested (bloom).
      Box(Modifier.bloomIn(bloom, 1050)) {
        RoundAction(
          icon = Icons.Filled.PlayArrow, label = stringResource(R.string.stores_play),
          primary = true, onClick = { launchStoreGame(ctx, entry.store, entry.id, state, actions) },
        )
      }
    }
  }
}

/** Scales and fades in on first composition when [active] and animations are enabled
 * (Motion.scale > 0); otherwise starts fully shown. */
private fun Modifier.bloomIn(active: Boolean, waitMs: Int): Modifier = composed {
  // The start value is fixed on first composition only, so a later change to active or
  // Motion.scale neither hides nor re-animates the element.
  val scale = remember { Animatable(if (active && Motion.scale > 0f) 0f else 1f) }
  // Keyed on Unit, this runs once per entry into composition; when the start value is already 1f,
  // animateTo(1f) leaves it unchanged.
  LaunchedEffect(Unit) {
    delay(waitMs.toLong())
    scale.animateTo(1f)
  }
  graphicsLayer {
    scaleX = scale.value
    scaleY = scale.value
    // Alpha is clamped to 0..1 so any scale value stays a valid opacity.
    alpha = scale.value.coerceIn(0f, 1f)
  }
}
