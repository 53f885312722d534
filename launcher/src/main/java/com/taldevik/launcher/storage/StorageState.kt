package com.taldevik.launcher.storage

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.StatFs
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.files.FileOps
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SessionState
import java.io.File
import java.util.Locale
import kotlin.concurrent.thread

object StorageState {

    private const val TAG = "StorageState"

    /** A scan younger than this is reused unless a refresh is forced. */
    private const val FRESH_MS = 5 * 60_000L

    /** Below this much free space the device counts as low on space. */
    const val LOW_SPACE_BYTES = 10L shl 30

    /** Set by [requestOpen]. */
    var openPending = false

    /** Bumped on every open request, so the screen can react to each new one. */
    var openRequests by mutableIntStateOf(0)
        private set

    /** Whether the user dismissed the low-space warning. */
    @Volatile
    var lowSpaceDismissed = false

    /** The last scan, kept for [FRESH_MS]. */
    var report by mutableStateOf<StorageReport?>(null)
        private set

    var scanning by mutableStateOf(false)
        private set

    var cleaning by mutableStateOf(false)
        private set

    /** What the last cleanup actually gave back (measured, not estimated). */
    var lastFreed by mutableStateOf<Long?>(null)

    /** What the screen should say while we work. */
    var progress by mutableStateOf<String?>(null)
        private set

    /** Why the last action did not happen, if it did not. */
    var lastError by mutableStateOf<String?>(null)

    /**
     * All Compose state here is written through this handler, so workers never touch it directly.
     */
    private val main = Handler(Looper.getMainLooper())

    @Volatile
    private var appContext: Context? = null

    /** Tells the settings screen to open on storage, not on the main list. */
    fun requestOpen() {
        openPending = true
        // The counter changes on every call even while openPending is already true, so repeated
        // requests are each noticed.
        openRequests++
    }

    /** (Re)scan in the background. No-ops while a scan or a cleanup is running. */
    fun refresh(context: Context, force: Boolean = false) {
        val cached = report
        // Both flags are Compose state set on the main thread. Scans never overlap each other or a
        // cleanup.
        if (scanning || cleaning) return
        if (!force && cached != null && System.currentTimeMillis() - cached.at < FRESH_MS) return
        val app = context.applicationContext
        scanning = true
        thread(name = "storage-scan") {
            val fresh = runCatching { StorageScan.scan(app) }
                .onFailure { Log.w(TAG, "storage scan failed", it) }
                .getOrNull()
            main.post {
                // A failed scan keeps the previous report rather than clearing it. Only scanning
                // is reset.
                if (fresh != null) report = fresh
                scanning = false
            }
        }
    }

    /** Free space in the app's files dir; [Long.MAX_VALUE] if it cannot be read. */
    fun freeBytes(context: Context): Long =
        runCatching { StatFs(context.filesDir.path).availableBytes }.getOrDefault(Long.MAX_VALUE)

    /** True when less than [LOW_SPACE_BYTES] is free. */
    fun lowOnSpace(context: Context) = freeBytes(context) < LOW_SPACE_BYTES

    /** What each removable category takes, per item. */
    fun bytes(report: StorageReport, item: CleanItem): Long = when (item) {
        // CUSTOM tools are left out here and counted under UNUSED_CUSTOM, so no byte is counted in
        // both categories.
        CleanItem.OLD_TOOLS -> report.unusedTools
            .filter { it.reason != ToolReason.CUSTOM }.sumOf { it.bytes }
        CleanItem.LEFTOVERS -> report.leftovers.filter { it.safe }.sumOf { it.bytes }
        CleanItem.LEFTOVERS_UNSURE -> report.leftovers.filter { !it.safe }.sumOf { it.bytes }
        CleanItem.LOGS -> report.logBytes
        CleanItem.UNUSED_CUSTOM -> report.unusedTools
            .filter { it.reason == ToolReason.CUSTOM }.sumOf { it.bytes }
        CleanItem.UNUSED_COMPONENTS -> report.unusedComponents.sumOf { it.bytes }
        CleanItem.SHADERS -> report.installedShaders
    }

    /** The categories that count as safe to clean. */
    val SAFE = setOf(CleanItem.OLD_TOOLS, CleanItem.LEFTOVERS, CleanItem.LOGS)

    fun safeBytes(report: StorageReport) = SAFE.sumOf { bytes(report, it) }

