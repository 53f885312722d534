/*
 * Connects itch.io to the launcher's shared store interface. Sign-in sends the user to a browser
 * page. Library sync, shelf loading and uninstall each run on their own background thread and
 * publish results through StoresState.post. Install checks that the game may be downloaded, picks
 * a folder, and gives DownloadQueue a lambda that builds an ItchInstaller. Sign-out drops the
 * cached library, the account and this store's entries in the shared state maps.
 */
package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.Intent
import android.net.Uri
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreSizes
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File

/* itch.io as a store: signing in opens the api-keys page, the library is
 * synced by ItchLibrary, and downloads go through the shared download
 * queue. A game installs only with a download key or when it is free;
 * otherwise it is logged as not in the library. */
object ItchBackend : StoreBackend {
    override val store = Store.ITCH

    override fun signIn(context: Context) {
        // FLAG_ACTIVITY_NEW_TASK is required because the context may be an application context,
        // and starting an activity from one without it throws.
        context.startActivity(Intent(
            Intent.ACTION_VIEW, Uri.parse(ItchApi.KEYS_PAGE))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun signOut(context: Context) {
        // The cache is cleared before the account and state maps, so nothing from the signed-out
        // account stays on disk.
        ItchPrefs.get(context).edit()
            .remove("library_cache")
            .remove("library_synced_at")
            .apply()
        StoreAccounts.clear(context, store)
        StoresState.post {
            StoresState.library.remove(store)
            StoresState.shelves.remove(store)
            StoresState.found.remove(store)
            StoresState.problems.remove(store)
            StoresState.status.remove(store)
        }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        // The thread holds the application context, not the caller's, so an Activity passed in is
        // not kept alive by the sync.
        val app = context.applicationContext
        Thread({ ItchLibrary.sync(app, force) }, "itch-sync").start()
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // cached page first, so the tab has something the moment it opens
        ItchShelves.cached(app)?.let { stale ->
            StoresState.post { StoresState.shelves[store] = stale }
        }
        Thread({
            val fresh = ItchShelves.featured(app, force = force)
            StoresState.post {
                // If the fetch fails, any cached shelves posted earlier stay visible and only a
                // problem message is added.
                if (fresh != null) StoresState.shelves[store] = fresh
                else StoresState.problems[store] = app.getString(R.string.stores_itch_no_catalog)
            }
        }, "itch-shelves").start()
    }

    override fun search(context: Context, query: String): List<CatalogItem> =
        ItchShelves.search(context, query)

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val key = item.extra["downloadKeyId"]?.toString()
        // A paid game without a downloadKeyId is logged and skipped. A free game installs without
        // a key, and any game with a key installs whatever its price.
        if (key.isNullOrEmpty() && !item.isFree) {
            StoresState.logLine("itch.io: \"${item.title}\" is not in the library")
            return
        }
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store = store, id = item.id, name = item.title, cover = item.imageUrl,
            bytesTotal = StoreSizes.size(item),
            location = StoreInstallRoot.labelFor(app, folder))
        // The installer is created inside the lambda, so building it is left to the queue.
        DownloadQueue.enqueue(app, entry) {
            ItchInstaller(app, item, folder)
        }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // The uninstalling flag is set before the thread starts and removed only after deletion
        // and the library notification.
        StoresState.post { StoresState.uninstalling[game.key] = true }
        Thread({
            StoreInstalls.deleteTree(game.folder)
            // The update found for the game is dropped with it.
            ItchUpdates.applied(app, game.key)
            StoresState.notifyLibraryChanged(app)
            StoresState.post { StoresState.uninstalling.remove(game.key) }
        }, "itch-uninstall").start()
    }
}
