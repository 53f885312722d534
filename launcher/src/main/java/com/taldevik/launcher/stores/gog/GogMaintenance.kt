/*
 * Plans and runs maintenance on installed GOG games: background update checks, preparing a
 * Proposal for a patch, repair, update or full refresh, queuing it as a download job, and
 * recovering after an interrupted patch installer. Update checks run on a two-thread pool,
 * throttled per folder through checkedAt and inFlight, and publish results into the Compose map
 * checks; revision lets reset() make earlier results stale. A maintenance operation follows a
 * fixed order: prepare() (or resume()) builds the Proposal, enqueue() writes a JSON journal into
 * the game folder and queues a Job, and Job.perform() applies the change under a file lock and
 * deletes the journal on success. restore() and recoverPatch() rely on that journal surviving
 * between runs, and the @JvmStatic functions at the end install or capture depot and offline
 * records for fresh installs.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.GuestCommand
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreInstalls
import com.taldevik.launcher.stores.StoreLanguage
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import com.taldevik.launcher.stores.download.SavedQueue
import java.io.File
import java.io.RandomAccessFile
import java.nio.file.Files
import java.util.Comparator
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.CountDownLatch
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicLong
import kotlin.jvm.JvmStatic
import org.json.JSONArray
import org.json.JSONObject

/** User-initiated update, full refresh, repair and patched-build recovery. */
object GogMaintenance {
    /**
     * Result of one update check. In check(), CURRENT carries the installed version, AVAILABLE and
     * UNKNOWN may carry the remote version, and reason explains UNKNOWN and FAILED outcomes.
     */
    data class Check(
        val state: State,
        val version: String = "",
        val reason: String = "",
    )

    enum class State { UNKNOWN, CHECKING, CURRENT, AVAILABLE, FAILED }

    /**
     * Plan built by prepare() and consumed by enqueue() and Job. downloadBytes becomes the queue
     * entry's total and diskBytes is checked against free space; patch is set for PATCH and
     * offline refreshes, deltas only for depot update or repair, and fullFiles is true when the
     * native engine is unavailable.
     */
    data class Proposal(
        val folder: File,
        val before: GogInstallRecord,
        val target: GogInstallRecord,
        val operation: GogOperation,
        val downloadBytes: Long,
        val diskBytes: Long,
        val patch: GogOfflineDownload? = null,
        val deltas: JSONArray = JSONArray(),
        val fullFiles: Boolean = false,
    )

    /**
     * Helper run inside the Linux guest by ensureIdle() with the "idle" argument; any non-zero
     * exit or failed reply is treated as the game still running.
     */
    private const val HELPER = "/usr/local/bin/taldevik-gog-maintenance"
    /**
     * Two threads, so at most two update checks run at once and further checks wait in the pool's
     * queue.
     */
    private val workers = Executors.newFixedThreadPool(2)
    /**
     * Folder path to the time in milliseconds of the last check that ended CURRENT or AVAILABLE;
     * check() uses it to skip repeats within 30 minutes.
     */
    private val checkedAt = ConcurrentHashMap<String, Long>()
    /**
     * Folder paths whose check is running; add() returning false stops a second concurrent check
     * for the same folder.
     */
    private val inFlight = ConcurrentHashMap.newKeySet<String>()
    /**
     * Bumped by reset(); a worker that started under an older value neither stamps checkedAt nor
     * publishes its result.
     */
    private val revision = AtomicLong()

    /**
     * Display name of the GOG account the cached checks belong to; checkInstalled() resets
     * everything when it changes.
     */
    @Volatile private var account = ""
    /**
     * Check results keyed by sidecar id, observed by the UI; all writes go through
     * StoresState.post.
     */
    val checks: SnapshotStateMap<String, Check> = mutableStateMapOf()

    /**
     * Invalidates in-flight work first by bumping the revision, then clears the throttle and posts
     * clearing of the visible results.
     */
    fun reset() {
        revision.incrementAndGet()
        account = ""
        checkedAt.clear()
        StoresState.post { checks.clear() }
    }

    /**
     * Runs check() for each installed GOG game; a changed account name resets caches first, and a
     * blank name (after that reset) means no checks at all.
     */
    fun checkInstalled(context: Context, games: List<InstalledStoreGame>) {
        val current = StoreAccounts.displayName(context, Store.GOG).orEmpty()
        if (current != account) { reset(); account = current }
        if (current.isBlank()) return
        for (game in games)
            if (game.sidecar.store == Store.GOG && game.sidecar.isInstalled()) check(context, game)
    }

