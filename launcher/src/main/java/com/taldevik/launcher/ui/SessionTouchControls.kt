package com.taldevik.launcher.ui

import android.graphics.BitmapFactory
import android.graphics.Paint
import android.view.View
import android.view.inputmethod.InputMethodManager
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.RectangleShape
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.nativeCanvas
import androidx.compose.ui.graphics.toArgb
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.SCREEN_KEY_CIRCLE
import com.taldevik.launcher.input.SCREEN_KEY_PILL
import com.taldevik.launcher.input.SCREEN_KEY_RECT
import com.taldevik.launcher.input.ScreenKey
import com.taldevik.launcher.input.ScreenKeyIcons
import com.taldevik.launcher.input.TouchGestureConfig
import com.taldevik.launcher.input.TouchscreenGestures
import com.taldevik.launcher.input.exportScreenLayout
import com.taldevik.launcher.input.importScreenLayout
import com.taldevik.launcher.input.screenKeyDirections
import com.taldevik.launcher.input.screenKeyLabel
import com.taldevik.launcher.wayland.WaylandCompositor
import java.io.File
import kotlin.math.atan2
import kotlin.math.roundToInt

/** Gesture and key input for the session's seat, through the Wayland compositor; [view] takes the soft keyboard. */
class CompositorInput(private val view: View) : TouchscreenGestures.Output {
    override fun showKeyboard() {
        view.isFocusableInTouchMode = true
        view.requestFocus()
        view.context.getSystemService(InputMethodManager::class.java)?.showSoftInput(view, 0)
    }
    override fun key(keycode: Int, down: Boolean) = WaylandCompositor.nativeKey(keycode, down)
    override fun button(button: Int, down: Boolean) = WaylandCompositor.nativePointerButton(button, down)
    override fun moveTo(x: Float, y: Float) = WaylandCompositor.nativePointerMotion(x, y)
    override fun moveBy(dx: Float, dy: Float, relative: Boolean) = WaylandCompositor.nativePointerMotionBy(dx, dy, relative)
    override fun wheel(direction: Int) = WaylandCompositor.nativePointerAxis(direction)
    override fun gesture(gesture: TouchscreenGestures.Gesture) { SessionTouch.gesture = gesture }
}

/** The session's touch settings and on-screen keys; they last as long as the app's process. */
object SessionTouch {
    var config by mutableStateOf(TouchGestureConfig())
    var keys by mutableStateOf(emptyList<ScreenKey>())
    /** The last gesture the debug overlay names, or null. */
    var gesture by mutableStateOf<TouchscreenGestures.Gesture?>(null)
}

/**
 * The session screen's touch controls over the game: the on-screen keys, which press their keys through
 * [output], the touch-gesture settings, and the key layout editor.
 */
@Composable
fun SessionTouchControls(gestures: TouchscreenGestures, output: TouchscreenGestures.Output) {
    var dialog by remember { mutableStateOf(false) }
    var editing by remember { mutableStateOf(false) }
    LaunchedEffect(SessionTouch.config) { gestures.configure(SessionTouch.config) }
    LaunchedEffect(SessionTouch.gesture) {
        if (SessionTouch.gesture != null) { kotlinx.coroutines.delay(1000); SessionTouch.gesture = null }
    }
    GestureFeedback(SessionTouch.gesture)
    ScreenKeyLayer(editing, output)
    if (editing) ScreenKeyLayoutBar { editing = false } else {
        Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            SecondaryButton(stringResource(R.string.touch_gestures)) { dialog = true }
            SecondaryButton(stringResource(R.string.screen_keys_edit)) { editing = true }
        }
    }
    if (dialog) TouchGestureDialog(SessionTouch.config, { SessionTouch.config = it }) { dialog = false }
}

