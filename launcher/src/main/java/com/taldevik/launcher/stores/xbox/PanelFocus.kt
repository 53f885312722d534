package com.taldevik.launcher.stores.xbox

import androidx.compose.ui.focus.FocusRequester

/**
 * Hands out a FocusRequester per index for the focusables of one panel and counts how many
 * indices were taken.
 */
private class PanelFocus {
    private val requesters = LinkedHashMap<Int, FocusRequester>()
    var onFocused: (Int) -> Unit = {}
    /**
     * take() hands out 0, 1, 2 and so on; count ends as one above the highest index handed out.
     */
    var next = 0 // next index take() hands out
    var count = 0

    fun requester(index: Int): FocusRequester = requesters.getOrPut(index) { FocusRequester() }

    fun take(): Int { count = maxOf(count, next + 1); return next++ }
}
