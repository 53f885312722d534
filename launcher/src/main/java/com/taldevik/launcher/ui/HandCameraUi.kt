/*
 * Compose UI for hand tracking through the phone camera: a first-launch offer, the settings rows,
 * and a full-screen placement check with live preview and advice. HandCameraHost reads the shared
 * HandTracking settings flow and the checkRequests flow to decide whether to show the offer or the
 * check. HandCameraRows shows one step at a time through a chain of early returns: supported,
 * usable, enabled, permitted, pack downloaded. PlacementCheck owns one HandCamera per chosen side,
 * turns its view and failure flows into advice, and in play mode continues by itself once good
 * placement is held. It also hands the advice to SpokenAdvice and draws the frame and skeleton
 * through CameraPreview.
 */
package com.taldevik.launcher.ui

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.speech.tts.TextToSpeech
import android.text.format.Formatter
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.RadioButtonDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.R
import com.taldevik.launcher.core.AddonPack
import com.taldevik.launcher.handtracking.Advice
import com.taldevik.launcher.handtracking.HandCamera
import com.taldevik.launcher.handtracking.HandTracking
import com.taldevik.launcher.handtracking.Landmark
import com.taldevik.launcher.handtracking.TrackingCameras
import com.taldevik.launcher.handtracking.TrackingPack
import java.util.Locale
import kotlinx.coroutines.delay

/** How long Good placement is held before play continues on its own. */
private const val GOOD_HOLD_MS = 1_200L

/** Start speaking the advice this long after the check changes to it. */
private const val SPEAK_AFTER_MS = 1_200L

/** While advice persists, repeat it on this gap. */
private const val SPEAK_AGAIN_MS = 6_000L

/**
 * Shows the first-launch hand camera prompt, and the placement check when
 * play is requested or a check is asked for.
 */
@Composable
fun HandCameraHost(
    play: Boolean?,
    onAskPermission: () -> Unit,
    onPlay: () -> Unit,
    onClose: () -> Unit,
) {
    // Returns before any state is remembered, so on unsupported devices nothing is composed or
    // loaded.
    if (!HandTracking.supported) return
    val context = LocalContext.current
    // The glasses state is used only in the offer condition below, to skip the offer when spatial
    // controllers are in use and to tell shouldAsk whether usable glasses are present.
    val (glasses, glassesSettings) = rememberGlasses()
    val settings by HandTracking.settings.collectAsState()
    // Keyed on Unit, so loading runs once per entry into composition; the first frame may still
    // use the settings as they were before loading.
    LaunchedEffect(Unit) { HandTracking.load(context) }

    // Saveable, so once either button is taken the offer stays hidden for the life of this host,
    // even across recreation and whatever shouldAsk later returns.
    var asked by rememberSaveable { mutableStateOf(false) }
    if (!asked && !glasses.usesSpatialControllers(glassesSettings) &&
        HandTracking.shouldAsk(settings, glasses.present && glasses.canControl)
    ) {
        // The chosen side reaches HandTracking.allow as given, which is null when the offer showed
        // no choice; the permission is asked only after allow has run.
        HandCameraPrompt(
            settings.sides,
            onAllow = { side ->
                asked = true
                HandTracking.allow(context, side)
                // Ask for the camera permission if it has not been granted yet.
                if (!HandTracking.permitted(context)) onAskPermission()
            },
            onNotNow = {
                asked = true
                HandTracking.decline(context)
            },
        )
    }

    // Each new check request opens the placement check until it is closed.
    val requests by HandTracking.checkRequests.collectAsState()
    // Starts equal to the current request value, so a value already present at first composition
    // does not open the check; only a later change does. Closing the check copies the current
    // value back, which hides it again until the next change.
    var dismissed by remember { mutableStateOf(requests) }
    // Shown for any non-null play, so play == false still opens the check, in its non-play form.
    // Closing does not clear play; while the caller keeps it non-null the check stays.
    if (play != null || requests != dismissed) {
        // A pending request wins over play: with play true and a new request, the check opens with
        // Done instead of Skip and Cancel, and never continues by itself.
        PlacementCheck(
            settings,
            // Play mode only when opened for play, not by a check request.
            play = play == true && requests == dismissed,
            onPlay = {
                dismissed = requests
                onPlay()
            },
            onClose = {
                dismissed = requests
                onClose()
            },
        )
    }
}

