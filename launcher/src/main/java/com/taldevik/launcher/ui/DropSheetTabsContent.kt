/*
 * Composes the drop sheet body for the tab at index t. It is a full-size, scrollable, padded
 * column that acts as one focus group, and rows draws its content from the chosen tab's first
 * string.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.unit.dp

private class DropSheetTabsContent(
    private val leavingNow: State<Boolean>,
    private val tabs: List<Pair<String, String>>,
    private val t: Int,
    private val rows: @Composable (String) -> Unit,
) {
    @Composable
    operator fun invoke() {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .focusProperties {
                    // While the sheet is leaving, focus may not enter the group.
                    enter = { if (leavingNow.value) FocusRequester.Cancel else FocusRequester.Default }
                }
                .focusGroup()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) {
            // An index outside tabs, or an empty list, leaves the column empty.
            tabs.getOrNull(t)?.let { rows(it.first) }
        }
    }
}
