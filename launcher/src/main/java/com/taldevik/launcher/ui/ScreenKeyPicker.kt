/*
 * Shows a full-screen dialog with an on-screen PC keyboard in which the user builds a list of key
 * codes and hands it to a callback. ScreenKeyPicker keeps the chosen codes in one state list that
 * every part reads and changes: the keyboard grid toggles codes, the chip row above it removes
 * them, and the Add button passes the list to onAdd. KeyCell draws a single key and marks it when
 * its code is in that list. The grid rows are built once, and a shared unit width keeps keys the
 * same size across rows.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.DialogProperties
import com.taldevik.launcher.R
import com.taldevik.launcher.input.PC_KEYS
import com.taldevik.launcher.input.PC_KEY_ROWS
import com.taldevik.launcher.input.PC_MODIFIERS
import com.taldevik.launcher.input.PcKey
import com.taldevik.launcher.input.pcKeyLabel

/** Dialog for picking keys by tapping them on an on-screen keyboard.
 *  In chord mode modifiers toggle and any other key replaces the non-modifier keys.
 *  @param sequence when true, keys are appended in order, up to [sequenceLimit]. */
@Composable
fun ScreenKeyPicker(onDismiss: () -> Unit, onAdd: (List<Int>) -> Unit, initial: List<Int> = listOf(), sequence: Boolean = false, sequenceLimit: Int = 4, slots: List<String> = listOf()) {
    // Seeded from initial on first composition only, because remember has no key, so a later
    // change to initial while the dialog is shown does not reset the selection.
    var picked by remember { mutableStateOf(initial) }
    val palette = LocalPalette.current
    val toggle: (Int) -> Unit = { code ->
        // sequence: click to toggle, capped at limit; chord: modifier acts as a toggle
        picked = if (sequence) {
            // Once the list holds sequenceLimit codes, a new code is appended and then cut off by
            // take, so extra taps do nothing. For example, with limit 2 and [A, B], tapping C
            // gives [A, B]. Tapping A instead gives [B].
            if (picked.contains(code)) picked - code else (picked + code).take(sequenceLimit)
        } else if (PC_MODIFIERS.contains(code)) {
            if (picked.contains(code)) picked - code else picked + code
        } else {
            // Keeps the modifiers in their order and puts the new code last. For example, [Ctrl,
            // A] plus a tap on B becomes [Ctrl, B].
            picked.filter { PC_MODIFIERS.contains(it) } + code
        }
    }
    // Built once per dialog. The first source row is cut to its first 13 keys, the extra row is
    // put second, and the remaining source rows follow unchanged.
    val rows = remember {
        // Extra second row built from selected entries of PC_KEYS
        val extra = listOfNotNull(PC_KEYS[110], PC_KEYS[111], PC_KEYS[102], PC_KEYS[107], PC_KEYS[104], PC_KEYS[109]) +
            listOfNotNull(PC_KEYS[103], PC_KEYS[105], PC_KEYS[108], PC_KEYS[106])
        // listOfNotNull above drops any lookup that gives null, so the extra row can be shorter
        // than ten keys.
        listOf(PC_KEY_ROWS[0].take(13), extra) + PC_KEY_ROWS.drop(1)
    }
    // The widest row's total weight. Rows with a smaller total are padded by a Spacer for the
    // difference, so one weight unit has the same width in every row. For example, with totals 15
    // and 13.5, the second row gets a Spacer of weight 1.5.
    val unit = remember { rows.maxOf { row -> row.fold(0f) { acc, k -> acc + k.weight } } }
    // The platform default width is turned off so the Surface can grow up to its own 820dp cap.
    GlideDialog(onDismissRequest = onDismiss, properties = DialogProperties(usePlatformDefaultWidth = false)) {
        Box(Modifier.fillMaxSize().systemBarsPadding().padding(10.dp), contentAlignment = Alignment.Center) {
          Surface(
            modifier = Modifier.widthIn(max = 820.dp).fillMaxWidth().fillMaxHeight(),
            shape = RoundedCornerShape(20.dp),
            color = palette.background, contentColor = palette.onBackground,
            border = BorderStroke(1.dp, palette.line2)
        ) {
          Column {
            // Title bar with close button
            Row(
                Modifier.fillMaxWidth().padding(start = 16.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(
                    stringResource(R.string.screen_keys_add),
                    style = MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.SemiBold,
                    modifier = Modifier.weight(1f)
                )
                // focusGlide gives the close button a circular focus shape, matching the Add
                // button.
                IconButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape)) {
                    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_close))
                }
            }
            // Picked keys; tapping one removes it
            Row(
                Modifier.fillMaxWidth().heightIn(min = 26.dp).horizontalScroll(rememberScrollState())
                    .padding(horizontal = 16.dp),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Fixed slots are used only in sequence mode and only when enough slot names
                // exist. Otherwise the row falls back to plain chips.
                if (sequence && slots.size >= sequenceLimit) {
                    // Fixed step slots with name labels
                    slots.take(sequenceLimit).forEachIndexed { idx, slotName ->
                        val assigned = picked.getOrNull(idx)
                        // The slot at idx shows the idx-th picked code. Removing one shifts later
                        // codes left. For example, with [X, Y, Z], tapping slot 1 gives [X, Z],
                        // and Z now shows in slot 1.
                        Surface(
                            modifier = if (assigned != null) Modifier.clickable { picked = picked - assigned } else Modifier,
                            shape = RoundedCornerShape(8.dp),
                            color = if (assigned != null) palette.primary.copy(alpha = 0.16f) else palette.line2.copy(alpha = 0.2f)
                        ) {
                            Text(
                                if (assigned != null) "$slotName ${pcKeyLabel(LocalContext.current, assigned)}" else slotName,
                                Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelMedium,
                            )
                        }
                    }
                } else {
                    // One chip per picked code, in list order. Tapping a chip removes that value
                    // from the list.
                    picked.forEach { code ->
                        Surface(
                            modifier = Modifier.clickable { picked = picked - code },
                            shape = RoundedCornerShape(8.dp),
                            color = palette.primary.copy(alpha = 0.16f),
                        ) { Text(pcKeyLabel(LocalContext.current, code), Modifier.padding(horizontal = 8.dp, vertical = 2.dp),
                                style = MaterialTheme.typography.labelMedium) }
                    }
                }
            }
            // Keyboard rows, keys sized by weight
            LazyColumn(
                Modifier.weight(1f).fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(4.dp),
                contentPadding = PaddingValues(vertical = 6.dp),
            ) {
                // Rows are addressed by index because rows is a fixed list built once above.
                items(rows.size) { r ->
                    val row = rows[r]
                    Row(
                        Modifier.fillMaxWidth().padding(horizontal = 16.dp),
                        horizontalArrangement = Arrangement.spacedBy(4.dp),
                        verticalAlignment = Alignment.Top,
                    ) {
                        // Each key gets a weight equal to its own weight, so wider keys take
                        // proportionally more of the row.
                        row.forEach { k ->
                            val on = picked.contains(k.code)
                            // Both taps on the grid and the selection rules go through toggle, so
                            // the grid follows the same sequence or chord logic.
                            KeyCell(k, on, Modifier.weight(k.weight)) { toggle(k.code) }
                        }
                        // Pad shorter rows so keys keep the same unit width
                        if (row.sumOf { it.weight.toDouble() } < unit) Spacer(Modifier.weight(unit - row.fold(0f) { acc, k -> acc + k.weight }))
                    }
                }
            }
            // Add button
            Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
                horizontalArrangement = Arrangement.spacedBy(8.dp), verticalAlignment = Alignment.Top) {
                // Disabled while nothing is picked. The click passes the current list to onAdd and
                // does not call onDismiss itself.
                Button(onClick = { onAdd(picked) }, modifier = Modifier.weight(1f).focusGlide(CircleShape), enabled = picked.isNotEmpty()) { Text(stringResource(R.string.screen_add)) }
            }
          }
        }
        }
    }
}

/**
 * Draws one keyboard key at a fixed 36dp height, with the width coming from the caller's weight
 * modifier. When selected is true it uses a tinted fill and a primary-colored border, and any tap
 * calls onClick.
 */
@Composable
private fun KeyCell(k: PcKey, selected: Boolean, modifier: Modifier, onClick: () -> Unit) {
    val palette = LocalPalette.current
    val context = LocalContext.current
    val clbl = pcKeyLabel(context, k.code)
    Surface(
        modifier = modifier.height(36.dp).focusGlide(RoundedCornerShape(8.dp)).clickable(onClick = onClick),
        shape = RoundedCornerShape(8.dp),
        color = if (selected) palette.primary.copy(alpha = 0.2f) else palette.surface,
        border = BorderStroke(1.dp, if (selected) palette.primary else palette.line),
    ) {
        Box(contentAlignment = Alignment.Center, modifier = Modifier.fillMaxSize().padding(horizontal = 2.dp)) {
            // Labels longer than four characters drop to 10sp, so a five-character label gets the
            // smaller size. Anything still too wide is cut to one line with an ellipsis.
            Text(clbl, fontSize = if (clbl.length > 4) 10.sp else 12.sp, style = MaterialTheme.typography.labelMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
        }
    }
}