/**
 * The first-launch prompt offering hand tracking, with a rear/front choice
 * when more than one camera side is available.
 */
@Composable
fun HandCameraPrompt(
    sides: Set<String>,
    onAllow: (side: String?) -> Unit,
    onNotNow: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Only the number of sides matters; the two rows below are always rear and front, whatever
    // names the set holds.
    val offerChoice = sides.size > 1
    // Plain remember, so the selection returns to rear if the dialog is recreated.
    var side by remember { mutableStateOf("rear") }
    // Dismissing the dialog from outside counts as Not now and declines, the same as the button.
    GlideAlertDialog(
        onDismissRequest = onNotNow,
        modifier = Modifier.testTag("hand-camera-prompt"),
        title = { Text(stringResource(R.string.hand_camera_prompt_title)) },
        text = {
            Column(
                verticalArrangement = Arrangement.spacedBy(10.dp),
                modifier = Modifier.verticalScroll(rememberScrollState()),
            ) {
                Text(
                    stringResource(R.string.hand_camera_prompt_body),
                    fontSize = 14.sp,
                )
                // The options are fixed pairs of key, label and hint; the key is the value stored
                // in side and passed to onAllow.
                if (offerChoice) {
                    listOf(
                        Triple("rear", R.string.hand_camera_rear, R.string.hand_camera_rear_hint),
                        Triple("front", R.string.hand_camera_front, R.string.hand_camera_front_hint),
                    ).forEach { (key, label, hint) ->
                        Row(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clip(RoundedCornerShape(8.dp))
                                .focusGlide(RoundedCornerShape(8.dp))
                                .selectable(
                                    selected = side == key,
                                    role = Role.RadioButton,
                                    onClick = { side = key },
                                )
                                .testTag("hand-camera-$key")
                                .padding(vertical = 4.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            // onClick is null so the whole row, through selectable, is the single
                            // click and focus target and is announced as one radio button.
                            RadioButton(
                                selected = side == key,
                                onClick = null,
                                colors = RadioButtonDefaults.colors(
                                    selectedColor = palette.signal,
                                    unselectedColor = colors.onSurfaceVariant,
                                ),
                            )
                            Column(Modifier.padding(start = 10.dp)) {
                                Text(
                                    stringResource(label),
                                    color = colors.onBackground,
                                    fontSize = 15.sp,
                                )
                                Text(
                                    stringResource(hint),
                                    color = colors.onSurfaceVariant,
                                    fontSize = 13.sp,
                                )
                            }
                        }
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                { onAllow(if (offerChoice) side else null) },
                modifier = Modifier
                    .testTag("hand-camera-allow")
                    .focusGlide(CircleShape),
            ) { Text(stringResource(R.string.hand_camera_allow_button)) }
        },
        dismissButton = {
            TextButton(
                onNotNow,
                modifier = Modifier
                    .testTag("hand-camera-not-now")
                    .focusGlide(CircleShape),
            ) { Text(stringResource(R.string.hand_camera_not_now)) }
        },
    )
}

/**
 * Settings rows for hand tracking: the toggle, the camera side, camera
 * access, the tracking pack and the placement check.
 */
@Composable
fun HandCameraRows(
    host: MenuHost,
    track: (String) -> Modifier,
    hideCheck: Boolean,
) {
    if (!HandTracking.supported) return
    val context = LocalContext.current
    // The effect is keyed on the lifecycle so a new owner gets a fresh observer, and the old one
    // is removed on dispose.
    val lifecycle = LocalLifecycleOwner.current.lifecycle
    // Load on entry and re-check the permission on every resume, so a grant
    // made in the system settings shows up.
    DisposableEffect(lifecycle) {
        HandTracking.load(context)
        // Only ON_RESUME is handled: returning from the system settings page resumes the screen,
        // which re-reads the permission.
        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) HandTracking.refreshPermission(context)
        }
        lifecycle.addObserver(observer)
        onDispose { lifecycle.removeObserver(observer) }
    }
    val settings by HandTracking.settings.collectAsState()
    // Hidden entirely when no usable camera is available.
    if (!settings.usable) return

    // Set only by the permission result and kept only while these rows are composed, so the
    // system-settings row appears after a refusal in this visit.
    var denied by remember { mutableStateOf(false) }
    val permission = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) {
        // The shared settings are refreshed before denied is set, so settings.permitted and denied
        // update together from one result.
        HandTracking.refreshPermission(context)
        denied = !it
    }

    ToggleRow(
        host = host,
        key = "hand-camera",
        title = stringResource(R.string.phone_camera_tracking_setting),
        subtitle = stringResource(R.string.hand_camera_setting_hint),
        checked = settings.enabled,
        modifier = track("hand-camera"),
    ) {
        // The toggle is saved first; the permission check then uses settings.permitted from this
        // composition, before any refresh.
        HandTracking.setEnabled(context, it)
        // Turning it on asks for the camera permission if needed; a denial
        // leaves the setting on.
        if (it && !settings.permitted) permission.launch(Manifest.permission.CAMERA)
    }
    // Everything below, including side, access, pack and check rows, appears only while the
    // setting is on.
    if (!settings.enabled) return

    // The side row is offered only when more than one side exists; a null saved side is shown as
    // rear.
    if (settings.sides.size > 1) {
        val title = stringResource(R.string.hand_camera_choice)
        val rearName = stringResource(R.string.hand_camera_rear)
        val frontName = stringResource(R.string.hand_camera_front)
        ChoiceRow(
            host = host,
            key = "hand-camera-side",
            title = title,
            subtitle = null,
            options = listOf(
                "rear" to rearName,
                "front" to frontName,
            ),
            selected = settings.side ?: "rear",
            onSelected = { HandTracking.setSide(context, it) },
            modifier = track("hand-camera-side"),
        )
    }

    // Permission was denied: offer the app's page in the system settings.
    if (!settings.permitted && denied) {
        // Intent.FLAG_ACTIVITY_NEW_TASK is added because LocalContext is not guaranteed to be an
        // Activity, and starting an activity from another context needs it. Returning here keeps
        // the pack and check rows hidden until access is granted.
        ActionRow(
            title = stringResource(R.string.hand_camera_access),
            hint = stringResource(R.string.hand_camera_access_denied),
            actionLabel = stringResource(R.string.hand_camera_open_settings),
            onClick = {
                context.startActivity(
                    Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                        Uri.fromParts("package", context.packageName, null),
                    ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            },
        )
        return
    }
    // Reached when access is missing but was not refused in this visit; the button asks the system
    // directly.
    if (!settings.permitted) {
        ActionRow(
            title = stringResource(R.string.hand_camera_access),
            hint = stringResource(R.string.hand_camera_access_hint),
            actionLabel = stringResource(R.string.hand_camera_allow_button),
            onClick = { permission.launch(Manifest.permission.CAMERA) },
        )
        return
    }

    // The placement check is offered only once the tracking pack is present.
    if (!settings.downloaded) {
        TrackingPackRow()
        return
    }

    if (!hideCheck) {
        // The check is opened from HandCameraHost when the checkRequests value it collects
        // changes, not from these rows.
        ActionRow(
            title = stringResource(R.string.hand_camera_placement),
            hint = stringResource(R.string.hand_camera_placement_hint),
            actionLabel = stringResource(R.string.hand_camera_check),
            onClick = HandTracking::requestCheck,
        )
    }
}

/** Offers the tracking pack download with its size, its progress, or a retry. */
@Composable
private fun TrackingPackRow() {
    val context = LocalContext.current
    val state by TrackingPack.state.collectAsState()
    // Recomputed on each recomposition from TrackingPack.size and formatted for the device locale.
    val size = Formatter.formatShortFileSize(context, TrackingPack.size)
    // Binding the state to s lets the Downloading branch read its progress through a smart cast.
    // Downloading shows progress and its button does nothing; Failed retries with ensure; every
    // other state offers the download.
    when (val s = state) {
        is AddonPack.State.Downloading ->
            ActionRow(
                title = stringResource(R.string.tracking_pack_title),
                hint = stringResource(R.string.tracking_pack_hint, size),
                actionLabel = stringResource(R.string.tracking_pack_download),
                onClick = {},
                progress = s.progress,
            )
        AddonPack.State.Failed ->
            ActionRow(
                title = stringResource(R.string.tracking_pack_title),
                hint = stringResource(R.string.tracking_pack_failed),
                actionLabel = stringResource(R.string.tracking_pack_retry),
                onClick = { TrackingPack.ensure(context) },
            )
        else ->
            ActionRow(
                title = stringResource(R.string.tracking_pack_title),
                hint = stringResource(R.string.tracking_pack_hint, size),
                actionLabel = stringResource(R.string.tracking_pack_download),
                onClick = { TrackingPack.ensure(context) },
            )
    }
}

/**
 * Live placement check with a camera preview and advice. In play mode, good
 * placement held for [GOOD_HOLD_MS] continues to [onPlay]; skip does so at
 * once.
 *
 * The camera is created per mount and keyed by the chosen side, so switching
 * rear/front reopens it.
 */
@Composable
private fun PlacementCheck(
    settings: HandTracking.Settings,
    play: Boolean,
    onPlay: () -> Unit,
    onClose: () -> Unit,
) {
    val context = LocalContext.current
    val side = settings.side
    // remember is keyed on the side, so a side change builds a new HandCamera while the old one is
    // released by the effect below.
    val camera = remember(side) { HandCamera(context, null, true) }
    // When the key changes, Compose runs the old onDispose before the new effect, so the previous
    // camera is released before the new one starts.
    DisposableEffect(camera) {
        camera.start(side)
        onDispose { camera.release() }
    }
    val view by camera.view.collectAsState()
    val failed by camera.failed.collectAsState()
    // Trust the camera that opened; before the first frame, use the camera the
    // saved side picks.
    val front = view?.front
        ?: (TrackingCameras.pick(HandTracking.cameras(context), side)?.front == true)
    // A failed camera shows no advice.
    val advice: Advice? = if (failed) null else view?.advice ?: Advice.STARTING
    // A null advice means the camera failed, so the failure string is shown instead of a label.
    val adviceText = stringResource(
        if (advice != null) adviceLabel(advice) else R.string.hand_camera_failed,
    )
    // Holds the latest onPlay so the delayed call below invokes the current callback, not the one
    // captured when the timer began.
    val leaving = rememberUpdatedState(onPlay)
    if (play) {
        // Keyed on a boolean, so the timer starts when advice becomes GOOD and is cancelled when
        // it leaves GOOD. Example: GOOD for 800 ms, then MOVE_BACK, then GOOD again restarts the
        // full 1200 ms.
        LaunchedEffect(advice == Advice.GOOD) {
            if (advice == Advice.GOOD) {
                delay(GOOD_HOLD_MS)
                leaving.value()
            }
        }
    }
    // Advice is spoken only when the rear camera is in use.
    if (!front) SpokenAdvice(advice, adviceText)
    // Full width and no system window fitting give the check the whole screen; dismissing counts
    // as close.
    GlideDialog(
        onDismissRequest = onClose,
        properties = DialogProperties(usePlatformDefaultWidth = false, decorFitsSystemWindows = false),
    ) {
        PlacementCheckContent(
            view = view,
            front = front,
            advice = advice,
            adviceText = adviceText,
            play = play,
            canSwitch = settings.sides.size > 1,
            onSwitch = { HandTracking.setSide(context, if (front) "rear" else "front") },
            onPlay = onPlay,
            onClose = onClose,
        )
    }
}

/**
 * Stateless layout of the check: everything comes from the parameters. A preview pane and a
 * scrolling column of title, instructions, advice and buttons; Switch shows only when canSwitch,
 * and play mode gives Skip and Cancel where the normal check gives Done.
 */
@Composable
fun PlacementCheckContent(
    view: HandCamera.View?,
    front: Boolean,
    advice: Advice?,
    adviceText: String,
    play: Boolean,
    canSwitch: Boolean,
    onSwitch: () -> Unit,
    onPlay: () -> Unit,
    onClose: () -> Unit,
) {
    val colors = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    Row(
        modifier = Modifier
            .fillMaxSize()
            .background(palette.background)
            .padding(24.dp)
            .testTag("hand-camera-check"),
        horizontalArrangement = Arrangement.spacedBy(24.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Weights 1.3 to 1 give the preview 1.3 / 2.3, about 57 percent of the width left after
        // padding and spacing.
        Box(
            modifier = Modifier
                .weight(1.3f)
                .fillMaxHeight(),
            contentAlignment = Alignment.Center,
        ) {
            CameraPreview(view)
        }
        Column(
            modifier = Modifier
                .weight(1f)
                .fillMaxHeight()
                .verticalScroll(rememberScrollState()),
            verticalArrangement = Arrangement.spacedBy(14.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.hand_camera_check_title),
                color = colors.onBackground,
                fontSize = 22.sp,
                fontWeight = FontWeight.Bold,
            )
            Text(
                stringResource(
                    if (front) R.string.hand_camera_how_front else R.string.hand_camera_how_rear,
                ),
                color = colors.onSurfaceVariant,
                fontSize = 15.sp,
            )
            // Good placement is shown in the palette's good colour.
            val adviceColor = if (advice == Advice.GOOD) palette.good else colors.onBackground
            Text(
                adviceText,
                modifier = Modifier.testTag("hand-camera-advice"),
                color = adviceColor,
                fontSize = 19.sp,
                fontWeight = FontWeight.SemiBold,
            )
            // Sets a minimum gap between the advice and the buttons.
            Spacer(Modifier.heightIn(min = 8.dp))
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.Top,
            ) {
                if (canSwitch) {
                    SecondaryButton(
                        stringResource(R.string.hand_camera_switch),
                        compact = true,
                        onClick = onSwitch,
                    )
                }
                // Skip calls onPlay at once, bypassing the hold timer; Cancel and Done both close.
                if (play) {
                    SecondaryButton(
                        stringResource(R.string.hand_camera_skip),
                        compact = true,
                        onClick = onPlay,
                        modifier = Modifier.testTag("hand-camera-skip"),
                    )
                    SecondaryButton(
                        stringResource(R.string.common_cancel),
                        compact = true,
                        onClick = onClose,
                    )
                } else {
                    SecondaryButton(
                        stringResource(R.string.hand_camera_done),
                        compact = true,
                        onClick = onClose,
                        modifier = Modifier.testTag("hand-camera-done"),
                    )
                }
            }
        }
    }
}

