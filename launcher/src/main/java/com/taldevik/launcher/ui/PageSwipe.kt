package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.setValue

/**
 * Shared swipe state held as observable Compose state.
 */
object PageSwipe {
    var locks by mutableIntStateOf(0)
    var direction by mutableIntStateOf(0)
}