    /**
     * Schedules one background update check unless throttled or already running; force skips only
     * the 30-minute throttle, not the in-flight guard.
     */
    fun check(context: Context, game: InstalledStoreGame, force: Boolean = false) {
        val key = game.folder.absolutePath
        // Example: a folder stamped 10 minutes ago gives 600,000 ms, below 1,800,000, so the call
        // returns without work.
        if (!force && System.currentTimeMillis() - (checkedAt[key] ?: 0L) < 30 * 60_000L) return
        if (!inFlight.add(key)) return
        // Captured before scheduling so a reset() while the worker runs marks this result as
        // stale.
        val generation = revision.get()
        StoresState.post { checks[game.sidecar.id] = Check(State.CHECKING) }
        workers.execute {
            val result = runCatching {
                val current = GogInstallRecord.migrate(game.folder, game.sidecar)
                // A check is only meaningful on a verified record with no journal; otherwise a
                // maintenance operation is pending and the result is UNKNOWN.
                if (!(current.verified && !GogFiles.journal(game.folder).exists()))
                    return@runCatching Check(State.UNKNOWN, reason = "Finish or recover the GOG maintenance operation first")
                val token = GogContent.token(context)
                // Depot installs compare build ids; offline installs compare version strings
                // against the matching offline installer.
                if (current.source == "depot") {
                    var installed = current
                    val builds = GogContent.builds(installed.id, token)
                    // A record without a file list but with a known build borrows generation and
                    // branch from that build, so the target lookup uses the installed branch.
                    if (installed.files.length() == 0 && installed.build.isNotBlank())
                        GogBuild.select(builds, installed.build)?.let { build ->
                            installed = installed.copy(generation = build.generation, branch = build.branch)
                        }
                    // Empty build id asks GogBuild.select for a build on the installed branch
                    // rather than a specific one.
                    val target = GogBuild.select(builds, "", installed.branch)
                        ?: return@runCatching Check(State.UNKNOWN, reason = "No build is available on the installed branch")
                    // Without an installed build id no comparison is possible, but the target
                    // version is still reported.
                    if (installed.build.isBlank())
                        Check(State.UNKNOWN, target.version, "The installed build is unknown")
                    else if (target.id == installed.build) Check(State.CURRENT, installed.version)
                    else Check(State.AVAILABLE, target.version)
                } else {
                    val download = offlineInstaller(
                        GogContent.product(current.id, token).getJSONObject("downloads"),
                        current.language,
                    )
                    if (current.version.isBlank()) Check(State.UNKNOWN, download.version, "The installed version is unknown")
                    else Check(if (current.version == download.version) State.CURRENT else State.AVAILABLE, download.version)
                }
            }.getOrElse { Check(State.FAILED, reason = it.message ?: "GOG update check failed") }
            // Only CURRENT and AVAILABLE stamp the throttle, so UNKNOWN and FAILED outcomes are
            // retried on the next call.
            if (generation == revision.get() && (result.state == State.CURRENT || result.state == State.AVAILABLE))
                checkedAt[key] = System.currentTimeMillis()
            // Removed before publishing so a new check can start even if the posted update is
            // dropped as stale.
            inFlight.remove(key)
            StoresState.post { if (generation == revision.get()) checks[game.sidecar.id] = result }
        }
    }

    /**
     * Fetches the product's downloads with a fresh token and returns its "patches" entries;
     * resume() looks up the journal's downloadId among them.
     */
    fun offlinePatches(context: Context, game: InstalledStoreGame): List<GogOfflineDownload> {
        val downloads = GogContent.product(game.sidecar.id, GogContent.token(context))
            .getJSONObject("downloads")
        return GogOfflineDownload.parse(downloads, "patches")
    }

    /**
     * Picks an installer in priority order: same language ignoring case, then a non-Neutral
     * installer that depotAccepted allows for the language, then Neutral, else throws. Example:
     * installers "Neutral" and "english" with language "English" return "english" on the first
     * pass.
     */
    internal fun offlineInstaller(downloads: JSONObject, language: String): GogOfflineDownload {
        val installers = GogOfflineDownload.parse(downloads, "installers")
        installers.firstOrNull { it.language.equals(language, true) }?.let { return it }
        installers.firstOrNull {
            !it.language.equals("Neutral", true) &&
                StoreLanguage.depotAccepted(arrayOf(it.language), language)
        }?.let { return it }
        installers.firstOrNull { it.language.equals("Neutral", true) }?.let { return it }
        error("No Windows offline installer is available for the installed language ($language)")
    }

