/*
 * Renders a floating editor panel for one on-screen key, with a header row, a type/shape/toggle
 * row, an optional directions row and size/opacity sliders. All key settings come in as parameters
 * and go out through callbacks, so the panel holds no key state of its own. The only local state
 * is the drag offset, which is reset whenever `codes` changes. Picking an image goes through the
 * system content picker, then `importImage` downsamples it, writes a PNG under
 * `filesDir/screenkeys` and hands the file name to `onImage`.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.AddPhotoAlternate
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.DragIndicator
import androidx.compose.material.icons.filled.ImageNotSupported
import androidx.compose.material.icons.filled.Keyboard
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.pcKeyLabel
import com.taldevik.launcher.input.screenKeyDirections
import java.io.File
import kotlin.math.roundToInt

/**
 * Caps the panel's width and is also the width used to clamp horizontal dragging, so changing it
 * changes both.
 */
private val PANEL_WIDTH = 600.dp
private val CHIP_PADDING = PaddingValues(horizontal = 6.dp, vertical = 2.dp)

/**
 * Editor panel for one on-screen key. It docks to the top or bottom edge and can be
 * dragged by its handle.
 */
@Composable
fun ScreenKeyEditor(
    codes: List<Int>,
    keyY: Float,
    size: Int,
    opacity: Float,
    shape: Int,
    toggle: Boolean,
    labels: Boolean,
    text: String,
    hasImage: Boolean,
    onResize: (Int) -> Unit,
    onOpacity: (Float) -> Unit,
    onShape: (Int) -> Unit,
    onToggle: (Boolean) -> Unit,
    onLabels: (Boolean) -> Unit,
    onText: (String) -> Unit,
    onImage: (path: String) -> Unit,
    onClearImage: () -> Unit,
    onBind: () -> Unit,
    onTextFocus: () -> Unit,
    onTextBlur: () -> Unit,
    onDirection: (Int) -> Unit,
    onRemove: () -> Unit,
    onDismiss: () -> Unit,
) {
    val p = LocalPalette.current
    val context = LocalContext.current
    // Keyed on `codes`, so a key with a different code list (compared by list equality) starts
    // with the panel back at its docked spot.
    var offset by remember(codes) { mutableStateOf(Offset.Zero) }
    val density = LocalDensity.current
    val configuration = LocalConfiguration.current
    // The screen size from `Configuration` is in dp, so both dimensions are multiplied by the
    // density to match the pixel units of drag deltas.
    val panelWidthPx = with(density) { PANEL_WIDTH.toPx() }
    val screenWidthPx = configuration.screenWidthDp * density.density
    val screenHeightPx = configuration.screenHeightDp * density.density
    // A `keyY` above 0.45 docks the panel to the top edge; 0.45 or below docks it to the bottom.
    // For example, 0.6 gives TopCenter.
    val dockTop = keyY > 0.45f
    // Shapes up to 3 are plain buttons; higher values are trigger, d-pad and stick
    val button = shape <= 3

    // Direction labels for the current shape; index `i` in this list pairs with `codes[i]` in the
    // directions row below.
    val dirs = screenKeyDirections(shape)
    // A cancelled picker delivers a null `uri`, and a failed import returns null, so `onImage` is
    // only called with a written file name.
    val pickImage = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        uri?.let { importImage(context, it, codes)?.let(onImage) }
    }

    // Fills the area inside the system bars so the docking alignment is measured from the visible
    // edges.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .systemBarsPadding()
            .padding(horizontal = 10.dp, vertical = 6.dp),
        contentAlignment = if (dockTop) Alignment.TopCenter else Alignment.BottomCenter,
    ) {
        // The offset is applied after sizing, so dragging moves where the panel is drawn without
        // changing its layout.
        Surface(
            modifier = Modifier
                .widthIn(max = PANEL_WIDTH)
                .fillMaxWidth()
                .offset { IntOffset(offset.x.roundToInt(), offset.y.roundToInt()) },
            shape = RoundedCornerShape(18.dp),
            color = p.background,
            contentColor = p.onBackground,
            border = BorderStroke(1.dp, p.line2),
        ) {
            Column(Modifier.padding(start = 10.dp, top = 2.dp, end = 6.dp, bottom = 6.dp)) {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Icon(
                        Icons.Default.DragIndicator,
                        contentDescription = null,
                        tint = p.onBackground.copy(alpha = 0.45f),
                        modifier = Modifier.pointerInput(panelWidthPx, screenWidthPx, screenHeightPx) {
                            detectDragGestures { change, drag ->
                                change.consume()
                                // Horizontal room is split evenly on both sides of centre. For a
                                // 1080px screen and a 600px panel, `maxX` is 240, so x stays in
                                // -240..240. If the panel is wider than the screen, `maxX` is 0
                                // and the panel cannot move sideways.
                                val maxX = ((screenWidthPx - panelWidthPx) / 2f).coerceAtLeast(0f)
                                val next = offset + drag
                                // A top-docked panel may only move down (0..height), and a
                                // bottom-docked one only up (-height..0), so it can't be pushed
                                // past its docking edge.
                                offset = Offset(
                                    next.x.coerceIn(-maxX, maxX),
                                    if (dockTop) next.y.coerceIn(0f, screenHeightPx)
                                    else next.y.coerceIn(-screenHeightPx, 0f),
                                )
                            }
                        },
                    )
                    Box(
                        Modifier
                            .weight(1f)
                            .height(36.dp)
                            .background(p.line2.copy(alpha = 0.24f), RoundedCornerShape(9.dp))
                            .padding(horizontal = 10.dp),
                        contentAlignment = Alignment.CenterStart,
                    ) {
                        BasicTextField(
                            value = text,
                            onValueChange = { onText(it.take(24)) },
                            singleLine = true,
                            textStyle = TextStyle(color = p.onBackground, fontSize = 13.sp, fontWeight = FontWeight.Medium),
                            cursorBrush = SolidColor(p.primary),
                            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
                            modifier = Modifier
                                .fillMaxWidth()
                                .onFocusChanged {
                                    // Every focus change maps to exactly one of the two callbacks.
                                    if (it.isFocused) onTextFocus() else onTextBlur()
                                }
                                .focusGlide(),
                        )
                        // A placeholder is drawn in the same Box, on top of the field, only while
                        // the text is empty.
                        if (text.isEmpty()) {
                            Text(stringResource(R.string.screen_key_text), color = p.onBackground.copy(alpha = 0.4f), style = MaterialTheme.typography.bodySmall)
                        }
                    }
                    // Rebinding is offered only for plain button shapes (0..3); other shapes bind
                    // per direction in the directions row.
                    if (button) {
                        IconButton(onClick = onBind, Modifier.width(38.dp).focusGlide(CircleShape)) {
                            Icon(Icons.Default.Keyboard, contentDescription = stringResource(R.string.rebind_key))
                        }
                    }
                    IconButton(onClick = { pickImage.launch("image/*") }, Modifier.width(38.dp).focusGlide(CircleShape)) {
                        Icon(Icons.Default.AddPhotoAlternate, contentDescription = stringResource(R.string.screen_key_image))
                    }
                    if (hasImage) {
                        IconButton(onClick = onClearImage, Modifier.width(34.dp).focusGlide(CircleShape)) {
                            Icon(Icons.Default.ImageNotSupported, contentDescription = stringResource(R.string.screen_key_image_clear))
                        }
                    }
                    IconButton(onClick = onRemove, Modifier.width(38.dp).focusGlide(CircleShape)) {
                        Icon(Icons.Default.Delete, contentDescription = stringResource(R.string.screen_key_remove))
                    }
                    IconButton(onClick = onDismiss, Modifier.width(34.dp).focusGlide(CircleShape)) {
                        Icon(Icons.Default.Close, contentDescription = null)
                    }
                }

                Row(Modifier.fillMaxWidth().padding(vertical = 2.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(4.dp)) {
                    // The first chip's id is null while the key is a button and 0 otherwise.
                    // Tapping it while already a button resends the current shape, so a circle (2)
                    // stays a circle. Tapping it from a trigger, d-pad or stick sends 0, which is
                    // pill. The other three chips set their shape id directly.
                    listOf(
                        (if (button) null else 0) to R.string.screen_key_type_button,
                        4 to R.string.screen_key_shape_trigger,
                        5 to R.string.touch_dpad,
                        6 to R.string.deck_surface_stick,
                    ).forEach { (id, label) ->
                        val selected = if (id == null) button else id == shape
                        Chip(stringResource(label), selected, Modifier.weight(1f)) {
                            if (id == null) {
                                onShape(if (button) shape else 0)
                            } else onShape(id)
                        }
                    }
                    Box(Modifier.width(1.dp).height(20.dp).background(p.line2))
                    // Outline chips stay visible for every shape but are clickable and selectable
                    // only while the key is a button.
                    listOf(
                        0 to R.string.screen_key_shape_pill,
                        1 to R.string.screen_key_shape_round,
                        2 to R.string.screen_key_shape_circle,
                        3 to R.string.screen_key_shape_rect,
                    ).forEach { (id, label) ->
                        Chip(stringResource(label), selected = button && shape == id, Modifier.weight(1f), enabled = button) {
                            onShape(id)
                        }
                    }
                    Box(Modifier.width(1.dp).height(20.dp).background(p.line2))
                    // Label and switch for the `toggle` flag.
                    Text(
                        stringResource(R.string.screen_key_toggle),
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 1,
                        modifier = Modifier.padding(start = 6.dp, end = 2.dp),
                    )
                    Switch(
                        checked = toggle,
                        onCheckedChange = onToggle,
                        modifier = Modifier.height(30.dp).focusGlide(),
                    )
                }

                // This row appears only for shapes whose direction list is non-empty.
                if (dirs.isNotEmpty()) {
                    Row(
                        Modifier.fillMaxWidth().padding(vertical = 2.dp),
                        verticalAlignment = Alignment.CenterVertically,
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                    ) {
                        dirs.forEachIndexed { i, dir ->
                            val dirCode = codes.getOrElse(i) { 0 }
                            val label = dir + if (dirCode == 0) "" else " ${pcKeyLabel(context, dirCode)}"
                            Chip(label, selected = dirCode != 0, Modifier.weight(1f)) { onDirection(i) }
                        }
                        // This switch drives the `labels` flag, although its caption reuses the
                        // same text resource as the placeholder of the text field.
                        Text(
                            stringResource(R.string.screen_key_text),
                            modifier = Modifier.padding(start = 6.dp, end = 2.dp),
                            maxLines = 1,
                            style = MaterialTheme.typography.bodySmall,
                        )
                        Switch(
                            checked = labels,
                            onCheckedChange = onLabels,
                            modifier = Modifier.height(30.dp).focusGlide(),
                        )
                    }
                }

                Row(Modifier.fillMaxWidth().padding(top = 2.dp, bottom = 0.dp), verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                    // Size runs 24..140 and is rounded before reporting, so the slider's 87.6 is
                    // sent as 88.
                    KeySlider(
                        label = stringResource(R.string.screen_key_size),
                        value = size.toString(),
                        position = size.toFloat(),
                        min = 24f,
                        max = 140f,
                        modifier = Modifier.weight(1f),
                        onChange = { onResize(it.roundToInt()) },
                    )
                    // Opacity runs 0.2..1 and is shown as a rounded percent, e.g. 0.856 is shown
                    // as "86%".
                    KeySlider(
                        label = stringResource(R.string.screen_key_opacity),
                        value = "${(opacity * 100).roundToInt()}%",
                        position = opacity,
                        min = 0.2f,
                        max = 1f,
                        modifier = Modifier.weight(1f),
                        onChange = onOpacity,
                    )
                }
            }
        }
    }
}

