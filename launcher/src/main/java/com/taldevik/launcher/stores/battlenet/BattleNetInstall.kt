package com.taldevik.launcher.stores.battlenet

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableStateMapOf
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import java.io.File
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean

/** How long, in seconds, to wait for the end. */
private const val END_WAIT_S = 120L

/**
 * Battle.net installs, uninstalls and update checks, driven through a
 * headless updater that runs in the guest and reports by prefixed lines.
 */
object BattleNetInstall {
    /**
     * Runs the updater in the guest with [binds] mounted, passing each output
     * line to [onLine].
     */
    internal fun run(
        context: Context,
        args: List<String>,
        cancelled: AtomicBoolean?,
        onLine: (String) -> Unit,
    ): Int =
        GuestCommand.run(
            context,
            command = listOf("/usr/local/bin/taldevik-battlenet") + args,
            name = "battlenet-agent",
            extraBinds = binds(context),
            cancelled = cancelled,
            onLine = onLine,
        )

    private const val TAG = "BattleNetInstall"
    private const val BUILD_INFO = ".build.info"

    /** The locales the installer can be asked for. */
    internal val LOCALES = listOf(
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
        "",
    )

    private const val VERSIONS = "https://%s.version.battle.net/v2/products/%s/versions"
    // How long a check result stands before a game is asked about again.
    private const val CHECK_AGAIN_MS = 30 * 60_000L

    /** Update checks run here, one at a time. */
    internal val checks = Executors.newSingleThreadExecutor { Thread(it, "battlenet-updates") }
    internal val checkedAt = HashMap<String, Long>()

    /** Game id to whether an update is available. */
    val updates = mutableStateMapOf<String, Boolean>()

    /** The Battle.net product code for a game id, or null when it is unknown. */
    fun product(id: String): String? = BattleNet.title(id)?.product

    /** Battle.net games with a known product install headless. */
    fun headless(item: CatalogItem) =
        item.store == Store.BATTLENET && product(item.id) != null

    /** Maps a locale to one of [LOCALES], or an empty string when none fits. */
    internal fun locale(locale: Locale): String {
        val lang = locale.language.lowercase()
        // Script first, then region.
        if (lang == "") {
            return if (locale.script.equals("Hant", true) ||
                locale.country.uppercase() in setOf("", "", "")
                ) "" else ""
        }
        val exact = "$lang${locale.country.uppercase()}"
        return LOCALES.firstOrNull { it == exact }
            ?: LOCALES.firstOrNull { it.startsWith(lang) }
            ?: ""
    }

    /**
     * The locale's three- and two-letter country codes, or two empty strings
     * when either doesn't fit.
     */
    internal fun country(locale: Locale): Pair<String, String> {
        val a2 = locale.country.uppercase()
        val a3 = runCatching { locale.getISO3Country().uppercase() }.getOrDefault("")
        return if (a2.matches(Regex("")) && a3.matches(Regex(""))) a3 to a2 else "" to ""
    }

    /**
     * Mounts for the updater: external storage, the game storage card when
     * one is set, and readable added-game roots.
     */
    internal fun binds(context: Context): List<String> {
        val binds = ArrayList(StoreInstallRoot.externalBindSpecs(context))
        val dataDir = LinuxRuntime.rootDir(context)
        GameStorage.effective(context)?.let { storage ->
            val base = File(storage.path)
            if (!base.isDirectory) throw IllegalStateException(context.getString(R.string.game_sync_err_game_storage))
            val mount = SecondaryLibrary.contentPath(base)
            val hostRoot = mount.path
            for (guest in SecondaryLibrary.CARD_GUESTS) {
                File(dataDir, guest.removePrefix("/")).mkdirs()
                binds += "$hostRoot:$guest"
            }
        }
        for (extra in AddedGames.roots(context)) {
            if (!extra.host.isDirectory || !extra.host.canRead()) continue
            File(dataDir, extra.guest.removePrefix("/")).mkdirs()
            binds += extra.host.path + ":" + extra.guest
        }
        return binds
    }

    // Line prefixes the updater prints.
    const val PROGRESS = "BNET_PROGRESS "
    const val STATE = "BNET_STATE "
    const val DONE = "BNET_DONE "
    const val ERROR = "BNET_ERROR "

    internal const val INSTALL_UID = "installUid"

