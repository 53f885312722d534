/*
 * Builds the front end's list of installed Steam games by reading the Steam client's files from
 * disk on every call. steamLibraries turns libraryfolders.vdf, parsed by libraryFolders, into the
 * library folders the device can reach. steamGames reads the app manifests in each of those
 * folders through SteamStorage. For each installed game it picks images out of the client's
 * librarycache with steamCacheImage and finds the game's files and Proton prefix. Nothing is
 * cached, so results follow whatever the client last wrote.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.storage.SteamStorage
import java.io.File

/** The games the front end lists: what the Steam clients have installed, read from their files. */
object Library {

    /** The label of a Steam client's own library folder. */
    const val INTERNAL = "internal"

    /** Library kinds of rows that are not games of the Steam client. */
    private val NOT_STEAM_CLIENT = setOf("added", "epic-launcher", "battlenet-launcher", "xbox-cloud")

    /**
     * One library row. [library] is the Steam library the game is in, or the kind of a row that is
     * no Steam game ("added", "epic-launcher", "battlenet-launcher", "xbox-cloud"); [gameId] is the
     * id Steam launches it by; [source] and [storeId] name the store a row comes from.
     */
    class SteamGame(
        val appId: Int,
        val name: String,
        val art: File?,
        val library: String,
        val gameId: Long = 0L,
        val hero: File? = null,
        val lastPlayed: Long = 0L,
        val gameFiles: File? = null,
        val protonPrefix: File? = null,
        val icon: File? = null,
        val source: String? = null,
        val storeId: String? = null,
        val logo: File? = null,
    ) {
        /** The scope of the game's own settings: its app id as an unsigned 32-bit number. */
        val profileKey: String get() = (appId.toLong() and 0xffffffffL).toString()
    }

    /** Whether [game] is a game of the Steam client rather than an added, store or launcher row. */
    fun fromSteamClient(game: SteamGame): Boolean = game.source == null && game.library !in NOT_STEAM_CLIENT

    /**
     * The Steam libraries of the client for [arch]: its own folder first, then the folders its
     * libraryfolders.vdf names that the device holds, each with a label.
     */
    fun steamLibraries(context: Context, arch: String = SessionPrefs.activeSteamClientArch(context)): List<Pair<File, String>> {
        // The client's own root doubles as the INTERNAL library. Its vdf is tried under steamapps
        // first, then config. The first file that reads is used, so a missing or unreadable pair
        // leaves only the internal library. Entries that hostPath cannot map are dropped, and an
        // empty label falls back to the folder name.
        val root = SessionPrefs.steamRoot(context, arch)
        val listed = listOf("steamapps/libraryfolders.vdf", "config/libraryfolders.vdf")
            .firstNotNullOfOrNull { runCatching { File(root, it).readText() }.getOrNull() }
            ?.let(::libraryFolders).orEmpty()
            .mapNotNull { (path, label) ->
                AddedGames.hostPath(context, path)?.let { it to label.ifEmpty { it.name } }
            }
        // The internal root is listed first so that, when the vdf also names it, distinctBy on the
        // canonical path keeps the INTERNAL entry. Two spellings of one folder collapse into one
        // entry.
        return (listOf(root to INTERNAL) + listed).distinctBy { canonical(it.first) }
    }

    /**
     * canonicalPath can throw. The absolute path is used instead so that comparisons still get a
     * string.
     */
    private fun canonical(file: File) = runCatching { file.canonicalPath }.getOrElse { file.absolutePath }

    /** The (path, label) of each library in a libraryfolders.vdf, in file order. */
    internal fun libraryFolders(vdf: String): List<Pair<String, String>> {
        // A flat scan with a depth count and a pending key. A quoted string with no pending key
        // becomes the key, and the next one becomes its value. The libraries are the blocks at
        // depth 2, since the outer block is depth 1. For example, "libraryfolders" { "0" { "path"
        // "D:\\Steam" "label" "" } } yields ("D:\Steam", ""). A depth-2 block without a path is
        // dropped.
        val out = ArrayList<Pair<String, String>>()
        var depth = 0
        var path: String? = null
        var label = ""
        var key: String? = null
        // Matches either a double-quoted string that may hold backslash escapes, or a single
        // brace. Whitespace and anything else between tokens is skipped. Group 1 is the string
        // without its quotes.
        for (token in Regex("\"((?:\\\\.|[^\"\\\\])*)\"|[{}]").findAll(vdf)) {
            when (token.value) {
                "{" -> { depth++; key = null; if (depth == 2) { path = null; label = "" } }
                "}" -> { if (depth == 2) path?.let { out.add(it.replace("\\\\", "\\") to label) }; depth--; key = null }
                else -> {
                    val word = token.groupValues[1]
                    val k = key
                    // A string with no pending key starts a key/value pair. A "{" after a key
                    // resets it, so block names like "0" are never taken as values.
                    if (k == null) { key = word; continue }
                    // Only path and label directly inside a library block count. Keys in deeper
                    // blocks, such as per-app lists at depth 3, are read and discarded.
                    if (depth == 2 && k.equals("path", ignoreCase = true)) path = word
                    if (depth == 2 && k.equals("label", ignoreCase = true)) label = word
                    // Clearing the key after a value lets the next string start a new pair.
                    key = null
                }
            }
        }
        return out
    }

