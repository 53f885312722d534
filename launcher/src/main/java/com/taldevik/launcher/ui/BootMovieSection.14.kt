package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.widthIn
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * Renders a pager with up to three neighbours on each side of the current page, plus jumps to the
 * first and last page when they fall outside that window.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
internal fun RepoPager(
    page: Int,
    totalPages: Int?,
    unbounded: Boolean,
    onPageSelected: (Int) -> Unit,
    onCurrentClick: () -> Unit,
) {
    // Without a known page count the last reachable page is open-ended only while more pages exist.
    val lastPage = totalPages ?: if (unbounded) Int.MAX_VALUE else page
    FlowRow(
        modifier = Modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(6.dp, Alignment.CenterHorizontally),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        SecondaryButton(
            text = stringResource(R.string.boot_movie_repo_previous),
            enabled = page > 1,
            selected = true,
            onClick = { onPageSelected(page - 1) },
        )
        // Up to three pages are shown on either side of the current one.
        val windowStart = page - 3
        // The jump to page 1 appears only when the window does not already reach it. With page 5
        // the window starts at 2, so the row reads 1, 2, 3, 4, 5.
        if (windowStart > 1) {
            SecondaryButton(
                text = "1",
                selected = true,
                onClick = { onPageSelected(1) },
            )
        }
        // Clamping at 1 keeps early pages from producing zero or negative numbers. With page 2
        // only "1" is listed.
        for (number in maxOf(1, windowStart) until page) {
            SecondaryButton(
                text = number.toString(),
                selected = true,
                onClick = { onPageSelected(number) },
            )
        }
        TabChip(
            page.toString(),
            true,
            Modifier.widthIn(min = 52.dp).heightIn(min = 44.dp),
            onCurrentClick,
        )
        val windowEnd = page + 3
        // The range is empty when the current page is the last one, so no following pages are
        // shown.
        for (number in page + 1..minOf(windowEnd, lastPage)) {
            SecondaryButton(
                text = number.toString(),
                selected = true,
                onClick = { onPageSelected(number) },
            )
        }
        // A last-page jump is offered only when the total is known. An open-ended count has no
        // number to jump to.
        if (totalPages != null && windowEnd < totalPages) {
            SecondaryButton(
                text = totalPages.toString(),
                selected = true,
                onClick = { onPageSelected(totalPages) },
            )
        }
        // Next is disabled on the last page, or on the current page when the count is unknown and
        // no further pages exist.
        SecondaryButton(
            text = stringResource(R.string.boot_movie_repo_next),
            enabled = page < lastPage,
            selected = true,
            onClick = { onPageSelected(page + 1) },
        )
    }
}
