package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.xbox.XboxLibraryFilter

/**
 * A null showUninstalled hides the installed/owned group entirely. Offset is added to each Xbox
 * row's index so those rows follow any rows placed before them.
 */
internal class LibraryFilterButtonStepList(
    private val showUninstalled: Boolean?,
    private val xbox: Boolean,
    private val stepAsk: StepOutScope,
    private val offset: Int,
    private val onShowUninstalled: (Boolean) -> Unit,
    private val ctx: Context,
) : (ColumnScope, Composer, Int) -> Unit {
    override fun invoke(
        columnScope: ColumnScope,
        composer: Composer,
        changed: Int,
    ) {
        // The body is skipped as a group when the change flags match and the composer can skip.
        if (changed and 0x11 != 16 || !composer.skipping) {
            if (isTraceInProgress()) {
                traceEventStart(
                    -1915567145,
                    changed,
                    -1,
                    "com.taldevik.launcher.ui.LibraryFilterButton.<anonymous>.<anonymous>.<anonymous>.<anonymous>.<anonymous> (LibraryPage.kt:842)",
                )
            }
            // This block runs only for a non-null value. The list order gives index 0 to false
            // (installed) and index 1 to true (all owned). Because current is a plain Boolean,
            // exactly one of the two rows matches it.
            showUninstalled?.let { current ->
                listOf(
                    false,
                    true,
                ).forEachIndexed { i, gameOwner ->
                    val selected = gameOwner == current
                    // The match between the row's value and current is used twice: once for the
                    // selected slot and once to attach the focus requester. That keeps focus on
                    // the highlighted row.
                    StepChoice(
                        stringResource(
                            if (gameOwner) {
                                R.string.library_filter_all_owned
                            } else {
                                R.string.library_filter_installed
                            },
                            composer,
                            0x0,
                        ),
                        stepAsk
                            .stepItem(Modifier.fillMaxWidth(), i)
                            .then(
                                // The selected option receives the initial focus.
                                if (gameOwner == current) {
                                    Modifier.focusRequester(stepAsk.first)
                                } else {
                                    Modifier
                                },
                            ),
                        false,
                        null,
                        null,
                        selected,
                        stepAsk.open,
                        {
                            // The new value is reported before Steps.fold(), so the choice is
                            // handed on even though the step closes right after.
                            onShowUninstalled(gameOwner)
                            Steps.fold()
                        },
                        composer,
                        0,
                        28,
                    )
                }
            }
            // The Xbox heading appears only when both groups are shown, where it separates them.
            // With Xbox rows alone, no heading is drawn.
            if (xbox && showUninstalled != null) {
                Text(
                    Store.XBOX.shortLabel,
                    stepAsk
                        .stepItem(Modifier, offset)
                        .padding(
                            start = 4.dp,
                            top = 10.dp,
                            bottom = 4.dp,
                        ),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp,
                )
            }
            // Each Xbox row is selected when its filter equals XboxLibraryFilter.current, and its
            // flag follows stepAsk.open like the rows above.
            if (xbox) {
                XboxLibraryFilter.ALL_FILTERS.forEachIndexed { i, filter ->
                    StepChoice(
                        xboxFilterLabel(filter, composer, 0x0),
                        stepAsk
                            .stepItem(Modifier.fillMaxWidth(), i + offset)
                            .then(
                                // Without the installed/owned options, the current filter receives the initial focus.
                                if (showUninstalled ==
                                    null &&
                                    filter == XboxLibraryFilter.current
                                ) {
                                    Modifier.focusRequester(stepAsk.first)
                                } else {
                                    Modifier
                                },
                            ),
                        false,
                        null,
                        null,
                        filter == XboxLibraryFilter.current,
                        stepAsk.open,
                        {
                            // The chosen filter is passed to XboxLibraryFilter.set together with
                            // the Context, and the step is folded afterwards. The same
                            // apply-then-fold order is used as in the first group.
                            XboxLibraryFilter.set(ctx, filter)
                            Steps.fold()
                        },
                        composer,
                        0,
                        28,
                    )
                }
            }
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        } else {
            // When skipped, none of the rows or the heading is recomposed.
            composer.skipToGroupEnd()
        }
    }
}