    private const val DONE_STATE = 1004
    private const val APPLY_PHASE = 2000

    /** What the queue shows for an install in progress. */
    enum class Step { PREPARING, DOWNLOADING, APPLYING }

    /** Which step a progress report belongs to. */
    internal fun step(state: Int, phase: Int, current: Long, total: Long): Step =
        when {
            state == DONE_STATE || phase == APPLY_PHASE || (total > 0 && current >= total) ->
                Step.APPLYING
            total > 0 -> Step.DOWNLOADING
            else -> Step.PREPARING
        }

    /** How long an uninstall waits for the agent to start. */
    private const val START_WAIT_MS = 60_000L

    /** Puts an install, or an update when [update] is set, in the download queue. */
    fun enqueue(context: Context, item: CatalogItem, folder: File, update: Boolean = false) {
        val ctx = context.applicationContext
        val entry = DownloadEntry(
            store = Store.BATTLENET, id = item.id, name = item.title,
            cover = item.tallImageUrl ?: item.imageUrl,
            location = StoreInstallRoot.labelFor(ctx, folder),
        )
        DownloadQueue.enqueue(ctx, entry) { BattleNetInstaller(ctx, item, folder, update) }
    }

    /** Queues an update of an installed game from a background thread. */
    fun update(context: Context, game: InstalledStoreGame) {
        val ctx = context.applicationContext
        Thread({
            val item = CatalogItem(
                Store.BATTLENET, game.sidecar.id, game.sidecar.title,
                game.sidecar.hero, game.sidecar.cover,
                owned = true,
                extra = mapOf(INSTALL_UID to installUid(ctx, game)),
            )
            // The library folder sits two levels above the game folder.
            game.folder.parentFile?.parentFile?.let { destination ->
                SavedQueue.remember(ctx, item, destination)
            }
            enqueue(ctx, item, game.folder, update = true)
        }, "battlenet-update").start()
    }

    /**
     * The client's install uid for this game, or the sidecar id when the
     * client has no row for it or can't be read.
     */
    internal fun installUid(context: Context, game: InstalledStoreGame): String =
        runCatching { BattleNet.games(context).firstOrNull { it.uid == game.sidecar.id }?.installUid }
            .getOrNull() ?: game.sidecar.id

    /**
     * Uninstalls through the client's agent; false when this is no known
     * Battle.net game, the client is missing, or the agent didn't finish.
     */
    fun uninstall(context: Context, game: InstalledStoreGame): Boolean {
        if (product(game.sidecar.id) == null || !BattleNet.installed(context)) return false
        val removed = agentUninstall(context, installUid(context, game))
        if (removed) StoresState.post { StoresState.notifyLibraryChanged(context.applicationContext) }
        return removed
    }

    /** Asks the agent to uninstall [uid]; true only once it reports done. */
    internal fun agentUninstall(context: Context, uid: String): Boolean {
        val killed = AtomicBoolean(false)
        val sent = AtomicBoolean(false)
        val done = AtomicBoolean(false)
        // Cancels the run when the agent hasn't started within START_WAIT_MS.
        val watchdog = Thread({
            try {
                Thread.sleep(START_WAIT_MS)
                if (!sent.get()) killed.set(true)
            } catch (_: InterruptedException) {
            }
        }, "battlenet-uninstall-wait").apply { isDaemon = true; start() }
        val outcome = runCatching {
            run(context, listOf("agent-uninstall", uid), killed) { line ->
                if (line == STATE + "starting") sent.set(true)
                if (line.startsWith(DONE)) done.set(true)
            }
        }
        outcome.exceptionOrNull()?.let { Log.w(TAG, "uninstall $uid", it) }
        val code = outcome.getOrDefault(-1)
        watchdog.interrupt()
        Log.i(
            TAG,
            "uninstall $uid: " + when {
                done.get() -> "done"
                killed.get() -> "Battle.net stayed busy"
                else -> "exit $code"
            },
        )
        return done.get()
    }

    // --- update checks -------------------------------------------------------

