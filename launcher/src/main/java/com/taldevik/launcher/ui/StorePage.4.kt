package com.taldevik.launcher.ui

import android.os.Build
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.interaction.collectIsPressedAsState
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Apps
import androidx.compose.material.icons.outlined.Verified
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.blur
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.store.StoreState
import java.util.HashMap

// The card drawn for one app in the store: its icon or fallback glyph, the
// install, busy and update badge, its name and its summary.
@Composable
private fun AppCard(
    app: CardApp,
    width: Dp,
    autoFocus: Boolean,
    iconRects: HashMap<String, Rect>,
    onClick: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // The card grows while hot and shrinks while pressed.
    val src = remember { MutableInteractionSource() }
    val focused = rememberHot(src)
    // Pressed wins over hot, so a hot card being pressed shrinks to 0.96 rather than growing.
    val scale by animateFloatAsState(
        if (src.collectIsPressedAsState().value) 0.96f else if (focused) 1.03f else 1f,
        Motion.sp(0.5f, 1500f),
        label = "cardScale",
    )
    val shape = RoundedCornerShape(16.dp)
    val installed = StoreState.installed.any { it.id == app.id }
    val hasUpdate = StoreState.updates.contains(app.id)
    val isBusy = StoreState.busy == app.id
    // The icon area is 62% of the card width, so a 160dp card gets a 99.2dp area, a 61.5dp icon
    // and an 49.6dp fallback glyph.
    val iconH = width * 0.62f
    Column(
        modifier = Modifier
            .width(width)
            .paneItem("tile:store:${app.id}")
            .then(if (autoFocus) Modifier.firstTile() else Modifier)
            .graphicsLayer {
                // Scaling in the graphics layer leaves the measured size unchanged, so
                // neighbouring cards never shift while one animates.
                scaleX = scale; scaleY = scale
            }
            .clip(shape)
            .background(if (focused) palette.signal.copy(alpha = 0.10f) else colors.surface)
            .glideBorder(focused, shape, palette.signal, palette.line)
            .hoverable(src)
            .clickable(interactionSource = src, indication = LocalIndication.current,
                role = Role.Button, onClick = onClick)
            .controllerConfirm { onClick() }
            .semantics { contentDescription = app.name },
    ) {
        // Records this icon area's bounds in root coordinates under the app id on every layout
        // pass, overwriting the previous entry in the caller's map.
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .height(iconH)
                .onGloballyPositioned { coords ->
                    iconRects[app.id] = coords.boundsInRoot()
                }
                .clip(RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp))
                .background(Color(0xFF0B2E2B)),
            contentAlignment = Alignment.Center,
        ) {
            if (app.icon != null) {
                // Backdrop copy of the icon: enlarged 1.8x, cropped and faded. Modifier.blur only
                // takes effect from Android 12 (API 31), so older devices get it unblurred.
                AsyncImage(
                    model = app.icon,
                    contentDescription = null,
                    modifier = Modifier
                        .fillMaxSize()
                        .graphicsLayer {
                            scaleX = 1.8f
                            scaleY = 1.8f
                            alpha = 0.55f
                        }
                        .let { blurred ->
                            if (Build.VERSION.SDK_INT >= 31) blurred.blur(18.dp) else blurred
                        },
                    contentScale = ContentScale.Crop,
                )
                // Dark scrim drawn between the backdrop and the sharp icon; Box children stack in
                // order, so moving it would cover the icon or stop dimming the backdrop.
                Box(
                    modifier = Modifier
                        .fillMaxSize()
                        .background(Color.Black.copy(alpha = 0.35f)),
                )
                AsyncImage(
                    model = app.icon,
                    contentDescription = null,
                    modifier = Modifier.size(iconH * 0.62f),
                    contentScale = ContentScale.Fit,
                )
            } else {
                Icon(
                    imageVector = Icons.Outlined.Apps,
                    contentDescription = null,
                    modifier = Modifier.size(iconH * 0.5f),
                    tint = colors.onSurfaceVariant,
                )
            }
            Box(
                modifier = Modifier
                    .align(Alignment.TopEnd)
                    .padding(6.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                if (isBusy) {
                    Box(
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(Color.Black.copy(alpha = 0.55f))
                            .padding(4.dp),
                        contentAlignment = Alignment.TopStart,
                    ) {
                        // A negative percent means progress is unknown, so an indeterminate
                        // spinner is shown; otherwise percent is treated as 0–100, so 40 draws 0.4
                        // of the ring.
                        if (StoreState.percent >= 0) {
                            CircularProgressIndicator(
                                progress = { StoreState.percent / 100f },
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = palette.signal,
                                trackColor = palette.signal.copy(alpha = 0.25f),
                            )
                        } else {
                            CircularProgressIndicator(
                                modifier = Modifier.size(16.dp),
                                strokeWidth = 2.dp,
                                color = palette.signal,
                            )
                        }
                    }
                } else {
                    // Badge precedence is busy, then update, then installed, then get. An
                    // installed app with an update shows the update label in the signal colour;
                    // the good colour is used only when installed with no update.
                    val badge = when {
                        hasUpdate -> stringResource(R.string.common_update)
                        installed -> "✓"
                        else -> stringResource(R.string.comp_get)
                    }
                    Text(
                        text = badge,
                        modifier = Modifier
                            .clip(RoundedCornerShape(99.dp))
                            .background(if (installed && !hasUpdate) palette.good else palette.signal)
                            .padding(horizontal = 8.dp, vertical = 2.dp),
                        color = if (installed && !hasUpdate) flathubInk else palette.onSignal,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.Bold,
                        maxLines = 1,
                    )
                }
            }
        }
        Column(modifier = Modifier
            .fillMaxWidth()
            .padding(start = 10.dp, end = 10.dp, top = 8.dp, bottom = 10.dp)) {
            Row(verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                Text(app.name, color = colors.onBackground, fontSize = 13.5.sp,
                    fontWeight = FontWeight.SemiBold, maxLines = 2,
                    overflow = TextOverflow.Ellipsis, lineHeight = 17.sp,
                    modifier = Modifier.weight(1f, fill = false))
                if (app.verified) {
                    Icon(Icons.Outlined.Verified,
                        contentDescription = stringResource(R.string.store_verified),
                        tint = palette.signal,
                        modifier = Modifier.padding(top = 2.dp).size(13.dp))
                }
            }
            // A null summary becomes empty text, and minLines = 2 keeps every card the same height
            // whether its summary is missing, short or long.
            Text(app.summary.orEmpty(), color = colors.onSurfaceVariant, fontSize = 12.sp,
                maxLines = 2, minLines = 2, overflow = TextOverflow.Ellipsis, lineHeight = 15.sp,
                modifier = Modifier.padding(top = 3.dp))
        }
    }
}