    /**
     * Builds a Proposal for the requested operation after checking it against any existing
     * journal; PATCH and depot UPDATE or REPAIR return early, and everything else falls through to
     * a full offline refresh, so an UPDATE on an offline install yields a REFRESH proposal.
     */
    fun prepare(context: Context, game: InstalledStoreGame, operation: GogOperation, patch: GogOfflineDownload? = null, resume: Boolean = false): Proposal {
        // Canonical path, because the journal stores folder.path and enqueue() requires the
        // canonical game folder to equal proposal.folder.
        val folder = game.folder.canonicalFile
        var before = GogInstallRecord.migrate(folder, game.sidecar)
        val journal = GogFiles.read(GogFiles.journal(folder))
        // A journal written for a different folder path is rejected instead of being reused.
        require(journal == null || journal.optString("folder") == folder.path) { "GOG recovery folder does not match" }
        // After a patch installer was interrupted, only REFRESH may proceed; the patch is never
        // run a second time from here.
        check(journal == null ||
            journal.optString("phase") !in setOf("patch-starting", "patch-applying", "patch-uncertain") ||
            operation == GogOperation.REFRESH) {
                "The patch was interrupted. Inspect the installer result or use a full offline refresh; it will not be rerun automatically."
            }
        // An existing journal pins the operation: only the same operation or a REFRESH may
        // continue.
        require(journal == null || operation == GogOperation.REFRESH ||
            journal.optString("operation") == operation.name) {
                "Resume the existing GOG operation or select a full offline refresh"
            }
        val token = GogContent.token(context)
        if (operation == GogOperation.PATCH) {
            // A depot install with a build id but no manifest gets a snapshot of that build, so
            // before carries its manifest; if the build is gone only a refresh is possible.
            if (before.source == "depot" && before.manifest.length() == 0 && before.build.isNotBlank())
                before = GogContent.snapshot(before, GogBuild.select(GogContent.builds(before.id, token), before.build)
                    ?: error("The installed GOG setup manifest is unavailable; use a full offline refresh"), token)
            val selected = checkNotNull(patch) { "Select a GOG patch" }
            // On resume the chosen patch must have the same version the journal recorded.
            if (resume) require(journal?.optString("downloadVersion") == selected.version) {
                "The selected patch changed; select it again in Offline patches"
            }
            val download = GogContent.resolveDownload(selected, token)
            // The patch target is offline and unverified; Job.perform() later reads the record on
            // disk and fails unless it was verified.
            val target = before.copy(source = "offline", version = download.version, verified = false)
            var local = 0L
            // Sums every file outside the .taldevik-gog directory without descending into
            // symlinked directories. Example: a 2 GB patch on 10 GB of game files gives diskBytes
            // of 12 GB.
            folder.walkTopDown().onEnter { !Files.isSymbolicLink(it.toPath()) && it.name != ".taldevik-gog" }
                .filter { it.isFile }.forEach { local += it.length() }
            return Proposal(folder, before, target, operation, download.size, download.size + local,
                patch = download)
        }
        if (operation == GogOperation.REPAIR)
            require(before.source == "depot") {
                "This offline installation has no depot manifest. Use a full offline refresh to restore its files."
            }
        // A patched, unverified record cannot be repaired; it must first pass recoverPatch().
        if (operation == GogOperation.REPAIR && !before.verified)
            throw IllegalArgumentException("The patched installation must be reconciled before repair")
        // Reached by depot UPDATE and REPAIR; PATCH already returned and REFRESH skips to the
        // offline path.
        if (operation != GogOperation.REFRESH && before.source == "depot") {
            // On resume the journal's target build and branch are reused so the operation
            // continues toward the same build.
            val existingTarget = journal?.optJSONObject("target")?.let { GogInstallRecord.parse(it) }
            val builds = GogContent.builds(before.id, token)
            if (before.files.length() == 0 && before.build.isNotBlank())
                GogBuild.select(builds, before.build)?.let { build ->
                    before = before.copy(generation = build.generation, branch = build.branch)
                }
            // Build choice: the journal's target if present, the installed build for REPAIR,
            // otherwise empty so UPDATE takes a build on the branch.
            val buildId = existingTarget?.build ?: if (operation == GogOperation.REPAIR) {
                check(before.build.isNotBlank()) { "The installed GOG build is unknown; update it first" }
                before.build
            } else ""
            val branch = existingTarget?.branch ?: before.branch
            val target = GogBuild.select(builds, buildId, branch)
                ?: error("The requested GOG build is no longer available")
            val targetRecord = GogContent.snapshot(before, target, token)
            // Rejects target file paths that do not fit inside the game folder before anything is
            // planned on them.
            GogFiles.validate(targetRecord.files, folder)
            // When a journal exists, its before record replaces the freshly migrated one, so
            // deltas are computed against the state recorded at enqueue time.
            journal?.optJSONObject("before")?.let { GogInstallRecord.parse(it) }?.let { before = it }
            // A before record still without files is filled from the installed build's snapshot;
            // failure is ignored and before stays without files.
            if (before.files.length() == 0 && before.build.isNotBlank())
                GogBuild.select(builds, before.build)?.let { build ->
                    runCatching { before = GogContent.snapshot(before, build, token) }
                }
            val deltas = GogContent.patches(before, targetRecord, token)
            // Without the native engine fullFiles is set and the estimate is computed for that
            // case.
            val native = GogNative.isAvailable()
            val estimate = GogEstimate.calculate(folder, before, targetRecord, deltas, native)
            return Proposal(folder, before, targetRecord, operation, estimate.download, estimate.required,
                deltas = deltas, fullFiles = !native)
        }
        // Full offline refresh path: locates the installer matching the recorded language and
        // resolves its download.
        val current = GogContent.product(before.id, token).getJSONObject("downloads")
        val selected = offlineInstaller(current, before.language)
        val download = GogContent.resolveDownload(selected, token)
        // On resume the resolved installer must keep the id and version recorded in the journal.
        if (resume) require(journal?.optString("downloadId") == download.id &&
            journal?.optString("downloadVersion") == download.version) {
                "The previous offline installer is no longer available; select a new full offline refresh"
            }
        // Any product other than the base id means installed DLC, so the refresh also targets a
        // depot build; Job.perform() runs transfer() after the offline refresh when the target
        // source is depot.
        if (before.products.any { it != before.id }) {
            val build = GogBuild.select(GogContent.builds(before.id, token),
                journal?.optJSONObject("target")?.optString("build").orEmpty(), before.branch)
                ?: error("No depot build is available to preserve installed DLC during this refresh. Use Update instead.")
            val target = GogContent.snapshot(before, build, token)
            GogFiles.validate(target.files, folder)
            val native = GogNative.isAvailable()
            val estimate = GogEstimate.calculate(folder, before, target, JSONArray(), native)
            // Example: a 4 GB installer with an estimate of 1 GB download and 6 GB required gives
            // 5 GB download and 18 GB disk; addExact and multiplyExact throw on Long overflow.
            return Proposal(folder, before, target, GogOperation.REFRESH,
                Math.addExact(download.size, estimate.download),
                Math.addExact(Math.multiplyExact(download.size, 3L), estimate.required),
                patch = download, fullFiles = !native)
        }
        // Plain refresh: target is offline with build, manifest and file list cleared and marked
        // verified; disk need is three times the installer, so a 4 GB installer needs 12 GB.
        val target = before.copy(source = "offline", generation = 0, build = "",
            version = download.version, manifest = JSONObject(), files = JSONArray(), verified = true)
        return Proposal(folder, before, target, GogOperation.REFRESH, download.size, download.size * 3,
            patch = download)
    }

