package com.taldevik.launcher.stores

import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/** Finds the executable a store game starts with. */
object StoreExe {
    /**
     * The game's executable in [folder] as a path relative to it: [hint] when it names a file in
     * the folder, else the likeliest of its executables ([AddedGames.candidates]), one named like
     * [hint] or [title] first; "" when the folder has none.
     */
    fun pick(folder: File, hint: String?, title: String): String {
        val named = hint?.replace('\\', '/')?.trim('/', ' ')?.takeIf { it.isNotEmpty() }
        named?.let { File(folder, it) }?.takeIf { it.isFile && it.canonicalPath.startsWith(folder.canonicalPath + "/") }
            ?.let { return it.relativeTo(folder).invariantSeparatorsPath }
        val candidates = AddedGames.candidates(folder)
        val names = listOfNotNull(named?.let { File(it).nameWithoutExtension }, title).map(::letters).filter { it.isNotEmpty() }
        val best = candidates.firstOrNull { letters(it.nameWithoutExtension) in names } ?: candidates.firstOrNull() ?: return ""
        return best.relativeTo(folder).invariantSeparatorsPath
    }

    private fun letters(name: String) = name.lowercase().filter { it.isLetterOrDigit() }
}