    /** Branch and build key of the active row of a `.build.info` file. */
    internal fun buildKey(text: String): Pair<String, String>? {
        val lines = text.lines().filter(String::isNotBlank)
        if (lines.size < 2) return null
        val fields = lines[0].split(*charArrayOf()).map { it.substringBefore('!') }
        val branchAt = fields.indexOf("Branch").takeIf { it >= 0 } ?: return null
        val activeAt = fields.indexOf("Active")
        val keyAt = fields.indexOf("Build Key").takeIf { it >= 0 } ?: return null
        val row = lines.drop(1).map { it.split(*charArrayOf()) }
            .firstOrNull { activeAt < 0 || it.getOrNull(activeAt) == "1" } ?: return null
        val branch = row.getOrNull(branchAt)?.takeIf { it.matches(Regex("")) } ?: return null
        val key = row.getOrNull(keyAt)?.takeIf { it.matches(Regex("")) } ?: return null
        return branch to key
    }

    /**
     * The build config the versions table lists for [region], or null when
     * the table has no such row. Lines starting with `##` are skipped.
     */
    internal fun latestBuild(text: String, region: String): String? {
        val lines = text.lines().filter { it.isNotBlank() && !it.startsWith("##") }
        if (lines.isEmpty()) return null
        val fields = lines[0].split(*charArrayOf()).map { it.substringBefore('!') }
        val regionAt = fields.indexOf("Region").takeIf { it >= 0 } ?: return null
        val buildAt = fields.indexOf("BuildConfig").takeIf { it >= 0 } ?: return null
        val build = lines.drop(1).map { it.split(*charArrayOf()) }
            .firstOrNull { it.getOrNull(regionAt) == region }
            ?.getOrNull(buildAt) ?: return null
        return build.takeIf { it.matches(Regex("")) }
    }

    /** Checks an installed game for an update. */
    fun checkUpdate(context: Context, game: InstalledStoreGame, force: Boolean = false) =
        check(game.sidecar.id, game.folder, force)

    /**
     * Compares the folder's build with the latest one, at most once per
     * [CHECK_AGAIN_MS] for each game unless [force] is set.
     */
    internal fun check(id: String, folder: File, force: Boolean) {
        val product = product(id) ?: return
        val now = System.currentTimeMillis()
        synchronized(checkedAt) {
            if (!force) {
                val last = checkedAt[id] ?: 0L
                if (now - last < CHECK_AGAIN_MS) return
            }
            checkedAt[id] = now
        }
        checks.execute { checkFolder(id, folder, now, product) }
    }

    /** Forgets a failed check so the next one runs. */
    private fun retryLater(id: String, at: Long) {
        synchronized(checkedAt) {
            if (checkedAt[id] == at) checkedAt.remove(id)
        }
    }

    // Reads the installed build, asks the versions service for the latest and
    // records whether they differ.
    private fun checkFolder(id: String, folder: File, at: Long, productCode: String) {
        val current = runCatching { buildKey(File(folder, BUILD_INFO).readText()) }
            .getOrNull() ?: run { retryLater(id, at); return }
        val remote = runCatching {
            latestBuild(
                fetch(String.format(Locale.ROOT, VERSIONS, current.first, productCode)),
                current.first,
            )
        }.getOrElse {
            Log.w(TAG, "versions of $productCode: ${it.javaClass.simpleName}")
            null
        } ?: run { retryLater(id, at); return }
        val behind = remote != current.second
        Log.i(TAG, "$id: ${if (behind) "update available" else "up to date"}")
        StoresState.post { if (behind) updates[id] = true else updates.remove(id) }
    }

    private fun fetch(url: String): String {
        val connection = URL(url).openConnection() as HttpURLConnection
        connection.connectTimeout = 15_000
        connection.readTimeout = 15_000
        connection.setRequestProperty("User-Agent", "TaldeVik")
        return try {
            if (connection.responseCode != 200) throw IOException("HTTP ${connection.responseCode}")
            connection.inputStream.bufferedReader().use { it.readText() }
        } finally {
            connection.disconnect()
        }
    }

    /** A readable message for an updater failure. */
    internal fun failure(context: Context, reason: String?, code: Int): String {
        val detail = when {
            reason == null -> "exit $code"
            reason == "client" -> return context.getString(R.string.bnet_dl_client_first)
            reason.startsWith("agent ") ->
                context.getString(R.string.bnet_dl_agent_error, reason.removePrefix("agent "))
            else -> reason.removePrefix("stopped ")
        }
        return context.getString(R.string.bnet_dl_failed, detail)
    }

    /** The Battle.net locale for the store language. */
    internal fun localeTag(context: Context): String =
        locale(StoreLanguage.localeFor(null, context))
}
