package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R

@Composable
private fun RemoveButton(packageName: String, appName: String, enabled: Boolean) {
  val context = LocalContext.current
  val scheme = MaterialTheme.colorScheme
  val label = stringResource(R.string.store_remove)
  // Stays null until the first layout pass, so a click that arrives before the button is
  // positioned is ignored.
  var anchor by remember { mutableStateOf<Rect?>(null) }

  // Bounds are in root coordinates and refresh on every relayout, so the prompt always anchors to
  // where the button sits now.
  Box(modifier = Modifier.onGloballyPositioned { anchor = it.boundsInRoot() }, contentAlignment = Alignment.TopStart) {
    // The early return skips the prompt rather than placing it with no anchor.
    SecondaryButton(label, enabled = enabled, onClick = {
      val a = anchor ?: return@SecondaryButton
      Steps.ask(StepAsk(
        at = a,
        side = StepSide.Right,
        accent = scheme.error,
        radius = 12.dp,
        step = 3,
        header = {
          Text(label, color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        },
        icon = {
          Icon(Icons.Outlined.Delete, contentDescription = label, tint = scheme.error, modifier = Modifier.size(18.dp))
          Spacer(Modifier.width(6.dp))
          ControllerButtonHint(kind = "B", color = scheme.error)
          Spacer(Modifier.width(6.dp))
          Text(appName, modifier = Modifier.widthIn(max = 150.dp),
            color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
          Spacer(Modifier.width(6.dp))
          Text(context.getString(R.string.step_remove_ring, packageName),
            color = scheme.onBackground, fontSize = 12.sp, fontWeight = FontWeight.SemiBold)
        },
      ))
    })
  }
}

@Composable
private fun SmallLink(text: String, enabled: Boolean = true, onClick: () -> Unit) {
  val scheme = MaterialTheme.colorScheme
  val palette = LocalPalette.current
  // One source feeds hover, click and rememberHot, so the highlight follows whichever input last
  // touched the link.
  val interaction = remember { MutableInteractionSource() }
  // Gating on enabled means a disabled link never glows or brightens, even when hovered.
  val hot = rememberHot(interaction) && enabled
  // D-pad / hover focus is shown by the shared glow border.
  val focusShape = RoundedCornerShape(8.dp)
  // With 12dp vertical padding and a 44dp minimum height, the tap and focus target stays usable
  // for 12sp text. Clip comes before the border so both follow the same 8dp shape.
  Text(
    text,
    modifier = Modifier
      .heightIn(min = 44.dp)
      .clip(focusShape)
      .glideBorder(
        active = hot, shape = focusShape, color = palette.signal,
      )
      .hoverable(interaction)
      .clickable(interactionSource = interaction, indication = LocalIndication.current,
        enabled = enabled, role = Role.Button, onClick = onClick)
      .controllerConfirm(enabled = enabled, onClick = onClick)
      .padding(horizontal = 8.dp, vertical = 12.dp),
    color =
      if (!enabled) scheme.onSurfaceVariant.copy(alpha = 0.5f)
      else if (hot) scheme.onBackground
      else scheme.onSurfaceVariant,
    fontSize = 12.sp,
    fontWeight = FontWeight.SemiBold,
    maxLines = 1,
  )
}

@Composable
fun AppIcon(model: Any?, name: String, size: Int) {
  val scheme = MaterialTheme.colorScheme
  // Corner radius and fallback glyph use integer division. For size 48, the radius is 9dp and the
  // glyph 24dp.
  Box(
    modifier = Modifier
      .size(size.dp)
      .clip(RoundedCornerShape((size / 5).dp))
      .background(if (model != null) Color.Transparent else scheme.surfaceVariant),
    contentAlignment = Alignment.Center,
  ) {
    // With no model, a tinted placeholder tile is drawn instead of an image.
    if (model == null) {
      Icon(Icons.Outlined.Apps, contentDescription = null,
        modifier = Modifier.size((size / 2).dp), tint = scheme.onSurfaceVariant)
    } else {
      AsyncImage(model = model, contentDescription = name,
        modifier = Modifier.size(size.dp),
        // `Fit` keeps the whole icon visible inside the tile.
        contentScale = ContentScale.Fit)
    }
  }
}
