/*
 * Holds the stores screen's observable state and passes work to the store backends. init registers
 * each backend and sign-in flow, restores the download queue and starts a library scan. Screen
 * state is changed inside post blocks on the main thread. Scans run on one background thread, and
 * download rows arrive through publishDownloads. install and requestInstall choose a root and hand
 * the item to its backend, while clearUnfinished and fail tidy up installs that did not get far.
 */
package com.taldevik.launcher.stores

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.amazon.AmazonBackend
import com.taldevik.launcher.stores.amazon.AmazonLogin
import com.taldevik.launcher.stores.battlenet.BattleNetBackend
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import com.taldevik.launcher.stores.epic.EpicBackend
import com.taldevik.launcher.stores.gog.GogAuth
import com.taldevik.launcher.stores.gog.GogBackend
import com.taldevik.launcher.stores.itch.ItchBackend
import com.taldevik.launcher.stores.xbox.XboxBackend
import com.taldevik.launcher.stores.xbox.XboxCloudGames
import com.taldevik.launcher.stores.xbox.XboxLoginActivity
import java.io.File
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors

/** Where a failure shown in the downloads list came from. */
enum class GameSource(val store: Store) { GOG(Store.GOG) }

/**
 * The stores section's state, observed by Compose: what each store has loaded (library, front
 * page, search results, its status line and problem), the installed store games and unfinished
 * installs, and the download rows. State the screen reads is changed on the main thread, through
 * [post]. Each store's [StoreBackend] is registered here where the program starts ([init]).
 */
object StoresState {
    private const val TAG = "Stores"
    /**
     * A Handler on the main looper; post and publishDownloads both go through it.
     */
    private val main = Handler(Looper.getMainLooper())
    private val backends = ConcurrentHashMap<Store, StoreBackend>()

    /**
     * Set by init. Until then, logLine writes to logcat only.
     */
    @Volatile private var app: Context? = null

    val library = mutableStateMapOf<Store, List<CatalogItem>>()
    val shelves = mutableStateMapOf<Store, StoreShelves>()
    val found = mutableStateMapOf<Store, List<CatalogItem>>()
    val status = mutableStateMapOf<Store, String>()
    val problems = mutableStateMapOf<Store, String>()

    /** Keys ("store:id") of games being uninstalled. */
    val uninstalling = mutableStateMapOf<String, Boolean>()

    /** The store games installed in the install roots, as last scanned. */
    val installed = mutableStateListOf<InstalledStoreGame>()

    /** Installs that began and did not finish, as last scanned. */
    var unfinished by mutableStateOf(emptyList<StoreInstalls.Unfinished>())
        private set

    /** The download rows, for the screen. */
    var downloads by mutableStateOf(emptyList<DownloadEntry>())
        private set

    /** The download rows as the queue has them now, for any thread. */
    @Volatile var latestDownloads: List<DownloadEntry> = emptyList()
        private set

    /**
     * Reads latestDownloads when it runs rather than when it was posted, so it always shows the
     * newest rows.
     */
    private val showDownloads = Runnable { downloads = latestDownloads }

    /** Set when the downloads should be shown, such as after an install was queued. */
    var openDownloads by mutableStateOf(false)

    /**
     * Starts the stores: registers each store's backend and sign-in (a store adds its lines here,
     * such as `register(ItchBackend)`), brings back the downloads of an earlier run and scans the
     * installed games.
     */
    fun init(context: Context) {
        // Only the application context is kept, so no activity is held for the life of the
        // process.
        app = context.applicationContext
        register(EpicBackend)
        StoreLoginActivity.flows[Store.EPIC] = EpicBackend::loginFlow
        register(GogBackend)
        StoreLoginActivity.flows[Store.GOG] = { GogAuth.flow() }
        register(ItchBackend)
        register(AmazonBackend)
        StoreLoginActivity.flows[Store.AMAZON] = { AmazonLogin.create() }
        register(BattleNetBackend)
        register(XboxBackend)
        StoreLoginActivity.flows[Store.XBOX] = XboxLoginActivity::flow
        XboxCloudGames.load(context)
        DownloadQueue.restore(context)
        notifyLibraryChanged(context)
    }

    fun register(backend: StoreBackend) {
        backends[backend.store] = backend
    }

    fun backend(store: Store): StoreBackend? = backends[store]

    /** Runs [block] on the main thread. */
    fun post(block: () -> Unit): Boolean = main.post(block)

    fun logLine(line: String) {
        Log.i(TAG, line)
        app?.let { StoreLogFiles.stamped(it, line) }
    }

