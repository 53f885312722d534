/*
 * Shows the touch-gesture settings as a scrolling dialog with one card per gesture, followed by
 * the options shared by all gestures. The dialog holds no copy of the settings. It renders the
 * given TouchGestureConfig, and every control hands a modified copy to change. Each callback
 * copies the config captured in that composition, so the caller must store each result and pass it
 * back before the next edit. GestureActionField keeps its own open and search state for a nested
 * picker dialog. GestureHoldOptions shows hold-versus-click chips only for mouse-button actions,
 * and GestureDelay snaps its value down to whole 50 ms steps.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R
import com.taldevik.launcher.input.GestureKeys
import com.taldevik.launcher.input.TouchGestureConfig

/** Every action a tap or hold can take: the mouse buttons, the keyboard, and each key by name. */
val GESTURE_ACTIONS: List<String> = listOf("left_click", "right_click", "middle_click", "show_keyboard", "key_TILDE") +
    (GestureKeys.CODES.keys - setOf("PG_UP", "PG_DOWN")).map { "key_$it" }

/**
 * The touch-gesture settings: a card for each gesture (on/off, its action and its timing) and the
 * settings shared by all of them. Edits never mutate [config]; each one passes a copy to [change].
 */
@Composable
fun TouchGestureDialog(config: TouchGestureConfig, change: (TouchGestureConfig) -> Unit, onDismiss: () -> Unit) {
    // Taps, holds and the multi-finger taps choose from this full list. Drags and pinch use
    // narrower lists from TouchGestureConfig.
    val actions = GESTURE_ACTIONS
    // Closing the dialog from outside and from the title row both end in the same onDismiss.
    AppDialog(rememberShown(onDismiss), onDismiss, "touch-gestures") {
        DialogTitleRow(stringResource(R.string.touch_gestures), onDismiss)
        // weight with fill = false lets the column shrink to its content but never exceed the
        // remaining height, so only the cards scroll and the title row stays put.
        Column(Modifier.weight(1f, fill = false).verticalScroll(rememberScrollState()), verticalArrangement = Arrangement.spacedBy(8.dp)) {
            // The switch writes only tapEnabled. Turning it off hides the action field, but
            // tapAction keeps its value.
            GestureCard("tap", R.string.gesture_tap, config.tapEnabled, { change(config.copy(tapEnabled = it)) }) {
                // Unlike the drag card, tap chooses from the full action list. The pick replaces only
                // tapAction.
                GestureActionField("tap", R.string.gesture_tap, config.tapAction, actions, onSelect = {
                    change(config.copy(tapAction = it)) })
            }
            // Double-tap has no action field, so only its on/off flag and its delay can be edited
            // here.
            GestureCard("double-tap", R.string.gesture_double_tap, config.doubleTapEnabled, { change(config.copy(doubleTapEnabled = it)) }) {
                // Only doubleTapDelay is editable here; every other field keeps its value.
                GestureDelay(stringResource(R.string.gesture_double_delay), config.doubleTapDelay) {
                    change(config.copy(doubleTapDelay = it))
                }
            }
            GestureCard("drag", R.string.gesture_drag, config.dragEnabled, { change(config.copy(dragEnabled = it)) }) {
                // The choices come from TouchGestureConfig.PAN_ACTIONS rather than the full list, so drag
                // can only be set to a pan action.
                GestureActionField("drag", R.string.gesture_drag, config.dragAction, TouchGestureConfig.PAN_ACTIONS,
                    onSelect = { change(config.copy(dragAction = it)) })
            }
            // Long-press is the first card with both an action and hold options, and the options
            // follow the action chosen just above.
            GestureCard("long-press", R.string.gesture_long_press, config.longPressEnabled, { change(config.copy(longPressEnabled = it)) }) {
                // The trailing lambda is onSelect, and it replaces only longPressAction.
                GestureActionField(
                    "long-press",
                    R.string.gesture_long_press,
                    config.longPressAction,
                    actions,
                ) { change(config.copy(longPressAction = it)) }
                // Hold options get the current long-press action so their choices can depend on it.
                GestureHoldOptions(
                    action = config.longPressAction,
                    mouseBehavior = config.longPressMouseBehavior,
                    delay = config.longPressDelay,
                    onMouseBehavior = { change(config.copy(longPressMouseBehavior = it)) },
                    onDelay = { change(config.copy(longPressDelay = it)) },
                )
            }
            GestureCard("two-tap", R.string.gesture_two_tap, config.twoFingerTapEnabled, { change(config.copy(twoFingerTapEnabled = it)) }) {
                // Writes only twoFingerTapAction back through change, leaving the rest of config as given.
                GestureActionField(
                    key = "two-tap",
                    titleRes = R.string.gesture_two_tap,
                    value = config.twoFingerTapAction,
                    actions = actions,
                    onSelect = { change(config.copy(twoFingerTapAction = it)) },
                )
            }
            GestureCard("two-drag", R.string.gesture_two_drag, config.twoFingerDragEnabled, { change(config.copy(twoFingerDragEnabled = it)) }) {
                // Two-finger drag is limited to TouchGestureConfig.PAN_ACTIONS rather than the full list,
                // so no other action can be chosen here.
                GestureActionField(
                    key = "two-drag",
                    titleRes = R.string.gesture_two_drag,
                    value = config.twoFingerDragAction,
                    actions = TouchGestureConfig.PAN_ACTIONS,
                    onSelect = { change(config.copy(twoFingerDragAction = it)) },
                )
            }
            // Two-finger hold works like long-press, but every field it reads and writes has the
            // twoFingerHold prefix.
            GestureCard("two-hold", R.string.gesture_two_hold, config.twoFingerHoldEnabled, { change(config.copy(twoFingerHoldEnabled = it)) }) {
                GestureActionField(
                    key = "two-hold",
                    titleRes = R.string.gesture_two_hold,
                    value = config.twoFingerHoldAction,
                    actions = actions,
                    onSelect = { change(config.copy(twoFingerHoldAction = it)) },
                )
                // Hold options read the current twoFingerHoldAction and write their two fields back
                // through copies of the same config.
                GestureHoldOptions(
                    action = config.twoFingerHoldAction,
                    mouseBehavior = config.twoFingerHoldMouseBehavior,
                    delay = config.twoFingerHoldDelay,
                    onMouseBehavior = { change(config.copy(twoFingerHoldMouseBehavior = it)) },
                    onDelay = { change(config.copy(twoFingerHoldDelay = it)) },
                )
            }
            GestureCard("pinch", R.string.gesture_pinch, config.pinchEnabled, { change(config.copy(pinchEnabled = it)) }) {
                // Pinch offers only TouchGestureConfig.ZOOM_ACTIONS; a choice replaces pinchAction.
                GestureActionField(
                    key = "pinch",
                    titleRes = R.string.gesture_pinch,
                    value = config.pinchAction,
                    actions = TouchGestureConfig.ZOOM_ACTIONS,
                    onSelect = { change(config.copy(pinchAction = it)) },
                )
            }
            // Three-finger tap offers the full action list and has no timing or hold settings.
            GestureCard("three-tap", R.string.gesture_three_tap, config.threeFingerTapEnabled, { change(config.copy(threeFingerTapEnabled = it)) }) {
                GestureActionField(
                    key = "three-tap",
                    titleRes = R.string.gesture_three_tap,
                    value = config.threeFingerTapAction,
                    actions = actions,
                    onSelect = { change(config.copy(threeFingerTapAction = it)) },
                )
            }
            GestureCard("three-drag", R.string.gesture_three_drag, config.threeFingerDragEnabled, { change(config.copy(threeFingerDragEnabled = it)) }) {
                // Three-finger drag, like two-finger drag, is limited to TouchGestureConfig.PAN_ACTIONS.
                GestureActionField(
                    key = "three-drag",
                    titleRes = R.string.gesture_three_drag,
                    value = config.threeFingerDragAction,
                    actions = TouchGestureConfig.PAN_ACTIONS,
                    onSelect = { change(config.copy(threeFingerDragAction = it)) },
                )
            }
            GestureCard("three-hold", R.string.gesture_three_hold, config.threeFingerHoldEnabled, { change(config.copy(threeFingerHoldEnabled = it)) }) {
                // Picking an action copies the config with only that action replaced.
                GestureActionField("three-hold", R.string.gesture_three_hold,
                    config.threeFingerHoldAction, actions, onSelect = { change(config.copy(threeFingerHoldAction = it)) })
                // The hold options get the current action as well as their own values, so they can react
                // to which action is chosen. Each callback replaces one field.
                GestureHoldOptions(config.threeFingerHoldAction, config.threeFingerHoldMouseBehavior,
                    config.threeFingerHoldDelay, onMouseBehavior = {
                        change(config.copy(threeFingerHoldMouseBehavior = it)) }, onDelay = {
                        change(config.copy(threeFingerHoldDelay = it)) })
            }
            // How mouse drags move the pointer. Only the keys "direct" and "relative" are stored. The
            // localized strings are labels only, so renaming a key changes what gets saved.
            GestureChoiceChips(config.mouseDragMovementMode, listOf("direct" to stringResource(R.string.gesture_direct),
                "relative" to stringResource(R.string.gesture_relative)), onValue = {
                change(config.copy(mouseDragMovementMode = it)) })
            // The label shows the stored integer threshold, not the raw slider float.
            Text(text = stringResource(R.string.gesture_threshold, config.gestureThreshold),
                style = MaterialTheme.typography.bodyMedium)
            // Steps of 17 give 19 stops across 10..100, so each stop is 5 apart (90 / 18): 10, 15, ...,
            // 100. toInt() truncates, so any value between stops is rounded down.
            Slider(value = config.gestureThreshold.toFloat(), onValueChange = {
                change(config.copy(gestureThreshold = it.toInt())) },
                modifier = Modifier.focusGlide(), valueRange = 10f..100f, steps = 17)
            // Sends a copy of the config with only the overlay flag flipped.
            GestureToggle(R.string.gesture_debug, config.showGestureDebugOverlay,
                onValue = { change(config.copy(showGestureDebugOverlay = it)) })
        }
    }
}

