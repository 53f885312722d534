/*
 * Holds the library grid's card scale level and the title and size flags as Compose state, read
 * from SessionPrefs by load. Each setter changes the state first, then writes the new value back,
 * so the UI and the stored prefs stay in step.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs

/**
 * Library grid card scale level and shown components, persisted ([SessionPrefs]).
 * [level] indexes into [scales].
 */
object LibraryDisplay {
    val scales = listOf(0.75f, 0.875f, 1.0f, 1.2f, 1.45f)
    /**
     * The default of 2 selects 1.0f, the unscaled card size.
     */
    var level by mutableIntStateOf(2)
        private set
    var title by mutableStateOf(true)
        private set
    var size by mutableStateOf(true)
        private set

    fun load(context: Context) {
        // A stored level that is out of range is clamped; for example, 9 becomes 4.
        level = SessionPrefs.libraryCardLevel(context).coerceIn(0, scales.lastIndex)
        title = SessionPrefs.libraryShowTitle(context)
        size = SessionPrefs.libraryShowSize(context)
    }

    /** Moves [level] by [by], kept within [scales]; persists. */
    fun step(context: Context, by: Int) {
        // Stepping past an end holds the level there; for example, level 4 with by 1 stays 4 and
        // is still persisted.
        level = (level + by).coerceIn(0, scales.lastIndex)
        SessionPrefs.setLibraryCardLevel(context, level)
    }

    fun toggleTitle(context: Context) {
        title = !title
        SessionPrefs.setLibraryShowTitle(context, title)
    }

    fun toggleSize(context: Context) {
        size = !size
        SessionPrefs.setLibraryShowSize(context, size)
    }
}
