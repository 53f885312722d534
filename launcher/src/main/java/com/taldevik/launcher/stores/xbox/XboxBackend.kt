/*
 * Connects Xbox to the launcher's stores screens. Network work runs on its own threads and reaches
 * the UI only through StoresState.post, which updates the per-store library, shelves, problems,
 * status and uninstalling maps. A library sync publishes the cached list at once and, unless the
 * cache is still fresh, rebuilds it from Xodus and the catalog. The syncing flag keeps one sync
 * running at a time. Installs are queued jobs whose XboxInstaller the download queue builds.
 */
package com.taldevik.launcher.stores.xbox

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
import com.taldevik.launcher.stores.StoreShelves
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.mergeItems
import java.io.File
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Xbox in the stores section: sign-in through [XboxLoginActivity]; the library of owned and Game
 * Pass games (the account's entitlements from Xodus, the products from the Microsoft Store
 * catalog, cloud editions folded into their PC entry, A-Z), shown from its cache
 * ([XboxLibraryCache]) while that is fresh; a front page of trending games and the Game Pass cloud
 * catalogue; search; and installs of PC games and their add-ons through Xodus ([XboxInstaller]).
 */
object XboxBackend : StoreBackend {
    override val store = Store.XBOX
    /**
     * Caps how many cloud titles the recommended shelf fetches.
     */
    private const val CLOUD_SHELF = 24
    /**
     * Set while a sync thread runs; calls that arrive meanwhile are dropped, not queued.
     */
    private val syncing = AtomicBoolean(false)

    override fun signIn(context: Context) {
        context.startActivity(Intent(context, XboxLoginActivity::class.java).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    }

    override fun signOut(context: Context) {
        val app = context.applicationContext
        Thread({
            // A failed invalidation is only logged; the cache, cloud session and shown state are
            // cleared regardless.
            runCatching { XboxCredentials.invalidate(app) }
                .onFailure { StoresState.logLine("Xbox: sign-out failed (${XboxLoginActivity.failure(it)})") }
            XboxLibraryCache.clear(app)
            XboxCloudSession.clear()
            StoresState.post {
                StoresState.library.remove(store)
                StoresState.found.remove(store)
                StoresState.problems.remove(store)
                StoresState.status.remove(store)
            }
        }, "xbox-sign-out").start()
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        // compareAndSet lets only one caller start a thread, and the finally below resets the flag
        // even when sync throws.
        if (!syncing.compareAndSet(false, true)) return
        Thread({
            try {
                sync(app, force)
            } finally {
                syncing.set(false)
            }
        }, "xbox-sync").start()
    }

    private fun sync(app: Context, force: Boolean) {
        XboxLibraryFilter.load(app)
        val account = StoreAccounts.signedInAs(app, store)
        // When signed out, the shown library is removed and a sign-in prompt goes into problems.
        if (account == null) {
            StoresState.post {
                StoresState.library.remove(store)
                StoresState.problems[store] = app.getString(R.string.stores_sync_sign_in)
            }
            return
        }
        XboxGamertag.ensure(app)
        XboxCloudGames.prefetch(app)
        val market = Xodus.market()
        val cached = XboxLibraryCache.read(app, account, market)
        // The cached games show before any network call.
        cached?.let { publish(it.games) }
        // Stops only when a cache exists and needsRefresh says no. With no cache, the comparison
        // is false and the full fetch runs.
        if (cached?.needsRefresh(force) == false) return
        StoresState.post { StoresState.status[store] = app.getString(R.string.stores_sync_game_list) }
        try {
            val library = Xodus.run(app, listOf("library", "--json", "--market", market))
            // access maps product ids to how the account holds them; its keys are the products
            // looked up below.
            val access = XboxCatalog.access(library, account, market) { StoresState.logLine("Xbox: $it") }
            // A null cloud catalogue is allowed; products are then built without cloud data.
            val cloud = cloudCatalog(market)
            val games = mergeEditions(XboxCatalog.rawProducts(access.keys.toList(), market).mapNotNull {
                XboxCatalog.product(it, access, cloud)
            })
            XboxLibraryCache.write(app, account, market, games)
            publish(games)
            StoresState.post { StoresState.problems.remove(store) }
        } catch (e: Exception) {
            StoresState.logLine("Xbox: library not synced (${XboxLoginActivity.failure(e)})")
            StoresState.post { StoresState.problems[store] = app.getString(R.string.stores_sync_failed) }
        } finally {
            StoresState.post { StoresState.status.remove(store) }
        }
    }

    private fun publish(games: List<CatalogItem>) = StoresState.post {
        // The list already shown goes to mergeItems together with the new games, sorted A-Z by
        // XboxTitleComparator.
        StoresState.library[store] = mergeItems(StoresState.library[store].orEmpty(), games.sortedWith(XboxTitleComparator))
    }

    /** The cloud catalogue, or null (nothing streams) when it cannot be read. */
    private fun cloudCatalog(market: String): XboxCloudCatalog? = runCatching { XboxCatalog.cloudCatalog(market) }
        .onFailure { StoresState.logLine("Xbox: cloud catalogue unavailable (${XboxLoginActivity.failure(it)})") }
        .getOrNull()

    /** The library's access to each game it holds ("owned" or "gamepass"). */
    private fun access(): Map<String, String> = StoresState.library[store].orEmpty()
        .associate { it.id to if (it.subscription) "gamepass" else "owned" }

    /** Trending games, and the first games of the Game Pass cloud catalogue as the recommended shelf. */
    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // Shelves already loaded are kept unless forced; a missing entry counts as not loaded.
        if (!force && StoresState.shelves[store]?.isEmpty == false) return
        Thread({
            try {
                val access = access()
                val market = Xodus.market()
                val cloud = cloudCatalog(market)
                // Takes the first 24 Game Pass cloud ids; without a cloud catalogue, the
                // recommended shelf is empty.
                val streaming = cloud?.gamePass.orEmpty().take(CLOUD_SHELF)
                val shelves = StoreShelves(
                    trending = XboxCatalog.featured(access),
                    recommended = XboxCatalog.rawProducts(streaming.toList(), market).mapNotNull { XboxCatalog.product(it, access, cloud) },
                )
                StoresState.post { StoresState.shelves[store] = shelves }
            } catch (e: Exception) {
                StoresState.logLine("Xbox: front page not loaded (${XboxLoginActivity.failure(e)})")
                StoresState.post { StoresState.problems[store] = app.getString(R.string.stores_sync_failed) }
            }
        }, "xbox-shelves").start()
    }

