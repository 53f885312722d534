package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Remove
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal class DisplayButtonStepList(
    private val stepAsk: StepOutScope,
    private val ctx: Context,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body runs unless the change flags match the tested pattern and the composer reports
        // it can skip; in that case the whole group is skipped.
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    705188855,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.DisplayButton.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:916)",
                )
            }
            // Levels run from 0 to maxLevel. With three scales, maxLevel is 2, so the counter
            // reads "1/3" at level 0 and "3/3" at level 2.
            val maxLevel = LibraryDisplay.scales.lastIndex
            // The flag is true only while the step is open and level is below maxLevel, so
            // step(ctx, 1) is not offered at the top scale. The trailing text shows the level
            // counted from one over the number of scales.
            StepChoice(
                stringResource(R.string.library_display_larger, composer, 0),
                stepAsk
                    .stepItem(Modifier.fillMaxWidth(), 0)
                    .focusRequester(stepAsk.first),
                false,
                Icons.Filled.Add,
                "" + (LibraryDisplay.level + 1) + "/" + (maxLevel + 1),
                false,
                stepAsk.open && LibraryDisplay.level < maxLevel,
                {
                    LibraryDisplay.step(ctx, 1)
                },
                composer,
                0,
                36,
            )
            // The flag is true only while the step is open and level is above 0, so step(ctx, -1)
            // is not offered at the smallest scale. Null trailing text means the counter appears
            // only on the larger row.
            StepChoice(
                stringResource(R.string.library_display_smaller, composer, 0),
                stepAsk.stepItem(Modifier.fillMaxWidth(), 1),
                false,
                Icons.Filled.Remove,
                null,
                false,
                stepAsk.open && LibraryDisplay.level > 0,
                {
                    LibraryDisplay.step(ctx, -1)
                },
                composer,
                0,
                52,
            )
            // LibraryDisplay.title fills the slot that the larger and smaller rows set to false,
            // so the row reflects the current setting. Its flag depends only on stepAsk.open.
            StepChoice(
                stringResource(R.string.library_display_title, composer, 0),
                stepAsk.stepItem(Modifier.fillMaxWidth(), 2),
                false,
                null,
                null,
                LibraryDisplay.title,
                stepAsk.open,
                {
                    LibraryDisplay.toggleTitle(ctx)
                },
                composer,
                0,
                28,
            )
            // This row uses the same layout as the title row but is bound to LibraryDisplay.size
            // and toggleSize, at step index 3.
            StepChoice(
                stringResource(R.string.library_display_size, composer, 0),
                stepAsk.stepItem(Modifier.fillMaxWidth(), 3),
                false,
                null,
                null,
                LibraryDisplay.size,
                stepAsk.open,
                {
                    LibraryDisplay.toggleSize(ctx)
                },
                composer,
                0,
                28,
            )
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            composer.skipToGroupEnd()
        }
    }
}