/**
 * Square store icon with fallbacks in order: the loaded icon, the app's glyph, then the first
 * character of the name, which is blank for an empty name.
 */
@Composable
private fun StoreAppIcon(
    app: FlathubApp,
    size: Dp,
) {
    val palette = StoreIcons.paletteFor(app.id)
    val glyph = StoreIcons.glyphFor(app.id)
    val colors = MaterialTheme.colorScheme
    Box(
        modifier = Modifier
            .size(size)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(palette.base)),
        contentAlignment = Alignment.Center,
    ) {
        if (app.icon != null) {
            AsyncImage(model = app.icon, contentDescription = null, modifier = Modifier.size(size), contentScale = ContentScale.Fit)
        } else if (glyph != null) {
            Icon(glyph, contentDescription = null, tint = colors.onSurface, modifier = Modifier.size(size * 0.5f))
        } else {
            // Letter size follows the box size, so a 48dp box gets a 21.6sp letter.
            Text(
                text = app.name.take(1),
                color = colors.onSurface,
                fontSize = (size.value * 0.45f).sp,
                fontWeight = FontWeight.SemiBold,
            )
        }
    }
}

/**
 * Small rounded label in the surface-variant colours.
 */
@Composable
private fun StatPill(text: String) {
    val colors = MaterialTheme.colorScheme
    Text(
        text = text,
        modifier = Modifier
            .clip(RoundedCornerShape(99.dp))
            .background(colors.surfaceVariant)
            .padding(horizontal = 8.dp, vertical = 2.dp),
        color = colors.onSurfaceVariant,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
    )
}
