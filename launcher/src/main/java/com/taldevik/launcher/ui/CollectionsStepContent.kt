/*
 * Fills a step panel with the title from the scope's StepTitle, followed by a StepList of
 * collection choices.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.itch.ItchCollection

internal class CollectionsStepContent(
    private val title: String,
    private val choices: List<ItchCollection?>,
    private val all: String,
    private val ctx: Context,
) {

    @Composable
    fun invoke(scope: StepOutScope) {
        scope.StepTitle(title)
        // The choice list object holds only constructor values, so building a new one on each
        // composition keeps no state.
        StepList { CollectionsChoiceList(choices, all, scope, ctx).invoke(this) }
    }
}
