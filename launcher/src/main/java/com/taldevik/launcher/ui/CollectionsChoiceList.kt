/*
 * Renders one choice row for each itch collection entry inside a step list column, and marks the
 * row whose id matches ItchCollections.selected. Clicking a row records the pick through
 * ItchCollections.select and then calls Steps.fold.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import com.taldevik.launcher.stores.itch.ItchCollection
import com.taldevik.launcher.stores.itch.ItchCollections

internal class CollectionsChoiceList(
    private val choices: List<ItchCollection?>,
    private val all: String,
    private val scope: StepOutScope,
    private val ctx: Context,
) {

    @Composable
    fun invoke(column: ColumnScope) {
        // For the null entry, collection?.id is null, so the "all" row counts as selected exactly
        // when ItchCollections.selected is null.
        choices.forEachIndexed { index, collection ->
            val selected = collection?.id == ItchCollections.selected
            // A null entry stands for the "all" choice.
            val label = collection?.let { "${it.title} (${it.count})" } ?: all
            val open = scope.open
            val itemModifier = scope.stepItem(Modifier.fillMaxWidth(), index)
            // The current selection takes the initial focus.
            val focusModifier = if (selected) Modifier.focusRequester(scope.first) else Modifier
            // The handler is remembered per ctx and collection, so recomposition reuses the same
            // lambda for an unchanged row.
            val onClick: () -> Unit = remember(ctx, collection) {
                {
                    // The "all" row passes a null id here.
                    ItchCollections.select(ctx, collection?.id)
                    Steps.fold()
                }
            }
            StepChoice(label, itemModifier.then(focusModifier), selected = selected, open = open, onClick = onClick)
        }
    }
}