    /**
     * Reopens the operation recorded in the journal and rebuilds its proposal with resume = true,
     * so prepare() applies its journal consistency checks.
     */
    fun resume(context: Context, game: InstalledStoreGame): Proposal {
        val journal = GogFiles.read(GogFiles.journal(game.folder)) ?: error("GOG operation journal is missing")
        val operation = GogOperation.valueOf(journal.getString("operation"))
        val patch = if (operation == GogOperation.PATCH)
            // A PATCH resume needs the exact patch id from the journal to still be offered.
            offlinePatches(context, game).firstOrNull { it.id == journal.optString("downloadId") }
                ?: error("The selected GOG patch is no longer available")
        else null
        return prepare(context, game, operation, patch, resume = true)
    }

    /**
     * Reconciles a folder after an interrupted patch installer: finds the build the files claim to
     * be, checks every file against that build's manifest and, only if all match, writes the
     * record, marks the game installed and deletes the journal.
     */
    fun recoverPatch(context: Context, game: InstalledStoreGame) {
        val folder = game.folder.canonicalFile
        check(!DownloadQueue.isActive(game.key)) { "Wait for the GOG operation to finish" }
        val journal = GogFiles.read(GogFiles.journal(folder)) ?: error("GOG patch journal is missing")
        // Only a PATCH journal for this folder in one of the interrupted phases can be recovered.
        require(journal.optString("folder") == folder.path &&
            journal.optString("operation") == GogOperation.PATCH.name &&
            journal.optString("phase") in setOf("patch-starting", "patch-applying", "patch-uncertain"))
        // The lease lock keeps recovery from overlapping a running job or installer; tryLock
        // yields null when another process holds it and throws when this process does, and both
        // become the error.
        RandomAccessFile(GogFiles.inside(folder, ".taldevik-gog/lease"), "rw").use { file ->
            val lock = runCatching { file.channel.tryLock() }.getOrNull()
                ?: error("Close the patch installer before verifying its result")
            lock.use {
                ensureIdle(context, folder)
                val before = GogInstallRecord.parse(journal.getJSONObject("before"))
                // Prefers the build id read from the game files, falling back to the build
                // recorded before the patch.
                val build = GogInstallRecord.authenticBuild(folder, before.id).ifBlank { before.build }
                check(build.isNotBlank()) { "The resulting build is unknown. Use a full offline refresh." }
                val token = GogContent.token(context)
                val selected = GogBuild.select(GogContent.builds(before.id, token), build)
                    ?: error("The resulting build manifest is unavailable. Use a full offline refresh.")
                val verified = GogContent.snapshot(before, selected, token)
                GogFiles.validate(verified.files, folder)
                // Every non-directory entry must match its file on disk; a single mismatch aborts
                // before any record is written.
                verified.files.objects().forEach { entry ->
                    check(entry.optBoolean("directory") || GogFiles.matches(folder, entry)) {
                        "The files do not match the reported build. Use a full offline refresh to recover."
                    }
                }
                // The sidecar saved in the journal at enqueue time is restored with the verified
                // build as its install version.
                val sidecar = StoreGameSidecar.parse(journal.getJSONObject("sidecar").toString())
                    ?: error("The original GOG settings are missing")
                verified.write(folder)
                StoreInstalls.complete(context, folder, sidecar.copy(installVersion = verified.build, state = StoreGameSidecar.INSTALLED))
                // Deleting the journal is the final step; if it fails the error leaves the record
                // in place for another attempt.
                check(GogFiles.journal(folder).delete()) { "Could not finish the GOG recovery record" }
            }
        }
        // Run after the lock is released: clears the throttle, the queue entry and the stale check
        // so the next check starts fresh.
        checkedAt.remove(folder.path)
        DownloadQueue.dismiss(game.key)
        StoresState.notifyLibraryChanged(context)
        StoresState.post { checks.remove(game.sidecar.id) }
    }

