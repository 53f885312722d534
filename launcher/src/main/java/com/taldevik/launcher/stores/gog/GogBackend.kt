/*
 * Connects GOG to the stores section through StoreBackend. A library sync, guarded so only one
 * runs, pages through the account's filtered products on a background thread. It posts the list to
 * StoresState and then hands the installed games to GogMaintenance.checkInstalled. Installs go to
 * DownloadQueue with a GogDownloadManager factory. Items carrying a saved maintenance operation go
 * instead to GogMaintenance.restore on their own thread. Sign-out clears the stored account inside
 * GogComet.replaceAccount, then resets maintenance and the per-store state.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.content.Intent
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreBackend
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreNet
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONObject

/**
 * GOG in the stores section: sign-in through GOG's page ([GogAuth]), the owned games, installs
 * through the download queue ([GogDownloadManager]) and, for a maintenance operation saved
 * before a restart, its restore ([GogMaintenance.restore]). After a library sync the installed
 * games are checked for updates. GOG has no storefront here: its shelves stay empty.
 */
object GogBackend : StoreBackend {
    override val store = Store.GOG

    /**
     * The page number is appended directly, starting at 1.
     */
    private const val PRODUCTS = "https://embed.gog.com/account/getFilteredProducts?mediaType=1&page="
    /**
     * Caps paging at 50 pages, even if totalPages says more.
     */
    private const val MAX_PAGES = 50
    private val running = AtomicBoolean(false)

    override fun signIn(context: Context) {
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        // The account record is cleared inside replaceAccount's block, not before the call.
        GogComet.replaceAccount { StoreAccounts.clear(context.applicationContext, store) }
        GogMaintenance.reset()
        StoresState.post {
            StoresState.library.remove(store)
            StoresState.found.remove(store)
            StoresState.problems.remove(store)
            StoresState.status.remove(store)
        }
    }

    /** Loads the owned games into [StoresState.library], then checks the installed ones for updates. */
    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        // A second call while a sync runs returns without starting a thread. The flag is released
        // in finally, even when the sync throws.
        if (!running.compareAndSet(false, true)) return
        Thread({
            try {
                sync(app)
                // Runs after sync whether or not it succeeded, on a copy of the installed list
                // taken at that moment.
                GogMaintenance.checkInstalled(app, StoresState.installed.toList())
            } finally {
                running.set(false)
            }
        }, "gog-sync").start()
    }

    private fun sync(app: Context) {
        val token = GogAuth.validToken(app)
        if (token == null) {
            // When signed out only the problem is posted, and the library shown before stays.
            StoresState.post { StoresState.problems[store] = app.getString(R.string.stores_sync_sign_in) }
            return
        }
        StoresState.post { StoresState.status[store] = app.getString(R.string.stores_sync_game_list) }
        val items = mutableListOf<CatalogItem>()
        var failed = false
        for (page in 1..MAX_PAGES) {
            val o = StoreNet.get(PRODUCTS + page, token)?.let { runCatching { JSONObject(it) }.getOrNull() }
            // A failed page sets failed and stops paging. The items gathered so far are then
            // discarded.
            if (o == null) {
                failed = true
                break
            }
            o.optJSONArray("products")?.objects().orEmpty().forEach { p ->
                val image = p.optString("image").takeIf { it.isNotEmpty() }?.let { (if (it.startsWith("//")) "https:$it" else it) + ".jpg" }
                items += CatalogItem(store, p.optString("id"), p.optString("title"), imageUrl = image, owned = true,
                    storeUrl = p.optString("url").takeIf { it.isNotEmpty() }?.let { "https://www.gog.com$it" }.orEmpty())
            }
            // A missing totalPages counts as 1, so such a reply ends paging after this page.
            if (page >= o.optInt("totalPages", 1)) break
        }
        StoresState.post {
            StoresState.status.remove(store)
            // On failure the previous library stays, and only the problem is set.
            if (failed) StoresState.problems[store] = app.getString(R.string.stores_sync_failed)
            else {
                StoresState.problems.remove(store)
                // Products with an empty id are dropped only here, after all pages are read.
                StoresState.library[store] = items.filter { it.id.isNotEmpty() }
            }
        }
    }

    /**
     * No storefront, so shelves are never loaded.
     */
    override fun loadShelves(context: Context, force: Boolean) = Unit

    /** The owned games whose title holds [query]. */
    override fun search(context: Context, query: String): List<CatalogItem> =
        StoresState.library[store].orEmpty().filter { it.title.contains(query.trim(), ignoreCase = true) }

    /** Queues [item]'s install under [root]; a maintenance operation saved before a restart is restored instead. */
    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        // An item whose extras hold GogMaintenance.OPERATION is restored instead of queued, and no
        // install folder is chosen for it. A failure is recorded in the queue with the exception's
        // message.
        if (item.extra[GogMaintenance.OPERATION] != null) {
            Thread({
                runCatching { GogMaintenance.restore(app, item) }
                    .onFailure { DownloadQueue.recordFailed(app, DownloadEntry(store, item.id, item.title), it.message.orEmpty()) }
            }, "gog-restore").start()
            return
        }
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        // The queue entry prefers the tall image and falls back to the wide one.
        val entry = DownloadEntry(store, item.id, item.title, item.tallImageUrl ?: item.imageUrl, StoreInstallRoot.labelFor(app, folder), item.sizeBytes)
        DownloadQueue.enqueue(app, entry) { GogDownloadManager(app, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // The flag is set before the thread starts and cleared as the thread's last step.
        StoresState.post { StoresState.uninstalling[game.key] = true }
        Thread({
            // Only the folder is deleted before the library change is announced.
            StoreInstalls.deleteTree(game.folder)
            StoresState.notifyLibraryChanged(app)
            StoresState.post { StoresState.uninstalling.remove(game.key) }
        }, "gog-uninstall").start()
    }
}
