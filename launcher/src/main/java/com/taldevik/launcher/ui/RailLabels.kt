package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

/**
 * Show-or-hide the rail's icon captions. A runtime boolean backed by
 * [SessionPrefs.railLabels]; defaults to shown.
 */
object RailLabels {
    /**
     * Starts true until load runs, so captions show before the persisted value is read.
     */
    var shown by mutableStateOf(true)
        private set

    /** Re-read the persisted value. */
    fun load(context: Context) { shown = SessionPrefs.railLabels(context) }

    /** Update the in-memory value and persist it. */
    fun set(context: Context, show: Boolean) {
        // The in-memory value changes before persisting, so the UI updates even if the write is
        // slow.
        shown = show
        SessionPrefs.setRailLabels(context, show)
    }
}
