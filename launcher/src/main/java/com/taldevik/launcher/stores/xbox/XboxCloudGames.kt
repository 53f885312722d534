package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.content.Intent
import android.widget.Toast
import androidx.compose.runtime.mutableStateListOf
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoresState
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.atomic.AtomicBoolean
import org.json.JSONArray
import org.json.JSONObject

/**
 * The user's manual cloud-gaming shelf of Xbox titles, streamed through
 * [XboxCloudPlayerActivity].
 *
 * Only the selected titles' ids + display metadata persist here (shared preferences
 * `xbox_cloud_games`). Artwork is cached beside them (`files/xbox-cloud-art/{id}/`,
 * poster + hero), fetched only over https from Microsoft's store image hosts.
 *
 * [rows] yields synthetic `SteamGame`s for the Library merge, with ids in the
 * 0x80000000+ band and `"xbox-cloud"` as the cloud launch key; titles that are also
 * installed are left out at merge time, while the persisted list keeps them.
 */
object XboxCloudGames {
    private const val PREFS = "xbox_cloud_games"

    /** One persisted shelf entry: title id + display metadata. */
    class Entry(
        val id: String,
        val title: String,
        /** Tall portrait poster url (the tile artwork), or null. */
        val poster: String?,
        /** Wide hero url, or null. */
        val hero: String?,
    )

    val entries = mutableStateListOf<Entry>()

    @Volatile private var loaded = false

    /** Hydrate the persisted shelf once, so the Library can render without a store sync. */
    fun load(context: Context) {
        if (loaded) return
        // The flag is set before decoding, so a second call returns at once even while the first
        // post is still pending.
        loaded = true
        val list = decode(context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("games", null))
        // The list is replaced on the StoresState.post path rather than directly on the caller's
        // thread.
        StoresState.post { entries.clear(); entries.addAll(list) }
    }

    fun isAdded(id: String): Boolean = entries.any { it.id == id }

    /** Add [item] to the shelf and fetch its artwork in the background (network, best-effort). */
    fun add(context: Context, item: CatalogItem) {
        val app = context.applicationContext
        // A duplicate add is a no-op, so the shelf and the saved JSON never hold one id twice.
        if (isAdded(item.id)) return
        entries.add(Entry(item.id, item.title, item.tallImageUrl, item.imageUrl))
        save(app)
        Thread({
            fetch(item.tallImageUrl, File(artDir(app, item.id), "poster"))
            fetch(item.imageUrl, File(artDir(app, item.id), "hero"))
            // The Library is notified once both fetches have ended, whether or not either
            // succeeded, so tiles pick up whatever art landed.
            StoresState.post { StoresState.notifyLibraryChanged(app) }
        }, "xbox-cloud-art").start()
    }

    fun remove(context: Context, id: String) {
        val app = context.applicationContext
        entries.removeAll { it.id == id }
        save(app)
        // The art is deleted after saving; a failure here leaves stray files but the entry stays
        // removed.
        artDir(app, id).deleteRecursively()
    }

    private fun save(app: Context) {
        app.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("games", encode(entries.toList())).apply()
    }

    /** Compact JSON array; missing art urls are stored as empty strings. */
    internal fun encode(list: List<Entry>): String {
        val arr = JSONArray()
        list.forEach {
            arr.put(
                JSONObject().put("id", it.id).put("title", it.title)
                    .put("poster", it.poster ?: "").put("hero", it.hero ?: ""),
            )
        }
        return arr.toString()
    }

    /** Tolerant decode: malformed/absent → empty, bad entries skipped, duplicate ids dropped. */
    internal fun decode(text: String?): List<Entry> = runCatching {
        // Absent preferences decode to an empty shelf instead of throwing.
        if (text == null) return@runCatching emptyList()
        val arr = JSONArray(text)
        (0 until arr.length().coerceAtMost(2000)).mapNotNull { arr.optJSONObject(it) }
            .mapNotNull {
                val id = it.optString("id")
                val title = it.optString("title")
                // Entries with an id not shaped like a title id, or a blank title, are dropped;
                // titles are cut to 200 characters.
                if (!id.matches(idPattern) || title.isBlank()) return@mapNotNull null
                Entry(
                    id, title.take(200),
                    it.optString("poster").ifEmpty { null },
                    it.optString("hero").ifEmpty { null },
                )
            }.distinctBy { it.id }
    }.getOrDefault(emptyList())

