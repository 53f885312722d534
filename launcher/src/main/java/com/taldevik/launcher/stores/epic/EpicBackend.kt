/*
 * Connects the Epic store to the launcher's stores section through the StoreBackend contract.
 * Sign-in opens StoreLoginActivity for this store, and that screen gets the flow to run from
 * loginFlow. Library sync, shelf loading and uninstalls each run on their own named thread and
 * report back through StoresState.post. Installs go to DownloadQueue with an EpicInstaller
 * factory. Sign-out clears the account, the cached library in EpicPrefs and every per-store entry
 * in StoresState.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import android.content.Intent
import android.webkit.WebSettings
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

/**
 * The Epic Games Store in the stores section: sign-in through Epic's page (or a sign-in the
 * Epic Games Launcher asked for), the owned games ([EpicLibrary]) with the launcher client kept in
 * step ([EpicClient.ensure]), the store's shelves ([EpicShelves]) and installs through the
 * download queue ([EpicInstaller]).
 */
object EpicBackend : StoreBackend {
    override val store = Store.EPIC

    /** The sign-in the login screen runs: the launcher's own request when it carries one, else Epic's page. */
    fun loginFlow(activity: StoreLoginActivity): StoreLoginActivity.Flow? =
        activity.intent.getStringExtra("client_url")
            ?.let { EpicClient.loginFlow(it, runCatching { WebSettings.getDefaultUserAgent(activity) }.getOrDefault("")) }
            ?: EpicLogin.create()

    /**
     * Only the store id goes in the extra. NEW_TASK is set because Android requires it when the
     * given context is not an activity.
     */
    override fun signIn(context: Context) {
        context.startActivity(
            Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, store.id)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    override fun signOut(context: Context) {
        // The application context is used because the sign-out thread below can outlive the
        // caller.
        val app = context.applicationContext
        StoreAccounts.clear(app, store)
        // Drops the cached library and its timestamp, so the next account does not start from this
        // account's games. EpicCredentialStore.save removes the same two keys on a new sign-in.
        EpicPrefs.get(app).edit().remove(EpicLibrary.KEY).remove(EpicLibrary.KEY_AT).apply()
        // The client's sign-out runs on its own thread, so this method does not wait for it. The
        // web sign-in is forgotten right away, not after that thread ends.
        Thread({ EpicClient.signOut(app) }, "epic-sign-out").start()
        EpicClient.forgetWebSignIn()
        // All four per-store maps are cleared inside one posted block.
        StoresState.post {
            StoresState.library.remove(store)
            StoresState.found.remove(store)
            StoresState.problems.remove(store)
            StoresState.status.remove(store)
        }
    }

    override fun syncLibrary(context: Context, force: Boolean) {
        val app = context.applicationContext
        // The sync runs on its own thread, while EpicClient.ensure is called on the caller's
        // thread right away. The two are not ordered against each other.
        Thread({ EpicLibrary.sync(app, force) }, "epic-sync").start()
        EpicClient.ensure(app)
    }

    override fun loadShelves(context: Context, force: Boolean) {
        val app = context.applicationContext
        // Any cached shelves are shown first, so the section is filled while the fresh request
        // runs.
        EpicShelves.cached(app)?.let { stale -> StoresState.post { StoresState.shelves[store] = stale } }
        Thread({
            // Any exception from the request becomes null. Null posts the sync-failed problem and
            // leaves the shelves already shown in place.
            val fresh = runCatching { EpicShelves.featured(app, force) }.getOrNull()
            StoresState.post {
                // Owned marks come from the library as it stands when this block runs. markOwned
                // gets null if no library has been loaded yet.
                if (fresh != null) StoresState.shelves[store] = EpicShelves.markOwned(fresh, StoresState.library[store])
                else StoresState.problems[store] = app.getString(R.string.stores_sync_failed)
            }
        }, "epic-shelves").start()
    }

    /** The games of the library and the shelves whose title holds [query]; Epic's search is not asked. */
    override fun search(context: Context, query: String): List<CatalogItem> {
        val shelves = StoresState.shelves[store]
        // The pool is the library followed by the four shelf lists. With no shelves loaded, only
        // the library is searched.
        val known = StoresState.library[store].orEmpty() +
            listOfNotNull(shelves).flatMap { it.whatsNew + it.deals + it.free + it.trending }
        // The query is trimmed and matched ignoring case, so a blank query matches every item.
        // distinctBy keeps the first item per key, so a library entry wins over the same game on a
        // shelf.
        return known.filter { it.title.contains(query.trim(), ignoreCase = true) }.distinctBy { it.key }
    }

    /** Queues [item]'s install, or its update when it is installed under [root] already. */
    override fun install(context: Context, item: CatalogItem, root: File) {
        val app = context.applicationContext
        val folder = StoreInstallRoot.folderFor(app, store, item.id, item.title, root)
        // The queue entry prefers the tall image and falls back to the wide one.
        val entry = DownloadEntry(
            store, item.id, item.title, item.tallImageUrl ?: item.imageUrl,
            StoreInstallRoot.labelFor(app, folder), item.sizeBytes,
        )
        // The installer is passed as a lambda, so no EpicInstaller exists until the queue invokes
        // it.
        DownloadQueue.enqueue(app, entry) { EpicInstaller(app, item, folder) }
    }

    /** Deletes the game's folder and takes it off the launcher client's list. */
    override fun uninstall(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // The flag is set before the thread starts and cleared as the thread's last step, so the
        // game shows as uninstalling for the whole deletion.
        StoresState.post { StoresState.uninstalling[game.key] = true }
        Thread({
            StoreInstalls.deleteTree(game.folder)
            // The size remembered under "size_" plus the sidecar id goes with the folder.
            EpicPrefs.get(app).edit().remove("size_${game.sidecar.id}").apply()
            // The launcher client's list is synced only after the folder is gone. The library
            // change is announced after that.
            EpicClientLibrary.sync(app)
            StoresState.notifyLibraryChanged(app)
            StoresState.post { StoresState.uninstalling.remove(game.key) }
        }, "epic-uninstall").start()
    }
}