/** The layout editor's bar: add keys, export and import the layout file, and done. */
@Composable
private fun ScreenKeyLayoutBar(onDone: () -> Unit) {
    val context = LocalContext.current
    val width = context.resources.displayMetrics.widthPixels
    val density = context.resources.displayMetrics.density
    var picking by remember { mutableStateOf(false) }
    val export = rememberLauncherForActivityResult(ActivityResultContracts.CreateDocument("application/json")) { uri ->
        uri?.let { context.contentResolver.openOutputStream(it)?.use { out -> out.write(exportScreenLayout(SessionTouch.keys, width, density).toByteArray()) } }
    }
    val import = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri ->
        val text = uri?.let { runCatching { context.contentResolver.openInputStream(it)?.use { s -> s.reader().readText() } }.getOrNull() }
        text?.let { importScreenLayout(it, width, density) }?.let { SessionTouch.keys = it }
    }
    Row(Modifier.padding(8.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        SecondaryButton(stringResource(R.string.screen_keys_add)) { picking = true }
        SecondaryButton(stringResource(R.string.screen_keys_export)) { export.launch("screen-keys.json") }
        SecondaryButton(stringResource(R.string.screen_keys_import)) { import.launch(arrayOf("application/json", "text/plain")) }
        PrimaryButton(stringResource(R.string.common_close), onClick = onDone)
    }
    if (picking) ScreenKeyPicker(onDismiss = { picking = false }, onAdd = {
        SessionTouch.keys = SessionTouch.keys + ScreenKey(it)
        picking = false
    })
}

/** The on-screen keys: pressed to play, or tapped to edit and dragged to move while [editing]. */
@Composable
private fun ScreenKeyLayer(editing: Boolean, output: TouchscreenGestures.Output) {
    var selected by remember { mutableStateOf<Int?>(null) }
    // What the key picker binds: the whole key (-1) or one direction of a pad.
    var binding by remember { mutableStateOf<Int?>(null) }
    val context = LocalContext.current
    val keys = SessionTouch.keys
    fun update(index: Int, change: (ScreenKey) -> ScreenKey) {
        SessionTouch.keys = SessionTouch.keys.toMutableList().also { it[index] = change(it[index]) }
    }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        val density = LocalDensity.current
        keys.forEachIndexed { index, key ->
            val sizePx = with(density) { key.size.dp.toPx() }
            val handling = Modifier.pointerInput(index, editing) {
                if (editing) detectDragGestures { change, drag ->
                    change.consume()
                    update(index) { it.copy(x = (it.x + drag.x / widthPx).coerceIn(0f, 1f), y = (it.y + drag.y / heightPx).coerceIn(0f, 1f)) }
                } else awaitEachGesture {
                    val down = awaitFirstDown()
                    val current = SessionTouch.keys.getOrNull(index) ?: return@awaitEachGesture
                    val dirs = screenKeyDirections(current.shape)
                    // A pad presses the key of the direction touched, counted clockwise from up.
                    val codes = if (dirs.isEmpty()) current.codes else {
                        val angle = Math.toDegrees(atan2((down.position.x - sizePx / 2).toDouble(), (sizePx / 2 - down.position.y).toDouble()))
                        listOfNotNull(current.codes.getOrNull((((angle + 360 + 180.0 / dirs.size) % 360) / (360.0 / dirs.size)).toInt()))
                    }.filter { it != 0 }
                    down.consume()
                    if (current.toggle) {
                        val on = toggled[index] != true
                        toggled[index] = on
                        codes.forEach { output.key(it, on) }
                        waitForUpOrCancellation()?.consume()
                    } else {
                        codes.forEach { output.key(it, true) }
                        waitForUpOrCancellation()?.consume()
                        codes.asReversed().forEach { output.key(it, false) }
                    }
                }
            }.then(if (editing) Modifier.pointerInput(index) { detectTapGestures { selected = index } } else Modifier)
            Box(
                Modifier
                    .offset { androidx.compose.ui.unit.IntOffset((key.x * widthPx - sizePx / 2).roundToInt(), (key.y * heightPx - sizePx / 2).roundToInt()) }
                    .size(key.size.dp)
                    .alpha(key.opacity)
                    .clip(keyShape(key.shape))
                    .background(Color.Black.copy(alpha = 0.45f))
                    .then(handling)
                    .testTag("screen-key-$index"),
                contentAlignment = Alignment.Center,
            ) { KeyFace(key) }
        }
    }
    val index = selected
    val key = index?.let { keys.getOrNull(it) }
    if (editing && index != null && key != null) {
        ScreenKeyEditor(
            codes = key.codes, keyY = key.y, size = key.size, opacity = key.opacity, shape = key.shape, toggle = key.toggle,
            labels = key.labels, text = key.text, hasImage = key.image.isNotEmpty(),
            onResize = { s -> update(index) { it.copy(size = s) } },
            onOpacity = { o -> update(index) { it.copy(opacity = o) } },
            onShape = { s -> update(index) { it.copy(shape = s) } },
            onToggle = { t -> update(index) { it.copy(toggle = t) } },
            onLabels = { l -> update(index) { it.copy(labels = l) } },
            onText = { t -> update(index) { it.copy(text = t) } },
            onImage = { name -> update(index) { it.copy(image = name) } },
            onClearImage = {
                File(File(context.filesDir, "screenkeys"), key.image).delete()
                update(index) { it.copy(image = "") }
            },
            onBind = { binding = -1 },
            onTextFocus = {},
            onTextBlur = {},
            onDirection = { binding = it },
            onRemove = {
                if (toggled.remove(index) == true) key.codes.filter { it != 0 }.asReversed().forEach { output.key(it, false) }
                val shifted = toggled.filterKeys { it > index }
                shifted.keys.forEach { toggled.remove(it) }
                shifted.forEach { (i, on) -> toggled[i - 1] = on }
                SessionTouch.keys = SessionTouch.keys.filterIndexed { i, _ -> i != index }
                selected = null
            },
            onDismiss = { selected = null },
        )
    }
    val direction = binding
    if (editing && index != null && key != null && direction != null) {
        ScreenKeyPicker(
            onDismiss = { binding = null },
            onAdd = { picked ->
                update(index) {
                    if (direction < 0) it.copy(codes = picked)
                    else it.copy(codes = List(maxOf(it.codes.size, direction + 1)) { i -> if (i == direction) picked.last() else it.codes.getOrElse(i) { 0 } })
                }
                binding = null
            },
            initial = if (direction < 0) key.codes else listOfNotNull(key.codes.getOrNull(direction)?.takeIf { it != 0 }),
        )
    }
}