/** The camera frame with the detected skeleton over it, or a spinner until the first frame. */
@Composable
private fun CameraPreview(view: HandCamera.View?) {
    val palette = LocalPalette.current
    // Until the first frame a 4:3 box with a spinner keeps the pane from collapsing.
    if (view == null) {
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .aspectRatio(4f / 3f)
                .clip(RoundedCornerShape(16.dp))
                .background(palette.surface),
            contentAlignment = Alignment.Center,
        ) {
            CircularProgressIndicator(
                modifier = Modifier.size(36.dp),
                color = palette.signal,
            )
        }
        return
    }
    // Converted once per view object; each new frame's view yields a new ImageBitmap.
    val image = remember(view) { view.image.asImageBitmap() }
    // The box takes the frame's own ratio, for example 640 by 480 gives 1.333, so FillBounds does
    // not distort and the canvas matches the picture.
    Box(
        modifier = Modifier
            .aspectRatio(view.image.width.toFloat() / view.image.height)
            .clip(RoundedCornerShape(16.dp)),
        contentAlignment = Alignment.TopStart,
    ) {
        Image(
            bitmap = image,
            contentDescription = null,
            contentScale = ContentScale.FillBounds,
            modifier = Modifier
                .fillMaxSize()
                // Mirror the front camera; the skeleton below mirrors its own
                // coordinates to match.
                .graphicsLayer { if (view.front) scaleX = -1f },
        )
        // The canvas fills the same box as the image, so fractional landmark positions line up
        // with the frame.
        Canvas(Modifier.fillMaxSize()) {
            drawSkeleton(view.landmarks, view.front, palette.signal, palette.good)
        }
    }
}