    /**
     * The image of app [appId] in Steam's library cache [cacheDir], the first of [names] found, in
     * the flat layout (`<appid>_<name>`) or the per-app one (`<appid>/<name>`, `<appid>/<hash>/<name>`).
     */
    fun steamCacheImage(cacheDir: File, appId: Int, names: List<String>): File? {
        // Per-app layout folder. When it is absent, listFiles gives null and the nested list is
        // empty.
        val appDir = File(cacheDir, appId.toString())
        // Hash subfolders are sorted by name so the search order, and therefore the chosen file,
        // does not depend on directory listing order.
        val nested = appDir.listFiles { f -> f.isDirectory }.orEmpty().sortedBy { it.name }
        for (name in names) {
            // For each name, the candidates are tried in this order: flat <appid>_<name>, then
            // <appid>/<name>, then each <appid>/<hash>/<name>. Names form the outer loop, so an
            // earlier name in any layout beats a later name.
            val found = sequenceOf(File(cacheDir, "${appId}_$name"), File(appDir, name)) +
                nested.asSequence().map { File(it, name) }
            // Zero-length files are skipped so that a truncated cache entry does not hide a later
            // candidate.
            found.firstOrNull { it.isFile && it.length() > 0 }?.let { return it }
        }
        return null
    }

    /** The games the Steam client for [arch] has installed, by name; a game in two libraries is listed once. */
    fun steamGames(context: Context, arch: String = SessionPrefs.activeSteamClientArch(context)): List<SteamGame> {
        val client = SessionPrefs.steamRoot(context, arch)
        val cache = File(client, "appcache/librarycache")
        // Canonical form of the client root, used to tell the client's own library from external
        // ones.
        val clientPath = canonical(client)
        // Libraries are visited in steamLibraries order, and distinctBy keeps the first copy. A
        // game installed in both the internal and an external library therefore takes the internal
        // one. The result is then sorted by name, ignoring case.
        return steamLibraries(context, arch).flatMap { (root, label) ->
            // A library outside the client keeps its prefixes in the app's private data root.
            val data = if (canonical(root) == clientPath) root else SecondaryLibrary.privateRoot(context.filesDir, root)
            // A library whose manifests cannot be read contributes nothing. Uninstalled entries
            // and tools are filtered out. The name falls back to the install folder, then to the
            // app id. The Proton prefix is looked for in the private data root before the library
            // itself.
            SteamStorage.manifests(root)?.manifests.orEmpty()
                .filter { it.installed && !SteamStorage.isTool(it) }
                .map { m ->
                    SteamGame(
                        appId = m.appId,
                        name = m.name.ifEmpty { m.installDir ?: m.appId.toString() },
                        art = steamCacheImage(cache, m.appId, listOf("library_600x900.jpg", "library_capsule.jpg")),
                        library = label,
                        gameId = m.appId.toLong(),
                        hero = steamCacheImage(cache, m.appId, listOf("library_hero.jpg")),
                        lastPlayed = m.lastPlayed,
                        gameFiles = m.installDir?.let { File(root, "steamapps/common/$it") }?.takeIf(File::isDirectory),
                        protonPrefix = listOf(data, root).map { File(it, "steamapps/compatdata/${m.appId}") }
                            .firstOrNull(File::isDirectory),
                        icon = steamCacheImage(cache, m.appId, listOf("icon.jpg")),
                        logo = steamCacheImage(cache, m.appId, listOf("logo.png")),
                    )
                }
        }.distinctBy { it.appId }.sortedBy { it.name.lowercase() }
    }
}
