/*
 * Asks GogMaintenance to resume maintenance for the game on the IO dispatcher. A returned proposal
 * is stored in proposalState and a thrown error's message in errorState.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun resumeGogMaintenance(
    context: Context,
    game: InstalledStoreGame,
    proposalState: MutableState<GogMaintenance.Proposal?>,
    errorState: MutableState<String?>,
    busyState: MutableState<Boolean>,
) {
    runCatching {
        withContext(Dispatchers.IO) { GogMaintenance.resume(context, game) }
    }
        .onSuccess { proposal -> proposalState.value = proposal }
        .onFailure { error -> errorState.value = error.message }
    // Runs after success or failure, so the busy flag is always cleared.
    busyState.value = false
}
