/*
 * Packages a resume request as a () -> Unit for a UI callback; each call forwards the captured
 * scope, states, context and game to launchResume.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance
import kotlinx.coroutines.CoroutineScope

class GogResumeAction(
    private val scope: CoroutineScope,
    private val proposalState: MutableState<GogMaintenance.Proposal?>,
    private val context: Context,
    private val game: InstalledStoreGame,
    private val errorState: MutableState<String?>,
    private val busyState: MutableState<Boolean>,
) : () -> Unit {
    override fun invoke() {
        // launchResume takes proposalState before context and game, unlike the constructor's
        // order, so the arguments are reordered here.
        launchResume(scope, proposalState, context, game, errorState, busyState)
    }
}
