/*
 * Connects the Battle.net store to the launcher's shared store interface. Catalog shelves, the
 * owned library and installed-game records are all built from BattleNet's fixed title list and
 * local art files, turned into file URIs. The installed list is empty when BattleNet.installed
 * reports false. Work that reads games and art runs on named background threads, and its results
 * reach StoresState only through StoresState.post. Installs are split per item by
 * BattleNetInstall.headless between a headless queue and the Battle.net client.
 */
package com.taldevik.launcher.stores.battlenet

import android.content.Context
import android.net.Uri

import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState

import java.io.File

/**
 * Battle.net store backend. Catalog, installed titles and cover art come from [BattleNet];
 * titles [BattleNetInstall] can handle are installed headless, the rest go through [BattleNetClient].
 */
object BattleNetBackend : StoreBackend {
    override val store get() = Store.BATTLENET

    override fun signIn(context: Context) = BattleNetClient.signIn(context)

    /**
     * Only this store's shelves and found entries are removed in the posted block; its library
     * entry stays in StoresState.
     */
    override fun signOut(context: Context) {
        BattleNetClient.signOut(context)
        StoresState.post {
            StoresState.shelves.remove(store)
            StoresState.found.remove(store)
        }
    }

    /**
     * Runs on a background thread whatever force is, using the application context. Any failure
     * reading games or art yields an empty library, which still replaces the previous entry.
     */
    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({
            val library = runCatching {
                installed(app).map { item(app, it.title, owned = true) }
            }.getOrElse { emptyList() }
            StoresState.post { StoresState.library[store] = library }
        }, "battlenet-library").start()
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({
            // Paint the catalog immediately from local data; refresh once fetchCovers reports new art.
            val initial = shelves(app)
            StoresState.post { StoresState.shelves[store] = initial }
            // A throw from fetchCovers counts as false, so the initial shelves stay and the
            // library is not refreshed.
            if (runCatching { BattleNet.fetchCovers(app) }.getOrDefault(false)) {
                val tall = shelves(app)
                val owned = runCatching {
                    installed(app).map { item(app, it.title, owned = true) }
                }.getOrElse { emptyList() }
                StoresState.post {
                    StoresState.shelves[store] = tall
                    StoresState.library[store] = owned
                    StoresState.notifyLibraryChanged(app)
                }
            }
        }, "battlenet-shelves").start()
    }

    /**
     * Case-insensitive substring match on names in the fixed STORE list, on the caller's thread;
     * an empty query matches every title.
     */
    override fun search(context: Context, query: String): List<CatalogItem> =
        BattleNet.STORE.filter { it.name.contains(query, ignoreCase = true) }
            .map { item(context, it) }

    /**
     * Non-headless items go to the client with the given root, while headless ones are queued with
     * a folder that StoreInstallRoot.folderFor derives from store, id, title and root.
     */
    override fun install(context: Context, item: CatalogItem, root: File) {
        if (!BattleNetInstall.headless(item)) {
            BattleNetClient.installGame(context, item.id, root)
            return
        }
        val app = context.applicationContext
        BattleNetInstall.enqueue(
            app, item, StoreInstallRoot.folderFor(app, store, item.id, item.title, root))
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        // Titles BattleNetInstall can't remove are handed off to the Battle.net client.
        if (!BattleNetInstall.uninstall(context, game)) {
            BattleNetClient.open(emptyList())
        }
    }

    /** Installed titles, or an empty list when Battle.net itself isn't installed. */
    fun installed(context: Context): List<BattleNet.Game> =
        if (BattleNet.installed(context)) BattleNet.games(context) else emptyList()

    /**
     * The hero image prefers header art and falls back to the cover, while the cover field uses
     * only the cover art; the id is the title's uid, as in item.
     */
    fun installedGames(context: Context): List<InstalledStoreGame> = installed(context).map { game ->
        val art = BattleNet.art(context, game.title)
        InstalledStoreGame(
            StoreGameSidecar(
                store, game.title.uid, game.name, "",
                cover = art.cover?.let { Uri.fromFile(it).toString() },
                hero = (art.header ?: art.cover)?.let { Uri.fromFile(it).toString() },
            ),
            game.folder,
        )
    }

    /**
     * Banners keep only titles with cover art, so with three titles and one lacking a cover there
     * are two banners and three recommended items.
     */
    private fun shelves(context: Context): StoreShelves {
        val all = BattleNet.STORE.map { item(context, it) }
        return StoreShelves(
            banners = all.mapNotNull { it.tallImageUrl },
            recommended = all,
        )
    }

    /**
     * imageUrl prefers header art and falls back to the cover, whereas tallImageUrl is the cover
     * alone and null when it is missing.
     */
    private fun item(context: Context, title: BattleNet.Title, owned: Boolean = false): CatalogItem {
        val art = BattleNet.art(context, title)
        return CatalogItem(
            store = store,
            id = title.uid,
            title = title.name,
            imageUrl = (art.header ?: art.cover)?.let { Uri.fromFile(it).toString() },
            tallImageUrl = art.cover?.let { Uri.fromFile(it).toString() },
            owned = owned,
        )
    }
}