    /**
     * Queues a prepared proposal. The journal is written before the job is queued so restore() and
     * resume() can rebuild it later, and the folder and operation go into the catalog item for the
     * same reason.
     */
    fun enqueue(context: Context, game: InstalledStoreGame, proposal: Proposal) {
        val app = context.applicationContext
        require(game.folder.canonicalFile == proposal.folder)
        // Only one queued maintenance job per GOG id, using the "gog:" key format.
        check(!DownloadQueue.isActive("gog:${game.sidecar.id}")) { "GOG maintenance is already queued" }
        check(!StoreInstallRoot.insufficientSpace(
            proposal.diskBytes, StoreInstallRoot.availableBytes(proposal.folder))) {
                "Not enough free space for GOG maintenance"
            }
        val journal = JSONObject().put("schema", 1).put("folder", proposal.folder.path)
            .put("operation", proposal.operation.name).put("before", proposal.before.json())
            .put("target", proposal.target.json()).put("sidecar", game.sidecar.toJson()).put("phase", "download")
        // Download id and version let prepare() and resume() detect that the chosen installer or
        // patch changed.
        proposal.patch?.let { journal.put("downloadId", it.id).put("downloadVersion", it.version) }
        GogFiles.write(GogFiles.journal(proposal.folder), journal)
        val item = CatalogItem(Store.GOG, game.sidecar.id, game.sidecar.title, game.sidecar.hero,
            game.sidecar.cover,
            extra = mapOf(OPERATION to proposal.operation.name, FOLDER to proposal.folder.path))
        // Persists the item so restore() can rebuild the job from it later.
        SavedQueue.remember(app, item, null)
        enqueueJob(app, item, proposal)
    }

    /**
     * Registers the queue entry; the queue calls the lambda to create the Job that does the work.
     */
    private fun enqueueJob(context: Context, item: CatalogItem, proposal: Proposal) {
        DownloadQueue.enqueue(context, DownloadEntry(
            store = Store.GOG, id = item.id, name = item.title, cover = item.tallImageUrl,
            bytesTotal = proposal.downloadBytes,
            location = StoreInstallRoot.labelFor(context, proposal.folder))) { Job(context, proposal) }
    }

    /**
     * Rebuilds a queued job from a saved catalog item: the folder must be one of the known game
     * folders, its sidecar must match the item, and a journal with a valid operation name must
     * exist.
     */
    fun restore(context: Context, item: CatalogItem) {
        val folder = item.extra[FOLDER]?.let(::File)?.canonicalFile
            ?: error("Missing GOG recovery folder")
        require(StoreInstallRoot.gameFolders(context).any { it.canonicalFile == folder }) {
            "GOG recovery folder is unavailable"
        }
        val sidecar = StoreGameSidecar.read(folder) ?: error("GOG installation record is missing")
        require(sidecar.store == Store.GOG && sidecar.id == item.id)
        val journal = GogFiles.read(GogFiles.journal(folder)) ?: error("GOG operation journal is missing")
        // Called for its check only; valueOf throws on an unknown operation name.
        GogOperation.valueOf(journal.getString("operation"))
        // An interrupted patch is recorded as failed rather than requeued; recoverPatch() handles
        // it.
        if (journal.optString("phase") in setOf("patch-starting", "patch-applying", "patch-uncertain")) {
            DownloadQueue.recordFailed(context, DownloadEntry(store = Store.GOG, id = item.id,
                name = item.title), "The patch result needs recovery; open Offline patches")
            return
        }
        val game = InstalledStoreGame(sidecar, folder)
        SavedQueue.remember(context, item, null)
        enqueueJob(context, item, resume(context, game))
    }

