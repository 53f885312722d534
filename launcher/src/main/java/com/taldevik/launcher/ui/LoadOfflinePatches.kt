/*
 * Fetches the game's offline patch list on the IO dispatcher and publishes the outcome into
 * Compose state. A returned list goes into patchesState and a thrown error's message into
 * errorState.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun loadOfflinePatches(
    context: Context,
    game: InstalledStoreGame,
    patchesState: MutableState<List<GogOfflineDownload>?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { GogMaintenance.offlinePatches(context, game) }
    }
        .onSuccess { patches -> patchesState.value = patches }
        .onFailure { error -> errorState.value = error.message }
    // Cleared after either branch, so the busy flag is reset even when loading fails.
    busyState.value = false
}
