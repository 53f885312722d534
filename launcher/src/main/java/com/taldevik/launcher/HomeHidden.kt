/*
 * Holds the hidden keys as Compose state, read from shared preferences on the first load call only
 * and written back whole by set after each change.
 */
package com.taldevik.launcher

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Keys of the items the user parks off the home screen without
 *  uninstalling them. */
object HomeHidden {

    private const val PREFS = "home_launcher"
    private const val KEY = "hidden"

    var keys by mutableStateOf<Set<String>>(emptySet())
        private set

    private var loaded = false

    fun load(context: Context) {
        if (loaded) return
        loaded = true
        // toSet makes a separate set for the state instead of keeping the instance preferences
        // returned.
        keys = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getStringSet(KEY, emptySet())?.toSet() ?: emptySet()
    }

    fun set(context: Context, key: String, hidden: Boolean) {
        // Hiding a key already present, or showing an absent one, leaves the set unchanged but
        // still rewrites it.
        keys = if (hidden) keys + key else keys - key
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putStringSet(KEY, keys).apply()
    }
}