/**
 * Lays out a caption, a slider that takes the remaining width, and a readout 32dp wide. The fixed
 * readout width keeps the slider from resizing as the value text changes. `position` is passed
 * straight to the Slider, with `min..max` as its range.
 */
@Composable
private fun KeySlider(
    label: String,
    value: String,
    position: Float,
    min: Float,
    max: Float,
    modifier: Modifier,
    onChange: (Float) -> Unit,
) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Text(label, style = MaterialTheme.typography.bodySmall, maxLines = 1)
        Slider(
            value = position,
            onValueChange = onChange,
            valueRange = min..max,
            modifier = Modifier.weight(1f).height(28.dp).focusGlide(),
        )
        Text(
            value,
            style = MaterialTheme.typography.bodySmall,
            modifier = Modifier.width(32.dp),
            fontWeight = FontWeight.SemiBold,
            maxLines = 1,
        )
    }
}

/**
 * Draws a pill-shaped option: a tinted background when selected, and a text colour chosen by
 * priority (disabled first, then selected, then normal). When disabled, it still draws and takes
 * focus styling but ignores clicks.
 */
@Composable
private fun Chip(label: String, selected: Boolean, modifier: Modifier = Modifier, enabled: Boolean = true, onClick: () -> Unit) {
    val p = LocalPalette.current
    Box(
        modifier
            .background(if (selected) p.primary.copy(alpha = 0.18f) else p.line2.copy(alpha = 0.28f), CircleShape)
            .focusGlide(RoundedCornerShape(8.dp))
            .clickable(enabled = enabled, onClick = onClick)
            .padding(vertical = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            label,
            style = MaterialTheme.typography.labelSmall,
            color = if (!enabled) p.onBackground.copy(alpha = 0.28f) else if (selected) p.primary else p.onBackground.copy(alpha = 0.7f),
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * Copies a picked image into app storage, scaled so its longer side is at most 140dp in pixels. It
 * returns the file name inside `screenkeys`, or null on any failure.
 */
private fun importImage(context: Context, uri: Uri, codes: List<Int>): String? {
    val dir = File(context.filesDir, "screenkeys").apply { mkdirs() }
    // The name combines the codes and the current time, e.g. codes [29, 51] give
    // "key_29_51_<millis>.png", so repeated imports for one key don't overwrite each other.
    val name = "key_" + codes.joinToString("_") + "_" + System.currentTimeMillis() + ".png"
    // For example, at density 2.75 the limit is 385px.
    val maxSide = (140 * context.resources.displayMetrics.density).toInt()
    return runCatching {
        var sample = 1
        // The first pass reads only the bounds, so a huge image is never fully decoded just to
        // learn its size.
        val probe = BitmapFactory.Options().apply { inJustDecodeBounds = true }
        context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it, null, probe) }
        val longer = maxOf(probe.outWidth, probe.outHeight)
        // If the stream can't be opened or the bounds can't be read, the size is not positive and
        // the import stops with null.
        if (longer <= 0) return@runCatching null
        // The sample size doubles while halving again would still leave at least `maxSide`. For a
        // 4000px side and a 385px limit, it goes 2, 4, 8 and stops at 8, because 4000/16 = 250 is
        // below 385. That yields about 500px.
        while (longer / (sample * 2) >= maxSide) sample *= 2
        // The stream is opened a second time because the bounds pass has already consumed the
        // first one.
        val decoded = context.contentResolver.openInputStream(uri)?.use {
            BitmapFactory.decodeStream(it, null, BitmapFactory.Options().apply { inSampleSize = sample })
        } ?: return@runCatching null
        // The sampled result can still exceed the limit, e.g. 500px gives ratio 0.77 and a 385px
        // side. A ratio of 1 or more keeps the decoded bitmap as it is. Each side is kept at least
        // 1px.
        val ratio = maxSide.toFloat() / maxOf(decoded.width, decoded.height)
        val scaled = if (ratio < 1f) Bitmap.createScaledBitmap(
            decoded,
            (decoded.width * ratio).toInt().coerceAtLeast(1),
            (decoded.height * ratio).toInt().coerceAtLeast(1),
            true,
        ) else decoded
        // The finally block frees the bitmaps even when writing throws. `decoded` is recycled
        // separately only when scaling produced a distinct bitmap, so the same object is never
        // recycled twice.
        val written = try {
            File(dir, name).outputStream().use { scaled.compress(Bitmap.CompressFormat.PNG, 100, it) }
        } finally {
            if (scaled != decoded) decoded.recycle()
            scaled.recycle()
        }
        // `compress` returning false counts as failure, just like an exception.
        if (written) name else null
    }.getOrNull().also { if (it == null) File(dir, name).delete() }
}
