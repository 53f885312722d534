package com.taldevik.launcher.stores.itch

import android.content.Context
import android.widget.Toast
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoresState
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * Finds itch.io games whose owned download has changed, so the library can show an update
 * banner.
 *
 * An installed game remembers the exact file it was installed from (sidecar extra `uploadId`).
 * An update is found by re-fetching the uploads list and seeing whether that file — or its
 * replacement — now carries a newer `updated_at`; applying it installs again over the existing
 * folder.
 *
 * The sweep checks installed games one at a time with a gap between them and is throttled by a
 * timestamp.
 */
object ItchUpdates {

    private const val KEY_FOUND = "updates_found"
    private const val KEY_AT = "updates_checked_at"
    private const val THROTTLE_MS = 6 * 60 * 60 * 1000L
    private const val GAP_MS = 1000L

    /** Available updates, keyed by sidecar key. */
    val available: SnapshotStateMap<String, ItchUpdate> = mutableStateMapOf()

    /** Sidecar key being checked right now, for a per-game loading state. */
    var checkingKey by mutableStateOf<String?>(null)
        private set

    // Bumped by clear(): a check that was already in flight captured the old value, so when it
    // finishes it drops its results instead of re-populating state just torn down.
    @Volatile private var generation = 0

    private val running = AtomicBoolean(false)
    private val restored = AtomicBoolean(false)

    /**
     * Pure: works out whether [version] (the owned file is [uploadId]) is out of date, given the
     * game's uploads list (the itch /uploads response). No auth, no network.
     *
     *  - The owned file is still listed: an update means ITS updated_at moved past [version].
     *  - The owned file is gone: the newest windows upload is offered as its replacement, with
     *    [ItchUpdate.replaced] set so the UI explains the swap. When no owned file was recorded,
     *    it is offered only if it is newer than [version].
     *
     * Returns null when nothing can be said (no uploads list, blank version, no windows builds)
     * or the game is current.
     */
    internal fun evaluate(uploads: JSONArray?, uploadId: String, version: String): ItchUpdate? {
        uploads ?: return null
        if (version.isBlank()) return null
        val owned = ItchUploads.byId(uploads, uploadId)
        if (owned != null) {
            val updatedAt = ItchUploads.updatedAt(owned)
            // This is a string comparison, not a time comparison. It only matches time order when
            // the upload's updated_at and the recorded version use the same fixed-width timestamp
            // format.
            return if (updatedAt > version) {
                ItchUpdate(
                    uploadId = uploadId,
                    updatedAt = updatedAt,
                    filename = ItchUploads.filename(owned),
                    replaced = false,
                )
            } else null
        }
        val newest = ItchUploads.newestWindows(uploads) ?: return null
        val updatedAt = ItchUploads.updatedAt(newest)
        // If an owned file was recorded but is no longer listed, the newest windows upload is
        // offered whatever its timestamp. With no recorded file, it must be strictly newer than
        // the version.
        if (uploadId.isNotBlank() || updatedAt > version) {
            return ItchUpdate(
                uploadId = newest.optString("id"),
                updatedAt = updatedAt,
                filename = ItchUploads.filename(newest),
                replaced = uploadId.isNotBlank(),
            )
        }
        return null
    }

    /** Updates map <-> JSON, persisted across restarts. */
    internal fun encode(found: Map<String, ItchUpdate>): String {
        val obj = JSONObject()
        for ((key, update) in found) {
            obj.put(key, JSONObject()
                .put("uploadId", update.uploadId)
                .put("updatedAt", update.updatedAt)
                .put("filename", update.filename)
                .put("replaced", update.replaced))
        }
        return obj.toString()
    }

    internal fun decode(raw: String?): Map<String, ItchUpdate> {
        // A null or malformed string makes the JSONObject constructor throw, and that becomes an
        // empty map.
        val obj = runCatching { JSONObject(raw.orEmpty()) }.getOrNull() ?: return emptyMap()
        return buildMap {
            for (key in obj.keys()) {
                val item = obj.optJSONObject(key) ?: continue
                val uploadId = item.optString("uploadId")
                // Entries without an uploadId are dropped, since an update must name a file to
                // install.
                if (uploadId.isBlank()) continue
                put(key, ItchUpdate(
                    uploadId = uploadId,
                    updatedAt = item.optString("updatedAt"),
                    filename = item.optString("filename"),
                    replaced = item.optBoolean("replaced"),
                ))
            }
        }
    }

