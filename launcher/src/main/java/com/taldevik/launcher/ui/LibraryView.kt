/*
 * Holds the library's source filter and search text in Compose snapshot state, so composables that
 * read them recompose when they change. showOwned turns on showing uninstalled games and switches
 * the view to one store.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store

object LibraryView {
    var source by mutableStateOf("all")
    var query by mutableStateOf("")
    var ownedRequest by mutableIntStateOf(0)
        private set
    var focusFirst = false

    fun showOwned(context: Context, store: Store) {
        SessionPrefs.setLibraryShowUninstalled(context, true)
        // The counter changes on every call, so observers see a change even when source already
        // equals this store's id.
        ownedRequest++
        source = store.id
        query = ""
        focusFirst = true
    }
}
