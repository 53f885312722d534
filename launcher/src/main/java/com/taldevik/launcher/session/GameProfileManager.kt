/*
 * Deletes the folder holding one game's profile, named after its scope.
 */
package com.taldevik.launcher.session

import android.content.Context
import java.io.File
import java.io.IOException

/** Per-game profiles, one folder per game scope under filesDir/game-profiles. */
object GameProfileManager {

    private fun dir(context: Context, scope: String) = File(context.filesDir, "game-profiles/$scope")

    /** Drops the profile of [scope], so the game starts from the defaults; throws when it stays. */
    fun reset(context: Context, scope: String) {
        val dir = dir(context, scope)
        // deleteRecursively also returns true for a missing folder, so a game without a profile
        // resets fine; the exists check catches anything left behind.
        if (!dir.deleteRecursively() || dir.exists()) throw IOException("could not remove ${dir.path}")
    }
}
