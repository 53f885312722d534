/*
 * Searches a Wine prefix's user folders for save folders matching a Steam game's name. For each
 * user but Public, every place in PLACES is listed to its depth, and folders whose reduced name
 * equals the game's are kept, with duplicate paths dropped.
 */
package com.taldevik.launcher.session

import com.taldevik.launcher.frontend.Library
import java.io.File

/** Finds where a Windows game keeps its saves inside its Wine prefix. */
object GameSaves {

    /** A save folder: [dir] on disk, [place] the Windows folder it sits in, e.g. "AppData/Roaming". */
    class SaveDir(val dir: File, val place: String)

    /** The user folders games save to, by their place; the second value is how deep game folders sit. */
    private val PLACES = listOf(
        "Documents/My Games" to 1,
        "Documents" to 1,
        "Saved Games" to 1,
        "AppData/Roaming" to 1,
        "AppData/Local" to 1,
        // LocalLow holds Company/Game folders.
        "AppData/LocalLow" to 2,
    )

    /**
     * The folders under the prefix's user profile named after [game] (compared on letters and
     * digits only, without case), in the order of [PLACES].
     */
    fun locate(prefix: File, game: Library.SteamGame): List<SaveDir> {
        /**
         * "My Game: Part II" and a folder "mygamepartii" both reduce to mygamepartii and so match.
         */
        val name = key(game.name)
        /**
         * A name of only punctuation gives an empty key, so nothing is searched.
         */
        if (name.isEmpty()) return emptyList()
        /**
         * A prefix without drive_c/users has no users and gives an empty list.
         */
        val users = File(prefix, "drive_c/users").listFiles { f -> f.isDirectory && f.name != "Public" }.orEmpty()
        return users.flatMap { user ->
            PLACES.flatMap { (place, depth) ->
                folders(File(user, place), depth)
                    .filter { key(it.name) == name }
                    .map { SaveDir(it, place) }
            }
        }.distinctBy { it.dir.path }
    }

    private fun folders(dir: File, depth: Int): List<File> {
        val here = dir.listFiles { f -> f.isDirectory }.orEmpty().toList()
        // Only the deepest level is returned: at depth 2 the Game folders in
        // LocalLow/Company/Game, not the Company folders.
        return if (depth <= 1) here else here.flatMap { folders(it, depth - 1) }
    }

    /**
     * isLetterOrDigit keeps non-ASCII letters and digits too.
     */
    private fun key(name: String) = name.lowercase().filter { it.isLetterOrDigit() }
}