/** One gesture's card: its name with an on/off switch, then its settings while it is on. */
@Composable
private fun GestureCard(key: String, @StringRes titleRes: Int, enabled: Boolean, onEnabled: (Boolean) -> Unit, content: @Composable ColumnScope.() -> Unit) {
    // The test tag carries the gesture key, so the pinch card, for example, is tagged
    // "gesture-card-pinch".
    Column(Modifier.fillMaxWidth().testTag("gesture-card-$key")) {
        // The enabled tag is put on the switch itself rather than on the row around it.
        GestureToggle(titleRes, enabled, onEnabled, Modifier.testTag("gesture-enabled-$key"))
        // Turning a gesture off only hides its settings. Nothing in config is cleared, so the old
        // values return when it is turned back on.
        if (enabled) content()
    }
}

/** A named switch. */
@Composable
fun GestureToggle(@StringRes titleRes: Int, value: Boolean, onValue: (Boolean) -> Unit, modifier: Modifier = Modifier) {
    Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // Weight 1 lets the title take all free width, which pushes the switch to the end of the
        // row.
        Text(stringResource(titleRes), Modifier.weight(1f), style = MaterialTheme.typography.titleSmall)
        ToggleSwitch(value, label = stringResource(titleRes), modifier = modifier, onCheckedChange = onValue)
    }
}

