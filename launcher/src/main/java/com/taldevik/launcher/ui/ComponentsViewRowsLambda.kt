/*
 * Renders one row per original component with its version, kept-or-old status, byte size and a
 * status tag; unused components also get a remove button that only sets the shared confirm state.
 */
package com.taldevik.launcher.ui

import androidx.compose.material3.ColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

/**
 * In-use components are tagged required in the neutral on-surface-variant color, while unused ones
 * use the amber attention color.
 */
internal class ComponentsViewRowsLambda(
    private val originals: List<ComponentUsage>,
    private val colors: ColorScheme,
    private val busy: Boolean,
    private val confirm: MutableState<ComponentUsage?>,
) {
    @Composable
    operator fun invoke() {
        // The index only flags the final row: with three originals, index 2 equals lastIndex and
        // gets last = true. An empty list draws nothing.
        originals.forEachIndexed { index, usage ->
            ItemRow(
                label = componentLabel(usage),
                detail = "${usage.version} · " + stringResource(
                    if (usage.inUse) R.string.storage_original_kept
                    else R.string.storage_original_old
                ),
                bytes = usage.bytes,
                last = index == originals.lastIndex,
                tags = {
                    Pill(
                        stringResource(if (usage.inUse) R.string.storage_tag_required else R.string.storage_tag_not_used),
                        if (usage.inUse) colors.onSurfaceVariant else attentionAmber
                    )
                },
                action = {
                    if (!usage.inUse) {
                        // The button is disabled while busy. A press overwrites confirm with this
                        // row's usage, replacing any earlier choice.
                        SecondaryButton(
                            stringResource(R.string.storage_remove),
                            enabled = !busy,
                            true
                        ) {
                            confirm.value = usage
                        }
                    }
                }
            )
        }
    }
}