    /**
     * Throws unless the game at this folder is idle. Games not added to the launcher pass;
     * otherwise the active session id is compared, then a running session is asked through the
     * guest helper, via the agent when it answers and is not suspended, else by a direct guest
     * command.
     */
    private fun ensureIdle(context: Context, folder: File) {
        val app = AddedGames.single(context, folder.path) ?: return
        // Keeps the low 32 bits as an unsigned number; an id that converts to -1 becomes
        // 4294967295.
        val sessionGame = (app.appId.toLong() and 0xffffffff).toString()
        if (SessionState.gameId == sessionGame)
            error("Close the GOG game before maintenance")
        if (SessionState.running) run {
            // Uses the Steam app id when present, masked to 32 bits the same way, as the id the
            // helper looks for.
            val launchedId = (app.steamAppId?.toLong() ?: app.appId.toLong()) and 0xffffffffL
            val guestFolder = checkNotNull(AddedGames.guestPath(context, folder)) {
                "The GOG folder is unavailable to Linux"
            }
            if (!SessionState.suspended && AgentGuest.hello(context) != null) {
                // The helper gets a 15-second timeout inside the guest, and the call itself waits
                // up to 20 seconds.
                val reply = AgentGuest.call(context, JSONObject().put("kind", "exec")
                    .put("argv", JSONArray(listOf(HELPER, "idle", guestFolder, "$launchedId", app.guestExe)))
                    .put("timeout", 15), 20000L, true)
                if (!reply.optBoolean("ok") || reply.optInt("exitCode", -1) != 0)
                    error("Close the GOG game before maintenance")
            } else {
                val root = checkNotNull(AddedGames.guestPath(context, SessionPrefs.activeSteamRoot(context))) {
                    "The Steam folder is unavailable to Linux"
                }
                val code = GuestCommand.run(context, listOf("/usr/bin/env",
                    "STEAM_COMPAT_CLIENT_INSTALL_PATH=$root", HELPER, "idle", guestFolder,
                    "$launchedId", app.guestExe), name = "gog-idle",
                    extraBinds = StoreInstallRoot.externalBindSpecs(context))
                if (code != 0) error("Close the GOG game before maintenance")
            }
        }
    }

    /**
     * Downloads the target files, with deltas where possible, in up to five attempts. Each attempt
     * fetches fresh links and rechecks free space; only link-expiry or authentication failures
     * lead to another attempt, and the stop flag ends the loop quietly.
     */
    private fun transfer(context: Context, proposal: Proposal, handle: DownloadQueue.JobHandle?, stop: AtomicBoolean, callback: GogDownloadManager.Callback? = null) {
        val token = GogContent.token(context)
        var deltas = proposal.deltas
        var completed = 0L
        repeat(5) { attempt ->
            if (stop.get()) return
            // Links are fetched every attempt because the expected retry cause is expired links.
            val links = GogContent.links(proposal.target, GogContent.token(context))
            var patchLinks = JSONObject()
            // If patch links cannot be fetched, deltas are dropped for this and later attempts and
            // whole files are downloaded.
            if (deltas.length() > 0) patchLinks = runCatching { GogContent.links(proposal.target, token, patches = true) }
                .getOrElse { deltas = JSONArray(); JSONObject() }
            val request = JSONObject().put("files", proposal.target.files)
                .put("oldFiles", proposal.before.files).put("patches", deltas).put("links", links)
                .put("patchLinks", patchLinks).put("downloadBytes", proposal.downloadBytes)
            val native = GogNative.isAvailable()
            // Required space is recomputed with the current deltas, since dropping them changes
            // the estimate.
            val required = GogEstimate.calculate(proposal.folder, proposal.before, proposal.target, deltas, native).required
            check(!StoreInstallRoot.insufficientSpace(required,
                StoreInstallRoot.availableBytes(proposal.folder))) {
                    "Not enough free space for remaining GOG maintenance"
                }
            handle?.diskSize(required)
            // Fallback transfer retries only when the message contains HTTP 401, 403, 404 or 500
            // and attempts remain; return@repeat moves to the next attempt.
            if (!native) {
                try { GogFallback.transfer(proposal.folder, request, handle, stop, callback); return }
                catch (error: Exception) {
                    if (stop.get()) return
                    if (attempt == 4 || Regex("HTTP (401|403|404|500)").find(error.message.orEmpty()) == null) throw error
                    handle?.log("gog: refreshing file-download links; verified replacements are retained")
                    return@repeat
                }
            }
            // Single-element arrays let the listener callbacks hand results back to this thread,
            // and the latch marks completion.
            val latch = CountDownLatch(1)
            val done = LongArray(1)
            val success = BooleanArray(1)
            val refresh = BooleanArray(1)
            val failure = arrayOf("GOG download failed")
            val listener = object : GogNative.Listener {
                override fun onProgress(completedBytes: Long, totalBytes: Long, speed: Long, eta: Long) {
                    done[0] = completedBytes
                    // Adds bytes from earlier attempts; example: 300 MB done before links expired
                    // plus 50 MB now reports 350 MB.
                    handle?.progress(completed + completedBytes, totalBytes, speed)
                    callback?.onProgress(completed + completedBytes, totalBytes, speed)
                }
                override fun onFileComplete(path: String, hash: String, status: String) {
                    handle?.log("gog: verified ${path.substringAfterLast('/')}")
                }
                override fun onDone(ok: Boolean, err: String, events: Array<String>) {
                    success[0] = ok; if (!ok) failure[0] = err
                    // Another attempt is allowed only if the engine's events mention
                    // redirectRequired or onAuthenticationNeeded.
                    refresh[0] = events.any { it.contains("redirectRequired") || it.contains("onAuthenticationNeeded") }
                    latch.countDown()
                }
            }
            val engine = GogNative.start(2, arrayOf(request.toString()), emptyArray(),
                proposal.folder.path, emptyArray(), "", 1, 1, false, "gog maintenance", listener)
            check(engine != 0L) { "GOG native engine could not start" }
            try {
                // Polls every 200 ms so a stop request cancels the engine promptly; the handle is
                // released however the wait ends.
                while (!latch.await(200, TimeUnit.MILLISECONDS))
                    if (stop.get()) GogNative.cancel(engine)
            } finally { GogNative.release(engine) }
            if (stop.get()) return
            // Files listed without md5 or sha256 get a SHA-256 of the downloaded file, stored into
            // target.files so the record written later can verify them.
            if (success[0]) {
                proposal.target.files.objects().forEach { entry ->
                    if (!entry.optBoolean("directory") && entry.optString("md5").isBlank() &&
                        entry.optString("sha256").isBlank())
                        entry.put("sha256", GogFiles.hash(GogFiles.inside(proposal.folder, entry.getString("path")), "SHA-256"))
                }
                return
            }
            // Errors on a failure that asked for no refresh, or on the fifth attempt.
            if (!refresh[0] || attempt == 4) error(failure[0])
            completed += done[0]
            handle?.log("gog: refreshing expired download links; validated files and chunks are retained")
        }
    }