    /**
     * Uses the access map of the library now shown, which is empty before the first sync.
     */
    override fun search(context: Context, query: String): List<CatalogItem> = XboxCatalog.search(query, access())

    /** Queues [item] for install under [root]; an add-on goes into its installed game ([XboxContent.install]). */
    override fun install(context: Context, item: CatalogItem, root: File) {
        // An item with a baseId is an add-on. It goes to XboxContent.install, and nothing is
        // queued here.
        if (!item.extra["baseId"].isNullOrBlank()) return XboxContent.install(context, item)
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        val entry = DownloadEntry(
            store, item.id, item.title, item.imageUrl ?: item.tallImageUrl, StoreInstallRoot.labelFor(app, root), item.sizeBytes,
        )
        // The lambda runs when the queue builds the job, so withPackage's catalog lookup happens
        // then and not here.
        DownloadQueue.enqueue(app, entry) { XboxInstaller(app, withPackage(item), folder) }
    }

    /**
     * [item] with the content id of the PC package to install: the one it has, else the one
     * MSIXVC Windows package its catalog entry lists. With none or several it stays without, and
     * the installer asks for a package to be chosen.
     */
    private fun withPackage(item: CatalogItem): CatalogItem {
        if (!item.extra["contentId"].isNullOrEmpty()) return item
        // A market in the item is used only if it is two capital letters. "US" is kept, while "us"
        // or "USA" fall back to Xodus.market().
        val market = item.extra["market"]?.takeIf { it.matches(Regex("[A-Z]{2}")) } ?: Xodus.market()
        // Zero or several products both give null here.
        val product = XboxCatalog.rawProducts(listOf(item.id), market).singleOrNull()
        val ids = XboxContent.packages(product).map { it.optString("ContentId") }.filter { it.isNotEmpty() }.distinct()
        // Exactly one distinct non-empty ContentId is added to the extras; none or several leave
        // the item as it was.
        return ids.singleOrNull()?.let { item.copy(extra = item.extra + ("contentId" to it)) } ?: item
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // A running game is not deleted; a problem message is shown instead.
        if (XboxRuntime.isActive(game.sidecar.id)) {
            StoresState.post { StoresState.problems[store] = "Close the Xbox game before uninstalling it." }
            return
        }
        // Marked before the thread starts so the UI shows the uninstall at once. The mark is
        // removed after the tree is deleted and the library notified.
        StoresState.post { StoresState.uninstalling[game.key] = true }
        Thread({
            StoreInstalls.deleteTree(game.folder)
            StoresState.notifyLibraryChanged(app)
            StoresState.post { StoresState.uninstalling.remove(game.key) }
        }, "xbox-uninstall").start()
    }
}