    /**
     * Delete [items]. Session-gated and re-verified against a fresh scan before
     * anything is deleted.
     */
    fun clean(context: Context, items: Set<CleanItem>, onDone: (Long?) -> Unit) {
        // Refusals call onDone(null) right away on the caller's thread, while accepted runs report
        // later through the main looper.
        if (cleaning || SessionState.running) return onDone(null)
        val app = context.applicationContext
        appContext = app
        cleaning = true
        thread(name = "storage-clean") {
            // Free space is read before the scan and before any deletion, so the measured
            // difference covers only what this run removed.
            val before = freeBytes(app)
            val fresh = runCatching { StorageScan.scan(app) }
                .onFailure { Log.w(TAG, "storage scan before cleanup failed", it) }
                .getOrNull()
            // The session is checked again after the scan because the scan takes time and a
            // session may have started meanwhile. If the scan failed, nothing is deleted and freed
            // stays null.
            if (fresh != null && !SessionState.running) {
                for (item in items) {
                    runCatching { cleanItem(fresh, item) }
                        .onFailure { Log.w(TAG, "could not clean $item", it) }
                }
            }
            // Measured, not the sum of what was scheduled for deletion.
            val freed = fresh?.let { (freeBytes(app) - before).coerceAtLeast(0L) }
            Log.i(TAG, "cleaned ${items.joinToString()} and freed $freed bytes")
            finish(app, freed, onDone)
        }
    }

    /**
     * Remove one tool. Only for what the scan classified UNUSED, and only after
     * it is still UNUSED in a fresh scan. Refuses (no-op) while a session runs.
     */
    fun removeTool(context: Context, tool: ToolUsage, onDone: (Long?) -> Unit) {
        if (tool.state != ToolState.UNUSED || cleaning || SessionState.running) return onDone(null)
        val app = context.applicationContext
        cleaning = true
        thread(name = "storage-remove-tool") {
            val before = freeBytes(app)
            // A scan failure here leaves fresh null, so the tool is kept and null is reported.
            val fresh = runCatching { StorageScan.scan(app) }.getOrNull()
            val now = fresh?.tools?.firstOrNull { it.key == tool.key }
            // Only the entry from the fresh scan is deleted, and only if it is still UNUSED. The
            // tool the caller passed only supplies the key.
            val freed = if (now?.state == ToolState.UNUSED && !SessionState.running) {
                runCatching { deleteTool(now) }
                    .onFailure { Log.w(TAG, "could not remove ${tool.key}", it) }
                (freeBytes(app) - before).coerceAtLeast(0L)
            } else {
                Log.w(TAG, "kept ${tool.key}: it is in use now or could not be checked")
                null
            }
            finish(app, freed, onDone)
        }
    }

    /**
     * Run a maintenance [action] against a fresh scan, while no session runs.
     * The action re-finds its target in that scan.
     */
    private fun act(
        context: Context,
        name: String,
        onDone: (Long?) -> Unit = {},
        action: (Context, StorageReport) -> Boolean,
    ) {
        if (cleaning || SessionState.running) return onDone(null)
        val app = context.applicationContext
        appContext = app
        cleaning = true
        lastError = null
        thread(name = "storage-$name") {
            val before = freeBytes(app)
            val fresh = runCatching { StorageScan.scan(app) }.getOrNull()
            // A false or failed action leaves done false, and then no free-space difference is
            // reported.
            val done = if (fresh != null && !SessionState.running) {
                runCatching { action(app, fresh) }
                    .onFailure {
                        Log.w(TAG, "$name failed", it)
                        // lastError is Compose state, so it is set through the main looper rather
                        // than from this worker thread.
                        main.post { lastError = it.message }
                    }
                    .getOrDefault(false)
            } else {
                false
            }
            // The difference in the filesystem is what actually came back.
            val freed = done.takeIf { it }?.let { (freeBytes(app) - before).coerceAtLeast(0L) }
            Log.i(TAG, "$name: freed $freed bytes")
            main.post { progress = null }
            finish(app, freed, onDone)
        }
    }

    /** Delete one game's shader cache. */
    fun clearShaders(context: Context, appId: Int, x64: Boolean = false) =
        act(context, "shaders-$appId") { _, fresh ->
            fresh.games.firstOrNull { it.appId == appId && it.x64 == x64 }
                ?.shaderDir?.let { FileOps.delete(it) } ?: false
        }

    /** Delete a prefix. The next session of this game starts from zero. */
    fun resetPrefix(context: Context, game: GameUsage) =
        act(context, "prefix-${game.appId}") { _, fresh ->
            val target = fresh.games.firstOrNull {
                it.appId == game.appId && it.x64 == game.x64 &&
                    it.prefixDir?.path == game.prefixDir?.path
            }?.prefixDir ?: error("prefix not found")
            // Thrown errors are caught in act, and their message becomes lastError.
            if (!FileOps.delete(target)) error("cannot delete $target")
            true
        }

    /** Forget the data of an uninstalled game. */
    fun removeLeftover(context: Context, leftover: Leftover) =
        act(context, "leftover-${leftover.appId}") { _, fresh ->
            val gone = fresh.leftovers.firstOrNull {
                it.appId == leftover.appId &&
                    it.prefix?.path == leftover.prefix?.path &&
                    it.shaders?.path == leftover.shaders?.path
            } ?: return@act false
            deleteLeftover(gone)
            true
        }

    /** Remove one downloaded component. Never one that is in use. */
    fun removeComponent(context: Context, usage: ComponentUsage) =
        act(context, "component") { app, fresh ->
            val target = fresh.components.firstOrNull {
                it.packageFile == usage.packageFile && it.protonId == usage.protonId &&
                    it.comp == usage.comp && it.version == usage.version
            } ?: return@act false
            // inUse is read from the fresh scan, not from the caller's copy, which may be stale.
            !target.inUse && deleteComponent(app, target)
        }