/** One choice out of [options] (stored value to label). */
@Composable
fun GestureChoiceChips(value: String, options: List<Pair<String, String>>, onValue: (String) -> Unit) {
    // The selected tab is matched by the stored key, the first item of each pair. The label is
    // only what is shown.
    SegmentedTabs(options, value, Modifier.fillMaxWidth(), onSelect = onValue)
}

/** A delay in milliseconds, 100 to 1500 in steps of 50. */
@Composable
fun GestureDelay(label: String, value: Int, onValue: (Int) -> Unit) {
    // The value is shown as given, and the unit text comes from the gesture_ms resource.
    Text("$label: ${stringResource(R.string.gesture_ms, value)}", style = MaterialTheme.typography.bodyMedium)
    // The range spans 1400 ms, and 27 steps make 29 stops 50 ms apart. The division floors any
    // float to a multiple of 50, so 1234 becomes 1200.
    Slider(value = value.toFloat(), onValueChange = { onValue((it / 50).toInt() * 50) },
        modifier = Modifier.focusGlide(), valueRange = 100f..1500f, steps = 27)
}

/**
 * A hold's timing, and for a mouse button whether the button is held while the fingers stay down
 * ("hold") or clicked once ("click").
 */
@Composable
fun GestureHoldOptions(action: String, mouseBehavior: String, delay: Int, onMouseBehavior: (String) -> Unit, onDelay: (Int) -> Unit) {
    // For actions that are not mouse buttons the chips are hidden, but mouseBehavior stays in the
    // config unchanged.
    if (TouchGestureConfig.isMouseButtonAction(action)) {
        GestureChoiceChips(mouseBehavior, listOf("hold" to stringResource(R.string.gesture_hold),
            "click" to stringResource(R.string.gesture_click)), onMouseBehavior)
    }
    // The delay slider is always shown, whatever the action is.
    GestureDelay(stringResource(R.string.gesture_hold_delay), delay, onDelay)
}