/**
 * Treats each landmark's x and y as fractions of the canvas and skips points whose visibility is
 * under 0.6.
 */
private fun DrawScope.drawSkeleton(
    landmarks: List<Landmark>?,
    front: Boolean,
    bone: Color,
    hand: Color,
) {
    // Index 24 is the highest one read, so fewer than 25 landmarks draws nothing.
    if (landmarks == null || landmarks.size <= 24) return
    // Stroke width scales with the smaller side: a 480-pixel side gives a 4-pixel bone, 4.8-pixel
    // joints, a 20-pixel halo and an 8.8-pixel hand dot.
    val dot = size.minDimension / 120f
    fun at(i: Int): Offset {
        // The image is mirrored by scaleX = -1, so x is flipped here to land on the same pixel.
        val x = if (front) 1f - landmarks[i].x else landmarks[i].x
        return Offset(x * size.width, landmarks[i].y * size.height)
    }
    fun seen(i: Int) = landmarks[i].visibility >= 0.6f
    // Points below the visibility threshold are not drawn.
    for ((a, b) in BONES) {
        // A bone is drawn only when both ends pass the threshold.
        if (seen(a) && seen(b)) {
            drawLine(bone, at(a), at(b), strokeWidth = dot, cap = StrokeCap.Round)
        }
    }
    for (i in JOINTS) {
        if (seen(i)) drawCircle(bone, dot * 1.2f, at(i))
    }
    // Each hand: the centre of the wrist and the landmarks two and four past
    // it, drawn with a soft halo.
    for (wrist in listOf(15, 16)) {
        if (!seen(wrist)) continue
        val centre = (at(wrist) + at(wrist + 2) + at(wrist + 4)) / 3f
        drawCircle(hand.copy(alpha = 0.35f), dot * 5f, centre)
        drawCircle(hand, dot * 2.2f, centre)
    }
}