    /** Uninstall one Flatpak app, if the fresh scan still lists it. */
    fun uninstallFlatpak(context: Context, id: String) =
        act(context, "flatpak-$id") { app, fresh ->
            if (fresh.flatpakApps.none { it.id == id }) return@act false
            // Progress steps from the uninstall are posted to the main looper, and progress is
            // cleared once the action ends.
            val err = FlatpakManager.uninstall(app, id) { step, _ ->
                main.post { progress = step }
            }
            err?.let { main.post { lastError = it } }
            err == null
        }

    /** Prune unused Flatpak data. */
    fun pruneFlatpak(context: Context) =
        act(context, "flatpak-prune") { app, _ ->
            val err = FlatpakManager.prune(app) { step, _ -> main.post { progress = step } }
            err?.let { main.post { lastError = it } }
            err == null
        }

    /** Delete one unused component: its package file if it has one, else the unused original. */
    private fun deleteComponent(app: Context, usage: ComponentUsage): Boolean {
        // Checked here too because cleanItem calls this for every unused component without its own
        // check.
        if (usage.inUse) return false
        usage.packageFile?.let { name ->
            return runCatching { ComponentsManager.deletePackage(app, name) }
                .onFailure { Log.w(TAG, "kept $name", it) }
                .isSuccess
        }
        val protonId = usage.protonId ?: return false
        return ComponentsManager.deleteUnusedOriginal(app, protonId, usage.comp, usage.version)
    }

    /**
     * The rescan runs on the worker thread. The new report, cleaning = false and lastFreed are
     * then set in one main-thread post, so the screen never sees cleaning end with the old report
     * still shown.
     */
    private fun finish(app: Context, freed: Long?, onDone: (Long?) -> Unit) {
        val fresh = runCatching { StorageScan.scan(app) }.getOrNull()
        main.post {
            if (fresh != null) report = fresh
            cleaning = false
            lastFreed = freed
            onDone(freed)
        }
    }

    private fun cleanItem(report: StorageReport, item: CleanItem) {
        when (item) {
            CleanItem.OLD_TOOLS ->
                for (tool in report.unusedTools) {
                    if (tool.reason != ToolReason.CUSTOM) deleteTool(tool)
                }
            CleanItem.LEFTOVERS ->
                for (leftover in report.leftovers) {
                    if (leftover.safe) deleteLeftover(leftover)
                }
            CleanItem.LEFTOVERS_UNSURE ->
                for (leftover in report.leftovers) {
                    if (!leftover.safe) deleteLeftover(leftover)
                }
            CleanItem.LOGS ->
                for (log in report.logs) FileOps.delete(log)
            CleanItem.UNUSED_CUSTOM ->
                for (tool in report.unusedTools) {
                    if (tool.reason == ToolReason.CUSTOM) deleteTool(tool)
                }
            CleanItem.UNUSED_COMPONENTS ->
                for (usage in report.unusedComponents) deleteComponent(appContext!!, usage)
            CleanItem.SHADERS ->
                for (dir in report.games.mapNotNull { it.shaderDir }) FileOps.delete(dir)
        }
    }

    /** Deletes the tool's manifests, then its directories. */
    private fun deleteTool(tool: ToolUsage) {
        for (manifest in tool.manifests) {
            // A manifest that cannot be deleted stops the removal before any directory is touched.
            // A manifest that is already missing is not an error.
            if (manifest.exists() && !manifest.delete()) error("cannot delete $manifest")
        }
        for (dir in tool.dirs) FileOps.delete(dir)
    }

    /** Deletes the leftover prefix and shader cache, whichever exist. */
    private fun deleteLeftover(leftover: Leftover) {
        leftover.prefix?.let { FileOps.delete(it) }
        leftover.shaders?.let { FileOps.delete(it) }
    }

    /** Human-readable size: GB down to about 1 GB, then whole MB. */
    fun format(bytes: Long): String {
        // Values are in binary units but labelled GB and MB. For example, 1.5 GiB gives "1.50 GB",
        // 12.34 GiB gives "12.3 GB", 512 MiB gives "512 MB", and anything under 1 MiB gives "0
        // MB".
        val gib = bytes / (1L shl 30).toDouble()
        return when {
            gib >= 100 -> "%.0f GB".format(Locale.US, gib)
            gib >= 10 -> "%.1f GB".format(Locale.US, gib)
            // At 0.995 GiB and above, two decimals round to at least "1.00 GB". Below that the
            // size is shown in MB, for example about 1000 MiB gives "1000 MB".
            gib >= 0.995 -> "%.2f GB".format(Locale.US, gib)
            // Locale.US keeps the decimal point a dot whatever the device locale.
            bytes >= 1 shl 20 -> "%.0f MB".format(Locale.US, bytes / (1 shl 20).toDouble())
            else -> "0 MB"
        }
    }
}