    /**
     * Fresh depot install: picks a build, snapshots its files into a new record, checks space,
     * downloads through transfer() and writes the record only if not cancelled. Returns null when
     * no build exists or the install was cancelled.
     */
    @JvmStatic
    fun installContent(context: Context, game: GogGame, folder: File, builds: JSONObject,
        language: String, callback: GogDownloadManager.Callback, cancelled: AtomicBoolean): GogDownloadManager.Result? {
        val build = GogBuild.select(builds) ?: return null
        folder.mkdirs()
        val record = GogInstallRecord(game.gameId, "depot", language = language)
        val targetRecord = GogContent.snapshot(record, build, GogContent.token(context))
        GogFiles.validate(targetRecord.files, folder)
        var download = 0L
        // Download size per file is the sum of chunk compressedSize, falling back to the file size
        // when there are no chunks or the sum is zero; example: chunks of 10 and 20 count 30.
        targetRecord.files.objects().forEach { entry ->
            val chunks = entry.optJSONArray("chunks")
            download += chunks?.objects()?.sumOf { it.optLong("compressedSize") }
                ?.takeIf { it > 0 } ?: entry.optLong("size")
        }
        val disk = targetRecord.files.objects().sumOf { it.optLong("size") }
        check(!StoreInstallRoot.insufficientSpace(disk, StoreInstallRoot.availableBytes(folder))) {
            "Not enough free space for GOG installation"
        }
        callback.onSizes(download, disk)
        transfer(context, Proposal(folder, record, targetRecord, GogOperation.UPDATE, download, disk),
            null, cancelled, callback)
        if (cancelled.get()) return null
        targetRecord.write(folder)
        val launchExe = GogDownloadManager.pickExe(folder, null, game.title)
        return GogDownloadManager.Result(launchExe, build.id, disk).also {
            it.language = targetRecord.language
            it.dependencies = targetRecord.manifest.optJSONArray("dependencies")?.strings().orEmpty()
            it.dependenciesRead = true
        }
    }

    /**
     * Builds and writes a depot record from depot JSON strings. Items without chunks are skipped,
     * backslashes become slashes, each size is the sum of its chunk sizes, and every file is
     * tagged with the product id.
     */
    @JvmStatic
    fun captureDepot(id: String, folder: File, build: String, buildsJson: String,
        manifest: JSONObject, depots: JSONArray, language: String) {
        val selected = GogBuild.select(JSONObject(buildsJson), build)
        val files = JSONArray()
        depots.strings().forEach { depot ->
            val items = JSONObject(depot).getJSONObject("depot").getJSONArray("items").objects()
            items.forEach { item ->
                val chunks = item.optJSONArray("chunks") ?: return@forEach
                files.put(JSONObject().put("path", item.getString("path").replace('\\', '/'))
                    .put("size", chunks.objects().sumOf { it.optLong("size") })
                    .put("md5", item.optString("md5")).put("chunks", chunks).put("product", id))
            }
        }
        GogFiles.validate(files, folder)
        GogInstallRecord(id, "depot", 2, build, selected?.version.orEmpty(), selected?.branch.orEmpty(),
            language, manifest = GogContent.sanitize(manifest), files = files).write(folder)
    }

    /**
     * Writes an offline record from the first listed installer, or does nothing when none is
     * listed.
     */
    @JvmStatic
    fun captureOffline(id: String, folder: File, downloads: JSONObject) {
        val selected = GogOfflineDownload.parse(downloads, "installers").firstOrNull() ?: return
        GogInstallRecord(id, "offline", version = selected.version, language = selected.language)
            .write(folder)
    }