/** The action of one gesture; a tap opens the list of [actions], searchable and grouped, to pick another. */
@Composable
fun GestureActionField(key: String, @StringRes titleRes: Int, value: String, actions: List<String>, onSelect: (String) -> Unit) {
    // The open flag is remembered per field, so each card's picker opens independently of the
    // others.
    var open by remember { mutableStateOf(false) }
    // The chip shows the readable title of the stored action, not its id, and a tap only opens the
    // picker.
    ValueChip(gestureActionTitle(value), open, Modifier.fillMaxWidth().testTag("gesture-action-$key")) { open = true }
    // While the picker is closed, nothing below is composed, so the action list is not built and
    // the search state is dropped.
    if (!open) return
    val all = actions.map { GestureAction(it, gestureActionTitle(it), gestureActionGroup(it)) }
    // This state is created only while the picker is open, so every opening starts with an empty
    // search.
    var query by remember { mutableStateOf("") }
    // Dismissing closes the picker without calling onSelect, so the stored action stays the same.
    AppDialog(rememberShown { open = false }, { open = false }, "gesture-actions-$key") {
        DialogTitleRow(stringResource(titleRes), { open = false })
        OutlinedTextField(query, { query = it }, Modifier.fillMaxWidth().testTag("gesture-action-search"), singleLine = true)
        // The filter runs again on every keystroke against the full list built above.
        val shown = filterGestureActions(all, query, null)
        // The height cap keeps a long list from pushing the dialog off screen, and the list
        // scrolls inside it.
        LazyColumn(Modifier.heightIn(max = 360.dp)) {
            // Items are keyed by action id, so the ids passed in as actions must be unique: a lazy
            // list rejects duplicate keys.
            items(shown, key = { it.id }) { action ->
                Column(Modifier.fillMaxWidth().clickable { onSelect(action.id); open = false }.padding(vertical = 8.dp)) {
                    Text(action.title, style = MaterialTheme.typography.bodyMedium)
                    // The group title is a string resource id, resolved here for each row.
                    Text(stringResource(action.group.title), style = MaterialTheme.typography.labelSmall)
                }
            }
        }
    }
}
