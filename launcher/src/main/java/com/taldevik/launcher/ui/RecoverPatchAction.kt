/*
 * Runs GogMaintenance patch recovery for one game in the caller's context, letting any failure
 * propagate.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogMaintenance

internal suspend fun recoverPatchAction(context: Context, game: InstalledStoreGame) {
    GogMaintenance.recoverPatch(context, game)
}