    /** Restores the persisted updates into [available] once, so the banner survives a restart. */
    private fun restore(app: Context) {
        // This runs once per process. Even after clear() empties the state, prefs are not read
        // back in again.
        if (!restored.compareAndSet(false, true)) return
        val gen = generation
        val decoded = decode(ItchPrefs.get(app).getString(KEY_FOUND, null))
        StoresState.post {
            // A clear() that ran while this thread was reading prefs must not find its emptied
            // state repopulated on the next main-looper pass.
            if (gen != generation) return@post
            // putIfAbsent lets a result that a per-game or sweep check already posted win over the
            // older persisted copy.
            for ((key, update) in decoded) available.putIfAbsent(key, update)
        }
    }

    private fun save(app: Context) {
        // Called from post blocks, so the snapshot is consistent, and apply() queues the write
        // asynchronously.
        ItchPrefs.get(app).edit().putString(KEY_FOUND, encode(available.toMap())).apply()
    }

    /**
     * Silent sweep over on-device installed itch games. Throttled: at most one run per
     * [THROTTLE_MS]. A failed fetch keeps that game's previous result and marks the run
     * incomplete, so no throttle timestamp is written and the next sweep retries.
     */
    fun check(context: Context) {
        val app = context.applicationContext
        // A sweep requested while one is running is dropped, not queued.
        if (!running.compareAndSet(false, true)) return
        val gen = generation
        Thread({
            try {
                restore(app)
                val prefs = ItchPrefs.get(app)
                // A missing timestamp reads as 0, so the first sweep, and the first after clear(),
                // always runs. THROTTLE_MS is 6 × 60 × 60 × 1000 = 21,600,000 ms.
                if (System.currentTimeMillis() - prefs.getLong(KEY_AT, 0L) < THROTTLE_MS) return@Thread
                val key = ItchAuth.key(app)
                if (key.isBlank()) return@Thread
                // Only installed itch games have an owned upload to compare against.
                val installed = StoresState.installed.toList()
                    .filter { it.sidecar.store == Store.ITCH && it.sidecar.isInstalled() }
                val found = mutableMapOf<String, ItchUpdate>()
                val checked = mutableSetOf<String>()
                // identity snapshot per key: a reinstall (or uninstall) that lands during the
                // sweep makes the result for that key stale, not the key checked.
                val identity = HashMap<String, Pair<String?, String>>()
                var incomplete = false
                for ((i, game) in installed.withIndex()) {
                    // The gap goes between fetches only. Checking n games waits (n − 1) × GAP_MS
                    // in total, e.g. 4 games add 3 seconds.
                    if (i > 0) Thread.sleep(GAP_MS)
                    // The identity is captured before any skip or fetch. A missing uploadId is
                    // stored as "" so it compares equal to the later lookup at line 186.
                    identity[game.key] = game.sidecar.installVersion to (game.sidecar.extra["uploadId"] ?: "")
                    val gameId = game.sidecar.extra["gameId"].orEmpty()
                    if (gameId.isEmpty()) { incomplete = true; continue }
                    val uploads = ItchApi.uploads(key, gameId, game.sidecar.extra["downloadKeyId"].orEmpty())
                    if (uploads == null) { incomplete = true; continue }
                    checked += game.key
                    evaluate(uploads, game.sidecar.extra["uploadId"].orEmpty(), game.sidecar.installVersion)
                        ?.let { found[game.key] = it }
                }
                // Skip the write entirely if a clear() tore this sweep's world down: the fetched
                // updates are for a sidecar set that no longer exists, and a timestamp would
                // suppress the next fresh check.
                if (gen != generation) return@Thread
                StoresState.post {
                    if (gen != generation) return@post
                    // Only keys whose fetch succeeded are touched. A failed or skipped game keeps
                    // its previous entry rather than being cleared.
                    for (key in checked) {
                        val current = StoresState.installed.firstOrNull { it.key == key } ?: continue
                        // A result is applied only if version and uploadId still match the
                        // snapshot taken before the fetch. A reinstall during the sweep leaves
                        // that key as it was.
                        if ((current.sidecar.installVersion to (current.sidecar.extra["uploadId"] ?: "")) != identity[key]) continue
                        val update = found[key]
                        if (update != null) available[key] = update else available.remove(key)
                    }
                    save(app)
                }
                // The throttle timestamp is written only when every game was fetched, so a partial
                // run is retried on the next call.
                if (!incomplete && gen == generation) prefs.edit().putLong(KEY_AT, System.currentTimeMillis()).apply()
                StoresState.logLine("itch.io: checked ${installed.size} installed games, ${found.size} with updates")
            } finally {
                // Released in finally so that early returns (throttled, no key) and exceptions all
                // let a later sweep start.
                running.set(false)
            }
        }, "itch-updates").start()
    }