    fun download(key: String): DownloadEntry? = downloads.firstOrNull { it.key == key }

    /** Takes the queue's [rows] at once, and to the screen with the next turn of the main thread. */
    internal fun publishDownloads(rows: List<DownloadEntry>) {
        latestDownloads = rows
        // Removing the pending post before posting again folds a burst of updates into one screen
        // change. For example, three publishes before the main thread runs give one update,
        // showing the third list.
        main.removeCallbacks(showDownloads)
        main.post(showDownloads)
    }

    fun installedGame(store: Store, id: String): InstalledStoreGame? =
        installed.firstOrNull { it.sidecar.store == store && it.sidecar.id == id }

    /** Runs the scans one at a time, so an earlier scan never ends after, and over, a later one. */
    private val scans = Executors.newSingleThreadExecutor { Thread(it, "stores-scan").apply { isDaemon = true } }

    /** Scans the install roots again for installed games and unfinished installs. */
    fun notifyLibraryChanged(context: Context) {
        val ctx = context.applicationContext
        scans.execute {
            // Only readable, installed records count as games. Unfinished installs are found by a
            // second pass over the same folders.
            val games = StoreInstallRoot.gameFolders(ctx).mapNotNull { folder ->
                StoreGameSidecar.read(folder)?.takeIf { it.isInstalled() }?.let { InstalledStoreGame(it, folder) }
            }
            val open = StoreInstalls.unfinished(ctx)
            // Both lists are swapped in one main-thread block, so the screen never sees new games
            // alongside old unfinished installs.
            post {
                installed.clear()
                installed.addAll(games)
                unfinished = open
            }
        }
    }

    /** Loads every store again, as after a sign-in changed. */
    fun refresh(context: Context) {
        backends.values.forEach {
            // Called with force false for every backend. The Amazon backend starts its own threads
            // for both calls, so this loop does not wait for them.
            it.syncLibrary(context, false)
            it.loadShelves(context, false)
        }
        notifyLibraryChanged(context)
    }

    /** Queues [item] for install under [root] and keeps it for after a restart. */
    fun install(context: Context, item: CatalogItem, root: File) {
        val backend = backend(item.store)
        if (backend == null) {
            // With no backend, the item is only logged; it is neither saved nor queued.
            logLine("${item.store.label}: no store to install \"${item.title}\" from")
            return
        }
        // The item is saved before the backend queues it, so the request is kept even if the
        // process ends during queueing.
        SavedQueue.remember(context, item, root)
        backend.install(context, item, root)
        post { openDownloads = true }
    }

    /**
     * Installs [item] where it belongs: under the root of its unfinished install when there is
     * one, else on the default storage, else the root last chosen, else the internal root.
     */
    fun requestInstall(context: Context, item: CatalogItem) {
        val begun = unfinished.firstOrNull { it.store == item.store && it.id == item.id }
        val last = StoreInstallRoot.libraryRoot(context)
        // An unfinished folder sits at root/store/game, so its root is two parents up:
        // root/amazon/Game gives root.
        val root = begun?.folder?.parentFile?.parentFile
            ?: StoreInstallRoot.defaultTarget(context)?.root
            ?: StoreInstallRoot.targets(context).firstOrNull { it.root == last }?.root
            ?: StoreInstallRoot.internalRoot(context)
        install(context, item, root)
    }

    /** Drops [item]'s unfinished installs and their saved download. */
    fun clearUnfinished(context: Context, item: CatalogItem) {
        val ctx = context.applicationContext
        val folders = unfinished.filter {
            // Matches by id, or, for an unreadable record whose id is null, by the folder name the
            // item would get.
            it.store == item.store && (it.id == item.id || (it.id == null && it.folder.name == StoreInstallRoot.folderName(item.title, item.id)))
        }
        // The folder list is taken now, on the caller's thread. The deletes and the removal of the
        // saved download run on a new thread, and discard's rescan updates unfinished afterwards.
        Thread({
            folders.forEach { StoreInstalls.discard(ctx, it.folder, emptyList()) }
            SavedQueue.forget(ctx, item.key)
        }, "stores-discard").start()
    }

    /** Shows a failed row [key] for [title] in the downloads list, for work that failed before it was queued. */
    fun fail(context: Context, key: String, title: String, source: GameSource, message: String?) {
        // The key is store:id, and the part after the first colon becomes the id; a key with no
        // colon is used whole. A null message shows as empty.
        DownloadQueue.recordFailed(context, DownloadEntry(source.store, key.substringAfter(':'), title), message.orEmpty())
    }
}
