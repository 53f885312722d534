/*
 * Wraps one offline-patches request as a no-argument function object, so it can be passed wherever
 * a () -> Unit handler is expected. The constructor captures the coroutine scope, the Compose
 * states and the game, and each call forwards them unchanged to launchOfflinePatches.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import com.taldevik.launcher.stores.gog.GogOfflineDownload
import kotlinx.coroutines.CoroutineScope

class GogOfflinePatchesAction(
    private val scope: CoroutineScope,
    private val patchesState: MutableState<List<GogOfflineDownload>?>,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
    private val proposalState: MutableState<GogMaintenance.Proposal?>,
    private val context: Context,
    private val game: InstalledStoreGame,
    private val offlineState: MutableState<OfflineState>,
) : () -> Unit {
    /**
     * Each call passes the same captured state objects, so repeated invocations act on shared
     * patches, error, busy and offline state.
     */
    override fun invoke() {
        launchOfflinePatches(
            scope,
            patchesState,
            errorState,
            busyState,
            proposalState,
            context,
            game,
            offlineState,
        )
    }
}