/** Speaks the advice aloud, repeating it until placement is good. */
@Composable
private fun SpokenAdvice(advice: Advice?, text: String) {
    val context = LocalContext.current
    // Set from the engine's init callback, which can arrive after the first composition; nothing
    // is spoken before it.
    var ready by remember { mutableStateOf(false) }
    // The var is declared before construction so the init callback can reach the engine; the
    // application context keeps the engine from holding this screen.
    val tts = remember<TextToSpeech> {
        var engine: TextToSpeech? = null
        engine = TextToSpeech(context.applicationContext) { status ->
            if (status == TextToSpeech.SUCCESS) {
                engine?.language = Locale.getDefault()
                ready = true
            }
        }
        engine
    }
    // Shutdown runs when SpokenAdvice leaves composition, such as on closing the check or
    // switching to the front camera.
    DisposableEffect(tts) {
        onDispose { tts.shutdown() }
    }
    // Wait before speaking, then repeat until the advice is good.
    LaunchedEffect(advice, ready) {
        // Nothing is spoken while starting or after a camera failure.
        if (!ready || advice == null || advice == Advice.STARTING) return@LaunchedEffect
        delay(SPEAK_AFTER_MS)
        while (true) {
            // QUEUE_FLUSH cuts off any earlier phrase. Example: MOVE_BACK is spoken at 1.2 s, 7.2
            // s, 13.2 s and so on, while GOOD is spoken once.
            tts.speak(text, TextToSpeech.QUEUE_FLUSH, null, "hand-camera")
            if (advice == Advice.GOOD) return@LaunchedEffect
            delay(SPEAK_AGAIN_MS)
        }
    }
}

/**
 * Used as an expression, the when must cover every Advice case, so a new case fails to build until
 * it gets a label.
 */
private fun adviceLabel(advice: Advice) = when (advice) {
    Advice.STARTING -> R.string.hand_camera_starting
    Advice.STAND_UP -> R.string.hand_camera_stand_up
    Advice.UPRIGHT -> R.string.hand_camera_upright
    Advice.NOT_SEEN -> R.string.hand_camera_not_seen
    Advice.MOVE_BACK -> R.string.hand_camera_move_back
    Advice.MOVE_CLOSER -> R.string.hand_camera_move_closer
    Advice.SHOW_HANDS -> R.string.hand_camera_show_hands
    Advice.GOOD -> R.string.hand_camera_good
}

/** The bones worth drawing, by landmark index. */
private val BONES = listOf(
    11 to 12, 11 to 13, 13 to 15, 12 to 14, 14 to 16, // arms
    11 to 23, 12 to 24, 23 to 24,                     // torso
    0 to 2, 0 to 5, 2 to 7, 5 to 8,                   // head
)

/**
 * Points that get a dot; 15 and 16 are not in this list, and drawSkeleton marks the hands from
 * them separately.
 */
private val JOINTS = listOf(0, 11, 12, 13, 14, 23, 24)
