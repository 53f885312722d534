/*
 * Renders a display-settings step as a title followed by a list of choices. StepTitle gets the
 * StepOutScope and title, and StepList gets a keyed composableLambda wrapping a
 * DisplayButtonStepList built from the same scope and Context. The list body therefore reads the
 * same scope as the title, including its open flag and focus requester.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

internal class DisplayButtonStepAsk(
    private val title: String,
    private val ctx: Context,
) : (StepOutScope, Composer, Int) -> Unit {
    override fun invoke(
        stepAsk: StepOutScope,
        composer: Composer,
        changed: Int,
    ) {
        // Trace events are emitted only while tracing is active, and this start must stay paired
        // with the traceEventEnd at the bottom.
        if (isTraceInProgress()) {
            traceEventStart(
                -1131232368,
                changed,
                -1,
                "com.taldevik.launcher.ui.DisplayButton.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:914)",
            )
        }
        // Only the bits of changed selected by the mask are forwarded, because StepTitle receives
        // just the scope and title.
        StepTitle(stepAsk, title, composer, changed and 0xE)
        StepList(
            composableLambda(
                composer,
                705188855,
                true,
                DisplayButtonStepList(
                    stepAsk,
                    ctx,
                ),
            ),
            composer,
            0x6,
        )
        if (isTraceInProgress()) {
            traceEventEnd()
        }
    }
}
