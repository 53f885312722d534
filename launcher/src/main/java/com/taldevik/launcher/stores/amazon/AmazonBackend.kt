/*
 * Connects Amazon Games to the stores section. Sign-in opens the login activity. syncLibrary asks
 * the native engine for the owned games using the saved access token and caches the answer in
 * AmazonPrefs. Shelves come from AmazonShelves, while installs and uninstalls work on the game
 * folder. The slow steps run on threads of their own and write results back into StoresState
 * through post.
 */
package com.taldevik.launcher.stores.amazon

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
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Amazon Games in the stores section: sign-in through Amazon's page ([AmazonLogin]), the owned
 * games the store engine lists ([AmazonNative]), the featured art ([AmazonShelves]) and installs
 * through the download queue ([AmazonInstaller]).
 */
object AmazonBackend : StoreBackend {
    override val store = Store.AMAZON

    /** The owned games, as last listed. */
    internal const val KEY = "library_cache"

    /**
     * FLAG_ACTIVITY_NEW_TASK lets a context that is not an activity, such as the application's,
     * start the sign-in.
     */
    override fun signIn(context: Context) {
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        StoreAccounts.clear(context, store)
        // The cached library goes with the account; the shelves are left in place.
        AmazonPrefs.get(context).edit().remove(KEY).apply()
        StoresState.post {
            StoresState.library.remove(store)
            StoresState.found.remove(store)
            StoresState.problems.remove(store)
        }
    }

    /** Lists the owned games; while that fails, the list cached before stays shown. */
    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        Thread({
            val prefs = AmazonPrefs.get(app)
            // A missing or unreadable cache gives an empty list rather than failing the sync.
            val cached = runCatching { items(JSONArray(prefs.getString(KEY, null))) }.getOrDefault(emptyList())
            val token = AmazonCredentialStore.getValidAccessToken(app)
            // The engine is asked only while the saved token is still valid; with no token there
            // is no call.
            val reply = token?.let { AmazonNative.call("library", JSONObject().put("accessToken", it)) }
            // A reply that holds "error" counts as failed, even when it also lists games.
            val games = reply?.optJSONArray("games")?.takeIf { !reply.has("error") }
            if (games != null) prefs.edit().putString(KEY, games.toString()).apply()
            StoresState.post {
                val list = games?.let(::items) ?: cached
                // A fresh list is shown even when it is empty, so a library that really emptied is
                // cleared. A failed sync with an empty cache leaves whatever is shown untouched.
                if (list.isNotEmpty() || games != null) StoresState.library[store] = list
                // For example, an expired token gives the sign-in problem while the cached games
                // stay listed. A valid token with a failed call gives the sync-failed problem.
                when {
                    token == null -> StoresState.problems[store] = app.getString(R.string.stores_sync_sign_in)
                    games == null -> StoresState.problems[store] = app.getString(R.string.stores_sync_failed)
                    else -> StoresState.problems.remove(store)
                }
            }
        }, "amazon-sync").start()
    }

    /** The engine's games ("id", "title", "image", "tall", "entitlementId", "sku") as owned items. */
    private fun items(games: JSONArray): List<CatalogItem> = (0 until games.length()).mapNotNull { games.optJSONObject(it) }.map { g ->
        CatalogItem(
            store, g.getString("id"), g.optString("title").ifEmpty { g.getString("id") },
            imageUrl = g.optString("image").ifEmpty { null }, tallImageUrl = g.optString("tall").ifEmpty { null },
            owned = true, extra = mapOf("entitlementId" to g.optString("entitlementId"), "sku" to g.optString("sku")),
        )
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // The cached shelves show at once. The fetched ones replace them only when the fetch
        // returns something.
        AmazonShelves.cached(app)?.let { stale -> StoresState.post { StoresState.shelves[store] = stale } }
        Thread({
            val fresh = AmazonShelves.featured(app, force)
            if (fresh != null) StoresState.post { StoresState.shelves[store] = fresh }
        }, "amazon-shelves").start()
    }

    /** The owned games whose title holds [query]; Amazon's store is not searched. */
    override fun search(context: Context, query: String): List<CatalogItem> =
        StoresState.library[store].orEmpty().filter { it.title.contains(query.trim(), ignoreCase = true) }

    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        // The download row prefers the tall art and carries a label for where the folder lives.
        val entry = DownloadEntry(store, item.id, item.title, item.tallImageUrl ?: item.imageUrl, StoreInstallRoot.labelFor(app, folder), item.sizeBytes)
        // The installer is passed as a factory, so DownloadQueue decides when it is created.
        DownloadQueue.enqueue(app, entry) { AmazonInstaller(app, item, folder) }
    }

    override fun uninstall(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // The game is marked on the main thread first, so the screen can show the uninstall while
        // the worker deletes the files.
        StoresState.post { StoresState.uninstalling[game.key] = true }
        Thread({
            StoreInstalls.deleteTree(game.folder)
            // The game's stored size and version entries go along with its files.
            AmazonPrefs.get(app).edit().remove("size_${game.sidecar.id}").remove("version_${game.sidecar.id}").apply()
            StoresState.notifyLibraryChanged(app)
            // The rescan is only queued here, so this mark can clear before the scan's results
            // reach the screen.
            StoresState.post { StoresState.uninstalling.remove(game.key) }
        }, "amazon-uninstall").start()
    }
}
