package com.taldevik.launcher.stores

import android.content.Context
import android.util.Log
import androidx.compose.runtime.mutableIntStateOf
import com.taldevik.launcher.stores.epic.EpicAchievements
import com.taldevik.launcher.stores.gog.GogAchievements
import java.io.File
import java.time.Instant
import java.time.OffsetDateTime
import java.util.Locale
import org.json.JSONArray
import org.json.JSONObject

/**
 * Fetches achievement definitions + unlock state for a game, and caches them per game.
 *
 * The cache is read through the [revision] Compose-state counter: bump it (via [invalidate])
 * and every composable reading a cached achievement list recomposes on its own.
 */
abstract class StoreAchievements(val source: String, val label: String) {

    /** One achievement, store-agnostic. */
    class Achievement(
        val id: String,
        val name: String,
        val description: String,
        val hidden: Boolean,
        val unlocked: Boolean,
        val unlockedAt: Long,
        val icon: String?,
        val iconLocked: String?,
    )

    /** An installed game, handed in from the catalog + sidecars. */
    data class Game(val source: String, val id: String, val extra: Map<String, String> = emptyMap()) {
        companion object {
            fun of(item: CatalogItem) = Game(item.store.id, item.id, item.extra)
            fun of(sidecar: StoreGameSidecar) = Game(sidecar.store.id, sidecar.id, sidecar.extra)
        }
    }

    /** Why a fetch produced no list. */
    enum class Reason {
        SIGNED_OUT,
        UNREACHABLE,
        NO_SERVICE,
    }

    sealed class Result {
        class Found(val list: List<Achievement>) : Result()

        class Failed(val reason: Reason) : Result()
    }

    /** Store-specific request. Don't call on the main thread. */
    protected abstract fun request(context: Context, game: Game): Result

    /** Fetch fresh and cache. Don't call on the main thread. */
    fun fetch(context: Context, game: Game): Result {
        // Any throwable from a store request, including runtime errors, is logged and reported as
        // UNREACHABLE, so callers never see an exception from a fetch.
        val result = try {
            request(context, game)
        } catch (e: Throwable) {
            Log.w(TAG, "$source:${game.id}: ${e.javaClass.simpleName}")
            Result.Failed(Reason.UNREACHABLE)
        }
        // Only a found list is cached, so a failed fetch leaves the last good cache in place. A
        // write failure is swallowed and the result is still returned.
        if (result is Result.Found) runCatching {
            cacheFile(context, game).apply {
                parentFile?.mkdirs()
            }.writeText(toJson(result.list).toString())
        }
        return result
    }

    /** Last cached list, or null if never fetched or unreadable. Don't call on the main thread. */
    fun cached(context: Context, game: Game): List<Achievement>? = runCatching {
        val file = cacheFile(context, game)
        if (!file.exists()) return null
        fromJson(JSONArray(file.readText()))
    }.getOrNull()

    private fun cacheFile(context: Context, game: Game): File {
        // Every character outside letters, digits, '.', '_' and '-' becomes '_', so an id like
        // "a/b" cannot leave the source folder. Distinct ids may map to the same file, e.g. "a/b"
        // and "a:b".
        val safe = game.id.replace(Regex("[^A-Za-z0-9._-]"), "_")
        return File(context.filesDir, "achievements/$source/$safe.json")
    }

    /** The default locale as a BCP-47 language tag. */
    protected fun locale(): String = Locale.getDefault().toLanguageTag()

    /**
     * Epoch seconds for an ISO-8601 timestamp — zero when absent or unparseable.
     * A `+hhmm` offset is normalised to `+hh:mm`, then the value is parsed as an offset
     * date-time, falling back to an instant.
     */
    protected fun epochSeconds(iso: String?): Long {
        if (iso.isNullOrBlank()) return 0
        // Rewrites a trailing "+hhmm" or "-hhmm" offset to "+hh:mm" so OffsetDateTime can parse
        // it, e.g. "2023-05-01T10:00:00+0200" becomes "...+02:00". Only a four-digit run at the
        // very end is touched.
        val value = iso.replace(Regex("([+-]\\d{2})(\\d{2})$"), "$1:$2")
        // An offset date-time is tried first, then an Instant. Any failure in both gives 0, the
        // same as absent.
        return runCatching { OffsetDateTime.parse(value).toEpochSecond() }
            .recoverCatching { Instant.parse(value).epochSecond }
            .getOrDefault(0)
    }

    private fun toJson(list: List<Achievement>): JSONArray = JSONArray().also { arr ->
        for (a in list) {
            // Null icons are stored as "", and fromJson turns "" back into null, so an empty icon
            // string does not survive a round trip.
            arr.put(
                JSONObject().put("id", a.id).put("name", a.name)
                    .put("description", a.description).put("hidden", a.hidden)
                    .put("unlocked", a.unlocked).put("unlockedAt", a.unlockedAt)
                    .put("icon", a.icon ?: "").put("iconLocked", a.iconLocked ?: ""),
            )
        }
    }

    private fun fromJson(arr: JSONArray): List<Achievement> = (0 until arr.length()).map { i ->
        val o = arr.getJSONObject(i)
        Achievement(
            o.getString("id"), o.optString("name"), o.optString("description"),
            o.optBoolean("hidden"), o.optBoolean("unlocked"), o.optLong("unlockedAt"),
            o.optString("icon").takeIf(String::isNotEmpty),
            o.optString("iconLocked").takeIf(String::isNotEmpty),
        )
    }

    companion object {
        private const val TAG = "StoreAchievements"

        private val revisionState = mutableIntStateOf(0)

        /** Read this inside a composable to re-read the cache after [invalidate]. */
        var revision: Int
            get() = revisionState.intValue // A state read — drives recomposition
            private set(value) {
                revisionState.intValue = value
            }

        /**
         * Lazy, so the store objects are only touched on the first lookup. forSource returns the
         * first entry whose source matches, or null.
         */
        private val all: List<StoreAchievements> by lazy { listOf(GogAchievements, EpicAchievements) }

        /** Tell every composable reading the achievement cache to re-read it. */
        fun invalidate() {
            // Writing the state value makes every composable that read revision recompose.
            revision++
        }

        fun forSource(source: String?): StoreAchievements? = all.firstOrNull { it.source == source }
    }
}