    /**
     * Queue job for one proposal. cancelled is shared with transfer and the offline steps,
     * deleteCaches remembers a delete request, and running decides whether cancel() or run()'s
     * finally removes the caches.
     */
    private class Job(val app: Context, val proposal: Proposal) : DownloadQueue.DownloadJob {
        val cancelled = AtomicBoolean(false)
        @Volatile private var deleteCaches = false
        @Volatile private var running = false
        @Volatile var applyingPatch = false
        /**
         * A delete request stays set across calls; when the job is not running the caches are
         * removed immediately, otherwise run()'s finally does it.
         */
        override fun cancel(deleteFiles: Boolean) {
            // Cancellation is ignored while the patch installer is applying.
            if (applyingPatch) return
            deleteCaches = deleteCaches || deleteFiles
            cancelled.set(true)
            if (!running && deleteCaches) cleanCaches()
        }

        override fun run(handle: DownloadQueue.JobHandle): String? {
            running = true
            // The finally block always restores interruptibility and clears the patch flag, even
            // when perform() throws.
            try { return perform(handle) } finally {
                running = false
                applyingPatch = false
                handle.interruptible(true)
                if (deleteCaches) cleanCaches()
            }
        }

        /**
         * Deletes the stage, downloads and extracted cache directories; reverse path order removes
         * children before their parents.
         */
        private fun cleanCaches() {
            listOf("stage", "downloads", "extracted").forEach { child ->
                val directory = GogFiles.inside(proposal.folder, ".taldevik-gog/$child")
                if (directory.exists()) Files.walk(directory.toPath()).use { paths ->
                    paths.sorted(Comparator.reverseOrder()).forEach(Files::deleteIfExists)
                }
            }
        }

        /**
         * Carries out the operation recorded in the journal, then writes the result record, marks
         * the game installed, deletes the journal and clears cached check state; returns the
         * folder path, or null when cancelled.
         */
        private fun perform(handle: DownloadQueue.JobHandle): String? {
            val folder = proposal.folder
            val journal = GogFiles.read(GogFiles.journal(folder)) ?: error("GOG operation journal is missing")
            val sidecar = StoreGameSidecar.parse(journal.getJSONObject("sidecar").toString())
                ?: error("GOG previous installation is missing")
            if (proposal.operation != GogOperation.PATCH) {
                // Non-patch operations hold the lease lock throughout, mark the sidecar UPDATING
                // and set the journal phase to applying before any file changes.
                RandomAccessFile(GogFiles.inside(folder, ".taldevik-gog/lease"), "rw").use { lockFile ->
                    val lock = runCatching { lockFile.channel.tryLock() }.getOrNull()
                        ?: error("Close the GOG game before updating it")
                    lock.use {
                        ensureIdle(app, folder)
                        sidecar.copy(state = StoreGameSidecar.UPDATING).write(folder)
                        GogFiles.write(GogFiles.journal(folder), journal.put("phase", "applying"))
                        // REFRESH runs the offline refresh, then transfer() when the target is a
                        // depot build, as in the DLC case of prepare().
                        if (proposal.operation != GogOperation.REFRESH) transfer(app, proposal, handle, cancelled)
                        else {
                            GogOffline.refresh(app, proposal, handle, cancelled)
                            if (!cancelled.get() && proposal.target.source == "depot") transfer(app, proposal, handle, cancelled)
                        }
                        if (cancelled.get()) return null
                    }
                }
            } else {
                // The callback marks the patch as applying and makes the job non-interruptible, so
                // cancel() is ignored until apply returns.
                val applied = GogOffline.apply(app, proposal, handle, cancelled) { applyingPatch = true; handle.interruptible(false) }
                applyingPatch = false
                handle.interruptible(true)
                if (!applied || cancelled.get()) return null
            }
            if (cancelled.get()) return null
            // For PATCH and offline refreshes the record written on disk during the operation is
            // the result; otherwise, or when none can be read, the proposal's target is used.
            val result = GogInstallRecord.read(folder)
                ?.takeIf { proposal.operation == GogOperation.PATCH ||
                    (proposal.operation == GogOperation.REFRESH && proposal.target.source != "depot") }
                ?: proposal.target
            if (!result.verified)
                error("The patch completed, but its resulting version could not be verified. Inspect the game or use a full offline refresh.")
            result.write(folder)
            // The install version is the build id, or the version when the build is blank.
            StoreInstalls.complete(app, folder, sidecar.copy(installVersion = result.build.ifBlank { result.version },
                state = StoreGameSidecar.INSTALLED))
            // Journal deletion marks completion; failing to delete throws so the operation is not
            // reported as finished.
            check(GogFiles.journal(folder).delete()) { "Could not finish the GOG recovery record" }
            // Cache removal failure is only logged because the installation is already complete.
            runCatching { cleanCaches() }.onFailure { handle.log("gog: completed; could not remove expendable cache: ${it.message}") }
            checkedAt.remove(folder.path)
            StoresState.post { checks.remove(sidecar.id) }
            return folder.path
        }
    }

    /**
     * Keys in CatalogItem.extra, written by enqueue() and read back by restore().
     */
    const val OPERATION = "gogOperation"
    const val FOLDER = "gogFolder"
}
