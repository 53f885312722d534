package com.taldevik.launcher.frontend

import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoresState
import java.io.File

/**
 * Library-row removal policy.
 *
 * How a game is removed depends on what it is: a store title is uninstalled through its store,
 * a hand-added shortcut can only be taken off the shelf, and a launcher tile (Epic Games /
 * Battle.net) is never removed by us.
 */
object GameRemoval {

    enum class Kind { STORE, SHORTCUT, LAUNCHER }

    /**
     * Launcher tiles are checked first, so their source is never consulted.
     */
    fun kind(game: Library.SteamGame): Kind = when {
        game.library == "epic-launcher" || game.library == "battlenet-launcher" -> Kind.LAUNCHER
        game.library == "added" && game.source == "added" -> Kind.SHORTCUT
        else -> Kind.STORE
    }

    /** Steam's on-disk footprint of a game: its install folder, its appmanifest, and the folder
     *  Steam downloads into. */
    class SteamFiles(val dir: File, val manifest: File, val partial: File?)

    /**
     * Steam's own files for [game], and `null` for anything whose game folder is not exactly
     * `steamapps/common/<name>` beside a manifest that names the appId. [delete] is recursive,
     * so any other shape is refused.
     */
    fun steamFiles(game: Library.SteamGame): SteamFiles? {
        /**
         * A game with no known folder has nothing of Steam's to delete.
         */
        val dir = game.gameFiles ?: return null
        /**
         * The folder must sit directly in common, so a wider tree is never handed to the recursive
         * delete.
         */
        if (dir.parentFile?.name != "common") return null
        val steamapps = dir.parentFile?.parentFile ?: return null
        if (steamapps.name != "steamapps") return null
        val manifest = File(steamapps, "appmanifest_${game.appId}.acf")
        /**
         * A manifest naming another appId means the folder is not this game's, so nothing is
         * returned.
         */
        if (!manifest.isFile || !declares(manifest, game.appId)) return null
        return SteamFiles(dir, manifest, File(steamapps, "downloading/${game.appId}"))
    }

    /**
     * Deletes the game folder, any partial download and the manifest. True when the game folder
     * and its manifest are gone afterwards.
     */
    fun delete(target: SteamFiles): Boolean {
        StoreInstalls.deleteTree(target.dir)
        // If the game folder survives, the manifest is kept so Steam still lists the install.
        if (target.dir.exists()) return false
        target.partial?.let(StoreInstalls::deleteTree)
        target.manifest.delete()
        return !target.manifest.exists()
    }

    /**
     * The installed store entry for [game] — the store's own record when the claim is known,
     * else the folder's own sidecar. Installed only.
     */
    fun storeGame(game: Library.SteamGame): InstalledStoreGame? {
        val dir = game.gameFiles ?: return null
        val byClaim = Store.byId(game.source)?.let { store ->
            game.storeId?.let { StoresState.installedGame(store, it) }
        }
        // The store's own record wins; the sidecar is read only when no claim resolves.
        if (byClaim != null) return byClaim
        return StoreGameSidecar.read(dir)?.takeIf { it.isInstalled() }?.let { InstalledStoreGame(it, dir) }
    }

    // True only when the manifest is readable and names this appId.
    private fun declares(manifest: File, appId: Int): Boolean {
        val text = runCatching { manifest.readText() }.getOrNull() ?: return false
        // Matches the quoted key and value pair, so appId 12 does not match a manifest naming 123.
        return Regex("\"appid\"\\s+\"$appId\"").containsMatchIn(text)
    }
}
