/*
 * Builds the second screen of a removal flow: a title, an explanation and two choices.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.jvm.internal.Ref

/** The confirm step of the remove flow. Keep takes the first focus, so
 *  the remove choice has to be picked on purpose. */
@Composable
private fun StepOutScope.RemoveButtonConfirm(
    heading: String,
    colors: ColorScheme,
    body: String,
    keep: String,
    remove: String,
    confirmed: Ref.BooleanRef,
) {
    // The title, the body (item 1) and the button row (item 2) are laid out in this order.
    StepTitle(heading)
    // The body text uses the muted on-surface color, so the buttons below stand out.
    Text(
        body,
        modifier = Modifier.stepItem(1).padding(start = 4.dp, bottom = 12.dp),
        color = colors.onSurfaceVariant,
        fontSize = 13.sp,
        lineHeight = 18.sp,
    )
    // Both buttons are pushed to the end edge with 8dp between them.
    Row(
        modifier = Modifier.fillMaxWidth().stepItem(2),
        horizontalArrangement = Arrangement.spacedBy(8.dp, Alignment.End),
    ) {
        // Keep only folds the steps and leaves the flag untouched, so the caller still reads
        // false.
        StepChoice(keep, Modifier.focusRequester(first), open = open, onClick = Steps::fold)
        // The flag is set before folding so that the caller sees true once the flow closes.
        StepChoice(remove, danger = true, open = open, onClick = {
            confirmed.element = true
            Steps.fold()
        })
    }
}
