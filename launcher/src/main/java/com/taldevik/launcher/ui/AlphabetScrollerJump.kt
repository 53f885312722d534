package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridState

/**
 * For example, with two lead items, at 3 scrolls to index 5.
 */
suspend fun alphabetScrollerJump(grid: LazyGridState, at: Int, leadItems: Int) {
    val index = if (at == 0) 0 else leadItems + at   // 0 goes to the top; others are offset past the lead items
    grid.scrollToItem(index)
}
