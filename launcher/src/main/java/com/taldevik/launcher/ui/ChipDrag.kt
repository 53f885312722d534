package com.taldevik.launcher.ui

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.Store

/** Live state of an in-flight chip drag. */
private class ChipDrag {
    /**
     * Null when no drag is active; holds the store whose chip is moving.
     */
    var store by mutableStateOf<Store?>(null)
    /**
     * -1 means no source index; otherwise the dragged chip's original position.
     */
    var from by mutableIntStateOf(-1)
    var target by mutableIntStateOf(-1)
    /** Live chip-box left edge. */
    var x by mutableFloatStateOf(0f)
}