    /**
     * On-demand check for one installed game ("Check for update"). Bypasses the sweep throttle,
     * reports a toast, and clears a stale update when the game is found to be current. No-op
     * while another per-game check runs.
     */
    fun checkGame(context: Context, game: InstalledStoreGame) {
        val app = context.applicationContext
        // checkingKey is read and set here, on the caller's thread, before the worker starts, so a
        // second tap sees it at once.
        if (checkingKey != null) return
        checkingKey = game.key
        val gen = generation
        // Version and uploadId are captured here so the post block can tell whether the game was
        // reinstalled while the fetch ran.
        val installVersion = game.sidecar.installVersion
        val uploadId = game.sidecar.extra["uploadId"].orEmpty()
        Thread({
            try {
                val key = ItchAuth.key(app)
                val gameId = game.sidecar.extra["gameId"].orEmpty()
                // A missing key or gameId yields null uploads, which is treated the same as a
                // failed fetch: nothing changes and a failure toast is shown.
                val uploads = if (key.isBlank() || gameId.isEmpty()) null
                    else ItchApi.uploads(key, gameId, game.sidecar.extra["downloadKeyId"].orEmpty())
                val update = evaluate(uploads, uploadId, installVersion)
                StoresState.post {
                    if (gen != generation) return@post
                    // Only a conclusive check may change the flag (and its banner): a transport
                    // failure must not clear an update. The uploadId snapshot catches a reinstall
                    // mid-check making this result about the wrong file.
                    val current = StoresState.installed.firstOrNull { it.key == game.key }
                    if (uploads != null && current != null &&
                        current.sidecar.installVersion == installVersion &&
                        (current.sidecar.extra["uploadId"] ?: "") == uploadId
                    ) {
                        if (update != null) available[game.key] = update else available.remove(game.key)
                        save(app)   // a conclusive result is worth remembering
                    }
                    val msg = when {
                        uploads == null -> app.getString(R.string.stores_sync_failed)
                        update != null -> app.getString(R.string.stores_itch_updates_found, 1)
                        else -> app.getString(R.string.upd_current_status)
                    }
                    Toast.makeText(app, msg, Toast.LENGTH_SHORT).show()
                }
                StoresState.logLine("itch.io: checked ${game.sidecar.title}, ${if (update != null) "update available" else "up to date"}")
            } finally {
                // Always release checkingKey, even if the fetch threw: a leaked key would block
                // every later per-game check.
                StoresState.post { checkingKey = null }
            }
        }, "itch-update-check").start()
    }

    /**
     * Starts installing [update] into [game]'s existing folder. The payload uses the file the
     * update names; everything else comes from the sidecar.
     */
    fun start(context: Context, game: InstalledStoreGame, update: ItchUpdate) {
        val app = context.applicationContext
        // An uninstall in flight is deleting this exact folder: refuse here.
        if (StoresState.uninstalling.containsKey(game.key)) return
        // The library root is the game folder's grandparent. A folder without two parent levels
        // cannot be reinstalled in place.
        val library = game.folder.parentFile?.parentFile ?: return
        // uploadId rides in extras so the install records the file this update names.
        val extras = game.sidecar.extra + ("uploadId" to update.uploadId)
        val item = CatalogItem(
            store = Store.ITCH,
            id = game.sidecar.id,
            title = game.sidecar.title,
            imageUrl = game.sidecar.hero,
            tallImageUrl = game.sidecar.cover,
            // Without a download key the game installs as a free one.
            isFree = extras["downloadKeyId"].isNullOrBlank(),
            extra = extras,
        )
        StoresState.install(app, item, library)
    }

    /** Drops one key from [available] and re-persists (called when an update install succeeds). */
    fun applied(context: Context, key: String) {
        val app = context.applicationContext
        StoresState.post {
            // Removal and save run in one post so the persisted copy matches the map at that
            // point.
            available.remove(key)
            save(app)
        }
    }

    /** Drops all results and the throttle. */
    fun clear(context: Context) {
        // The generation is bumped before anything is cleared, so any in-flight check already
        // holds a stale value when the post below runs.
        generation++   // fences any sweep still in flight (see check())
        ItchPrefs.get(context.applicationContext).edit().remove(KEY_AT).remove(KEY_FOUND).apply()
        // The map is cleared inside a post so the change happens on the same thread as every other
        // write to available.
        StoresState.post { available.clear() }
    }
}