/** Toggle keys that are down, by index. */
private val toggled = HashMap<Int, Boolean>()

private fun keyShape(shape: Int) = when (shape) {
    SCREEN_KEY_PILL -> RoundedCornerShape(50)
    SCREEN_KEY_CIRCLE -> CircleShape
    SCREEN_KEY_RECT -> RectangleShape
    else -> RoundedCornerShape(25)
}

/** A key's face: its image, its caption, the glyph of its one key, or its keys' names; a pad shows its directions. */
@Composable
private fun KeyFace(key: ScreenKey) {
    val context = LocalContext.current
    val dirs = screenKeyDirections(key.shape)
    val image = remember(key.image) {
        key.image.takeIf { it.isNotEmpty() }?.let { BitmapFactory.decodeFile(File(File(context.filesDir, "screenkeys"), it).path)?.asImageBitmap() }
    }
    when {
        image != null -> Image(image, key.text, Modifier.fillMaxSize())
        dirs.isNotEmpty() -> Box(Modifier.fillMaxSize()) {
            dirs.forEachIndexed { i, dir ->
                val code = key.codes.getOrElse(i) { 0 }
                val caption = if (key.labels && code != 0) "$dir ${screenKeyLabel(context, listOf(code))}" else dir
                val angle = Math.toRadians(360.0 * i / dirs.size)
                Text(caption, color = Color.White, modifier = Modifier.align(Alignment.Center).offset(
                    (kotlin.math.sin(angle) * key.size * 0.33).dp, (-kotlin.math.cos(angle) * key.size * 0.33).dp))
            }
        }
        key.text.isNotEmpty() -> Text(key.text, color = Color.White, maxLines = 1)
        key.codes.size == 1 && ScreenKeyIcons.has(key.codes[0]) -> Canvas(Modifier.fillMaxSize().testTag("screen-key-icon")) {
            val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { color = Color.White.toArgb() }
            ScreenKeyIcons.draw(drawContext.canvas.nativeCanvas, key.codes[0], size.width / 2, size.height / 2, size.minDimension * 0.6f, paint)
        }
        else -> Text(screenKeyLabel(context, key.codes), color = Color.White, maxLines = 1)
    }
}
