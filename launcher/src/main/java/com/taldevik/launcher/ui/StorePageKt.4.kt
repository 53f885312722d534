package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.boundsInParent
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.foundation.LocalIndication
import com.taldevik.launcher.R

// Row of store filter chips (discover, installed, updates) with their count badges.
// A glide highlight follows the selected chip.

@Composable
private fun FlathubChips(selected: String, tabs: List<String>, installedCount: Int, updateCount: Int, onSelect: (String) -> Unit) {
    val p = LocalPalette.current
    val colors = MaterialTheme.colorScheme
    // Bounds of each chip, keyed by tab, so the glide can find the selected one.
    val chipRects = remember { mutableStateMapOf<String, Rect>() }
    // Colour of the glide highlight.
    val installedAccent = rememberUpdatedState(p.signal)
    // ChipGlide comes after the Row, so it stacks above the chips. It gets a null rect until the
    // selected chip is laid out, and index -1 if selected is not in tabs.
    Box(Modifier.fillMaxWidth()) {
        Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // key(tab) ties each chip's remembered interaction source to its tab, so hover state
            // stays with the right chip if the list is reordered.
            tabs.forEach { tab ->
                key(tab) {
                // One source is shared by hoverable and clickable, so hover and press come from
                // the same interactions.
                val src = remember { MutableInteractionSource() }
                val hovered = rememberHot(src)
                // Corner radii are capped at half the shorter side, so 99.dp gives fully round
                // ends at any chip height.
                val shape = RoundedCornerShape(99.dp)
                val isSel = tab == selected
                // Outside keyboard mode the selected chip drops its fill and default border.
                val focusGlow = isSel && LocalInputModeManager.current.inputMode != InputMode.Keyboard
                // Order matters: clip comes before background so the fill follows the pill shape,
                // and padding comes last so the click and hover area covers the whole chip.
                Row(
                    paneItem(Modifier.weight(1f), "flathub:$tab")
                        .onGloballyPositioned {
                            // boundsInParent is relative to the outer Row, which fills the Box, so
                            // the rects line up with where ChipGlide is placed.
                            chipRects[tab] = it.boundsInParent()
                            // Track the installed chip's on-screen bounds.
                            if (tab == "installed") FlathubMotion.setInstalledChip(it.boundsInRoot())
                        }
                        .heightIn(min = 44.dp)
                        .clip(shape)
                        .background(if (focusGlow) Color.Transparent else colors.surface)
                        .shownBar(isSel, p.signal)
                        .glideBorder(hovered, shape, p.signal, if (focusGlow) Color.Transparent else p.line)
                        .hoverable(src)
                        .clickable(src, LocalIndication.current, role = Role.Tab) { onSelect(tab) }
                        .controllerConfirm { onSelect(tab) }
                        .padding(horizontal = 12.dp, vertical = 8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.CenterHorizontally),
                ) {
                    // Any tab other than discover or installed gets the updates label.
                    val label = stringResource(when (tab) {
                        "discover" -> R.string.store_tab_discover
                        "installed" -> R.string.store_tab_installed
                        else -> R.string.store_updates
                    })
                    Text(label, fontSize = 13.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                        color = if (isSel || hovered) colors.onBackground else colors.onSurfaceVariant)
                    // A count of -1 means no badge. Zero still shows a "0" badge.
                    val count = when (tab) {
                        "installed" -> installedCount
                        "updates" -> updateCount
                        else -> -1
                    }
                    if (count >= 0) Text(
                        count.toString(),
                        Modifier.then(if (tab == "installed") Modifier.landingPop(FlathubMotion.landed) else Modifier)
                            .clip(RoundedCornerShape(8.dp))
                            .background(p.signal)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = p.onSignal, fontSize = 11.sp, fontWeight = FontWeight.Bold, maxLines = 1,
                    )
                }
                }
            }
        }
        // The selected highlight glides between chips.
        ChipGlide(tabs.indexOf(selected), chipRects[selected], installedAccent)
    }
}