    /**
     * Synthetic games for the Library merge, minus titles that are also Xbox-installed.
     * Ids come from [rowId].
     */
    fun rows(context: Context, installedIds: Set<String>): List<Library.SteamGame> =
        entries.filter { it.id !in installedIds }.map { e ->
            val dir = artDir(context, e.id)
            Library.SteamGame(
                appId = rowId(e.id), name = e.title,
                library = "xbox-cloud", storeId = e.id,
                art = File(dir, "poster").takeIf { it.isFile },
                hero = File(dir, "hero").takeIf { it.isFile },
                source = Store.XBOX.id,
            )
        }

    /** Deterministic id hashed from `xbox-cloud:titleId`, with the top bit set. */
    internal fun rowId(id: String): Int = ("xbox-cloud:$id").hashCode() or (1 shl 31)

    private fun artDir(context: Context, id: String): File = File(context.filesDir, "xbox-cloud-art/$id")

    // Guarded to Microsoft's image hosts, size-bounded, written via a temp file; failures are swallowed.
    private fun fetch(url: String?, target: File) {
        url ?: return
        runCatching {
            val u = URL(url)
            // Only https on the two image hosts is fetched; any other url throws here and nothing
            // is written.
            require(u.protocol == "https" && u.host in setOf("store-images.s-microsoft.com", "store-images.microsoft.com"))
            val conn = (u.openConnection() as HttpURLConnection).apply {
                connectTimeout = 15_000; readTimeout = 30_000
            }
            try {
                // Any status but 200, including redirects, fails the fetch.
                check(conn.responseCode == 200)
                val bytes = conn.inputStream.use { it.readBytes() }
                // An empty body or one over 12,000,000 bytes is rejected, so a zero-length file
                // never passes the isFile check in rows.
                require(bytes.size in 1..12_000_000)
                target.parentFile?.mkdirs()
                File("${target.path}.tmp").let {
                    it.writeBytes(bytes)
                    // The temp file and rename keep a half-written download from ever being seen
                    // as the poster or hero; a failed rename throws and is swallowed by
                    // runCatching.
                    check(it.renameTo(target))
                }
            } finally {
                conn.disconnect()
            }
        }
    }

    /**
     * Warm [XboxCloudSession]'s tokens on a background thread so the first stream after
     * sign-in finds them ready. Best-effort: failures are only logged, and only one
     * prefetch runs at a time.
     */
    fun prefetch(context: Context) {
        val app = context.applicationContext
        // compareAndSet lets only one caller start the thread; later calls return until the
        // finally block resets the flag.
        if (!prefetching.compareAndSet(false, true)) return
        Thread({
            try {
                val login = StoreAccounts.signedInAs(app, Store.XBOX) ?: return@Thread
                runCatching { XboxCloudSession.get(app, login) }
                    .onFailure { StoresState.logLine("Xbox: cloud tokens not fetched ahead: ${it.message?.take(160)}") }
            } finally {
                // Reset in finally, so the flag clears even when no Xbox login exists and the
                // thread returns early.
                prefetching.set(false)
            }
        }, "xcloud-prefetch").start()
    }

    private val prefetching = AtomicBoolean(false)

    // Shape of a Microsoft title id.
    private val idPattern = Regex("[A-Z0-9]{12}")

    /**
     * Stream [id] (a Microsoft title id) via the player activity; refused while the
     * Steam session runs.
     */
    fun stream(context: Context, id: String, title: String) {
        // Streaming is refused while the Steam session runs, with a toast instead of a launch.
        if (SessionState.running) {
            Toast.makeText(context, "Close the Steam session to stream Xbox games.", Toast.LENGTH_LONG).show()
            return
        }
        // NEW_TASK lets this start from a non-Activity context such as the application context.
        context.startActivity(
            XboxCloudPlayerActivity.playerIntent(context, id, title)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
        )
    }

    /**
     * Whether [id] can be streamed from Xbox Cloud: taken from the loaded Xbox library
     * when it has the title, otherwise from the signed-in account's cached library
     * snapshot. False when neither knows the title or on any failure.
     */
    fun streams(context: Context, id: String): Boolean = runCatching {
        (StoresState.library[Store.XBOX])?.firstOrNull { it.id == id }?.let { return it.xboxCloud }
        val app = context.applicationContext
        val login = StoreAccounts.signedInAs(app, Store.XBOX) ?: return false
        // Falls back to the cached snapshot for the current market; no login or no cache gives
        // false.
        XboxLibraryCache.read(app, login, Xodus.market())?.games?.firstOrNull { it.id == id }?.xboxCloud ?: false
    }.getOrDefault(false)
}
