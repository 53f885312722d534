package com.taldevik.launcher.session

import android.content.Context
import android.media.MediaMetadataRetriever
import android.util.Log
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * The boot movies the picker can offer: the built-ins, imported movies, and the native
 * and Point Shop movies found in Steam's own folders.
 */
object BootMovieLibrary {

    /** Id prefix of a custom movie file. */
    const val PREFIX = "file:"

    /** Id prefix of a movie under a Steam root, by its path there. */
    const val STEAM_PREFIX = "steam:"

    class Entry(val id: String, val title: String, val source: String,
                val file: File?, val removable: Boolean)

    private val lock = Any()

    private const val TAG = "BootMovieLibrary"
    private const val MIN_COVER_LUMA = 24
    private const val OVERRIDES = "/uioverrides/movies/"

    const val SOURCE_IMPORT = "import"
    const val SOURCE_TALDEVIK = "taldevik"

    const val SOURCE_STEAM = "steam"
    const val SOURCE_REPO = "repo"
    const val SOURCE_POINTSHOP = "pointshop"

    // File names that are never custom movies, and Steam's native startup movies with their titles.
    internal val STAGED = setOf("bigpicture_startup.webm", "steam_os_startup.webm", "taldevik-startup.webm")
    private val NATIVE = mapOf(
        "startup_machine" to "Machine startup",
        "steam_os_startup" to "SteamOS startup",
        "deck_startup" to "Deck startup",
        "oled_startup" to "Oled startup",
    )

    internal fun moviesDir(context: Context) = File(LinuxRuntime.rootDir(context),
        "root/.local/share/Steam/config/uioverrides/movies")

    /** The folders custom movies are read from. */
    internal fun customMovieDirs(context: Context): List<File> =
        listOf(moviesDir(context), File(SessionPrefs.steamRoot(context, "x86_64"),
            "config/uioverrides/movies")).distinctBy { it.path }

    internal fun libraryDir(context: Context) = File(context.filesDir, "boot-movie/library")
    internal fun steamRoot(context: Context) = File(LinuxRuntime.rootDir(context), "root/.local/share/Steam")
    internal fun steamConfig(context: Context) = File(SessionPrefs.activeSteamRoot(context), "config/config.vdf")

    private val skippedFolders = setOf("uioverrides", "steamapps", "librarycache", "httpcache",
        "logs", "compatdata", "shadercache")
    private val scanLock = Any()
    private val scans = HashMap<String, Scan>()

    internal fun forgetScan() { synchronized(scanLock) { scans.clear() } }

    private fun thumbsDir(context: Context) = File(context.filesDir, "boot-movie/thumbs")

    fun idOf(name: String) = PREFIX + name

    /** The Steam installs that exist: the normal share, then the x64 container's tree. */
    internal fun steamRoots(context: Context): List<File> = listOf(
        steamRoot(context),
        File(LinuxRuntime.rootDir(context), "root/.taldevik-x64/.local/share/Steam"),
    ).filter { it.isDirectory }

    // A webm path under one of Steam's roots, tried under config, steamui, then the root itself.
    private fun steamFile(context: Context, id: String): File? {
        val rel = id.removePrefix(STEAM_PREFIX)
        // Only an absolute-looking path with no "..", no backslash and a .webm ending is resolved,
        // so an id cannot reach outside the Steam roots.
        if (!rel.startsWith("/") || rel.contains("..") || rel.contains('\\') ||
            !rel.endsWith(".webm", true)) return null
        return steamRoots(context).firstNotNullOfOrNull { root ->
            listOf("config", "steamui", "").map { File(root, it + rel) }
                .firstOrNull { it.isFile && it.length() > 0L }
        }
    }

    fun file(context: Context, id: String): File? {
        if (id.startsWith(STEAM_PREFIX)) return steamFile(context, id)
        if (!id.startsWith(PREFIX)) return null
        val name = id.removePrefix(PREFIX)
        // A bare file name only; separators would escape the movie folders, and staged names are
        // Steam's own startup files.
        if (name.isEmpty() || name.contains('/') || name.contains('\\') || name in STAGED) return null
        return customMovieDirs(context).map { File(it, name) }.firstOrNull { it.isFile && it.length() > 0L }
    }

    /**
     * A selectable movie: plain webm with content, not a hidden file, never one of the
     * staged names.
     */
    private fun isMovie(file: File) = isWebm(file) && file.name !in STAGED

    private fun isWebm(file: File) = file.isFile && file.length() > 0 &&
        file.name.endsWith(".webm", true) && !file.name.startsWith(".")

    // Title, source and repo of each import, keyed by file name; empty when unreadable.
    private fun readMeta(context: Context): org.json.JSONObject = try {
        org.json.JSONObject(metaFile(context).readText())
    } catch (_: Throwable) {
        org.json.JSONObject()
    }

    private fun metaFile(context: Context) = File(context.filesDir, "boot-movie/movies.json")

    private fun editMeta(context: Context, change: (org.json.JSONObject) -> Boolean) = synchronized(lock) {
        val meta = readMeta(context)
        if (!change(meta)) return@synchronized
        val file = metaFile(context)
        file.parentFile?.mkdirs()
        // Written to a side file and renamed, so a failed write leaves the previous list intact;
        // if the rename fails the change is lost.
        val staged = File(file.parentFile, file.name + ".staged")
        try {
            staged.writeText(meta.toString())
            if (!staged.renameTo(file)) staged.delete()
        } catch (throwable: Throwable) {
            staged.delete()
            Log.w(TAG, "could not write the movie list", throwable)
        }
    }

    /** The repo id a movie was imported from, if any. */
    fun repoId(context: Context, name: String): String? =
        readMeta(context).optJSONObject(name)?.optString("repo")?.takeIf { it.isNotEmpty() }

    fun installedRepoIds(context: Context): Set<String> {
        val meta = readMeta(context)
        return meta.keys().asSequence().filter { file(context, idOf(it)) != null }
            .mapNotNull { meta.optJSONObject(it)?.optString("repo")?.takeIf(String::isNotEmpty) }
            .toSet()
    }

    fun nameForRepo(context: Context, repoId: String): String? {
        val meta = readMeta(context)
        return meta.keys().asSequence().firstOrNull {
            file(context, idOf(it)) != null && meta.optJSONObject(it)?.optString("repo") == repoId
        }
    }

    fun list(context: Context): List<Entry> {
        val entries = mutableListOf<Entry>()
        entries += Entry(BootMovie.TALDEVIK_30, "TaldeVik · 30 fps", SOURCE_TALDEVIK, null, false)
        entries += Entry(BootMovie.TALDEVIK_60, "TaldeVik · 60 fps", SOURCE_TALDEVIK, null, false)
        // The legacy custom import, when there is one.
        BootMovie.customName(context)?.let { name ->
            entries += Entry("custom", name, SOURCE_IMPORT, BootMovie.legacyCustomFile(context), true)
        }
        // Imports in the custom movie folders, one per file name, titled from the metadata.
        restore(context)
        val meta = readMeta(context)
        run {
            val imported = customMovieDirs(context).flatMap { dir ->
                dir.listFiles { f -> isMovie(f) }?.toList().orEmpty()
            }.distinctBy { it.name }.sortedBy { it.name.lowercase() }
            imported.forEach { file ->
                val entry = meta.optJSONObject(file.name)
                // An import without a source, or tagged steam, is shown as a plain import.
                val raw = entry?.optString("source")?.takeIf { it.isNotEmpty() } ?: SOURCE_STEAM
                entries += Entry(idOf(file.name), entry?.optString("title")?.takeIf { it.isNotEmpty() }
                    ?: file.nameWithoutExtension, if (raw == SOURCE_STEAM) SOURCE_IMPORT else raw,
                    file, true)
            }
        }
        // Steam's configured startup movie unless it is one of the overrides, then the
        // native and Point Shop movies of each Steam root.
        val native = linkedMapOf<String, File>()
        val configured = SessionFiles.startupMoviePath(steamConfig(context))
            ?.takeUnless { it.startsWith(OVERRIDES) }
        // The configured movie goes in first, so its id wins over the same file found by the scans
        // below, which use putIfAbsent.
        if (configured != null) steamFile(context, STEAM_PREFIX + configured)
            ?.let { native[STEAM_PREFIX + configured] = it }
        val pointShopTitles = HashMap<String, String>()
        steamRoots(context).forEach { root ->
            File(root, "steamui/movies")
                .listFiles { f -> isWebm(f) && f.nameWithoutExtension.lowercase() in NATIVE }
                ?.sortedBy { it.name.lowercase() }.orEmpty()
                .forEach { native.putIfAbsent(STEAM_PREFIX + "/movies/" + it.name, it) }
            // Point Shop movies are keyed by their path under the Steam root.
            val scan = pointShopMovies(root)
            pointShopTitles += scan.titles
            scan.files.forEach { file ->
                val rel = file.relativeTo(root).invariantSeparatorsPath
                native.putIfAbsent(STEAM_PREFIX + "/" + rel, file)
            }
        }
        val seen = mutableSetOf<String>()
        native.forEach { (id, file) ->
            val key = file.nameWithoutExtension.lowercase()
            val named = key in NATIVE
            // Skip staged names that are not native movies, and files already listed.
            if (file.name in STAGED && !named || !seen.add(file.canonicalPath)) return@forEach
            val title = if (named) NATIVE[key] ?: file.nameWithoutExtension
                else pointShopTitles[file.path]
                    ?: boughtId(file)?.let { "#$it" }
                    ?: file.nameWithoutExtension
            entries += Entry(id, title, if (named) SOURCE_STEAM else SOURCE_POINTSHOP, file, false)
        }
        return entries
    }

    /** One scan of a Steam root: when it ran, the movies found, and titles of bought ones by path. */
    private class Scan(val at: Long, val files: List<File>, val titles: Map<String, String>)

    // Movies under a root's config, userdata, appcache and steamui folders, cached per root for 15 seconds.
    private fun pointShopMovies(root: File): Scan = synchronized(scanLock) {
        val now = System.currentTimeMillis()
        /**
         * A cached scan is reused while it is under 15,000 ms old; forgetScan clears the cache so
         * the next list rescans every root.
         */
        scans[root.path]?.takeIf { now - it.at < 15_000L }?.let { return@synchronized it }
        val found = mutableListOf<File>()
        listOf("config", "userdata", "appcache", "steamui").forEach { sub ->
            val dir = File(root, sub)
            if (!dir.isDirectory) return@forEach
            found += dir.walkTopDown()
                .maxDepth(5)
                .onEnter { it.name !in skippedFolders && !(sub == "steamui" && it.parentFile == dir && it.name == "movies") }
                .take(20_000)
                .filter { isMovie(it) }
                .toList()
        }
        val ordered = found.sortedBy { it.path.lowercase() }
        // Titles of bought movies, keyed by path.
        val titles = HashMap<String, String>()
        ordered.forEach { file ->
            val id = boughtId(file) ?: return@forEach
            boughtTitle(root, id)?.let { titles[file.path] = it }
        }
        Scan(now, ordered, titles).also { scans[root.path] = it }
    }

    /**
     * Bought movies are named with a leading numeric id and an underscore; for "12345_intro" this
     * gives "12345".
     */
    private fun boughtId(file: File) = Regex("^(\\d+)_").find(file.nameWithoutExtension)?.groupValues?.get(1)

    /** The item_title a localconfig.vdf already knows, with no network. */
    private fun boughtTitle(root: File, id: String): String? {
        // The needle and pattern match the escaped quotes of JSON stored inside the vdf text, and
        // the title is searched only within 3000 characters after the item id.
        val needle = "communityitemid\\\":\\\"$id\\\""
        val title = Regex("item_title\\\\\":\\\\\"([^\\\\\"]*)")
        return File(root, "userdata").listFiles { f -> f.isDirectory }.orEmpty().firstNotNullOfOrNull { user ->
            val text = runCatching { File(user, "config/localconfig.vdf").readText() }.getOrNull() ?: return@firstNotNullOfOrNull null
            val at = text.indexOf(needle)
            if (at < 0) return@firstNotNullOfOrNull null
            title.find(text.substring(at, minOf(at + 3000, text.length)))?.groupValues?.get(1)
                ?.takeIf { it.isNotBlank() }
        }
    }

    /**
     * Copies each kept import into Steam's movies directory when the copy there is
     * missing or differs in size.
     */
    internal fun restore(context: Context) = synchronized(lock) {
        migrateLegacyMeta(context)
        val meta = readMeta(context)
        val library = libraryDir(context)
        // The keys are copied to a list first because mirror and the checks run while iterating.
        meta.keys().asSequence().toList().forEach { name ->
            val kept = File(library, name)
            if (name.contains('/') || !kept.isFile || kept.length() == 0L) return@forEach
            val live = File(moviesDir(context), name)
            // Equal size is taken as up to date; a same-sized but different live file is not
            // replaced.
            if (live.isFile && live.length() == kept.length()) return@forEach
            mirror(kept, live)
        }
    }

    private fun migrateLegacyMeta(context: Context) {
        val legacy = File(moviesDir(context), ".taldevik-movies.json")
        if (!legacy.isFile) return
        // An unreadable legacy file stays in place and is retried on the next restore.
        val old = runCatching { org.json.JSONObject(legacy.readText()) }.getOrNull() ?: return
        editMeta(context) { meta ->
            var changed = false
            for (name in old.keys().asSequence().toList()) {
                val value = old.optJSONObject(name) ?: continue
                // Existing entries win, and legacy entries whose movie is gone are dropped.
                if (meta.optJSONObject(name) != null || !File(moviesDir(context), name).isFile) continue
                meta.put(name, value)
                changed = true
            }
            changed
        }
        legacy.delete()
    }

    private fun mirror(kept: File, live: File): Boolean {
        // Staged in the target directory, so the rename stays on one filesystem.
        val staged = File(live.parentFile, live.name + "." + System.nanoTime() + ".staged")
        return try {
            live.parentFile?.mkdirs()
            kept.inputStream().use { input -> staged.outputStream().use { input.copyTo(it) } }
            // Readable by everyone before it takes the final name.
            staged.setReadable(true, false) && staged.renameTo(live)
        } catch (exception: Exception) {
            Log.w(TAG, "could not copy ${kept.name} into Steam's movies", exception)
            false
        } finally {
            // After a successful rename this finds nothing; after a failure it removes the partial
            // copy.
            staged.delete()
        }
    }

    fun title(context: Context, id: String) = list(context).firstOrNull { it.id == id }?.title ?: id

    /** The movie's file; the built-ins resolve to their asset file. */
    fun fileOf(context: Context, entry: Entry): File? = entry.file ?: BootMovie.assetFile(context, entry.id)

    /**
     * A free file name for a title: unusual characters dropped, at most 60 characters,
     * with a " (n)" suffix where the name is already taken.
     */
    fun freeName(context: Context, title: String): String {
        val safe = title
            .replace(Regex("[^\\p{L}\\p{N} ._()\\-]"), "")
            .replace(Regex("\\s+"), " ")
            .trim().trim('.').take(60).ifEmpty { "movie" }
        val dirs = customMovieDirs(context)
        val library = libraryDir(context)
        var candidate = "$safe.webm"
        var suffix = 2
        // Names are checked against every movie folder and the library, so a new import never
        // overwrites one, e.g. "Intro.webm", then "Intro (2).webm", then "Intro (3).webm".
        while (dirs.any { File(it, candidate).exists() } || File(library, candidate).exists() || candidate in STAGED)
            candidate = "$safe ($suffix).webm"
                .also { suffix++ }
        return candidate
    }

    /** Keep a staged file in the library, mirror it into Steam's movies and register it. */
    internal fun commit(context: Context, staged: File, title: String, source: String,
                        repoId: String? = null, cover: ByteArray? = null): String? = synchronized(lock) {
        val name = freeName(context, title)
        val kept = File(libraryDir(context), name)
        // The staged file must sit on the same filesystem as the library for this rename to work.
        if (!staged.renameTo(kept)) return@synchronized null
        if (!mirror(kept, File(moviesDir(context), name))) {
            // Without a live copy the import is undone, so nothing is registered.
            kept.delete()
            return@synchronized null
        }
        register(context, name, title, source, repoId, cover)
        name
    }

    /** Record an import so the list can name and tag it. */
    fun register(context: Context, name: String, title: String, source: String,
                 repoId: String? = null, cover: ByteArray? = null) {
        editMeta(context) { meta ->
            meta.put(name, org.json.JSONObject().put("title", title).put("source", source).apply {
                if (repoId != null) put("repo", repoId)
            })
            true
        }
        // Keep the cover that came with the import, if any.
        if (cover != null) runCatching { thumbsDir(context).mkdirs(); File(thumbsDir(context), coverName(name)).writeBytes(cover) }
    }

    /** Delete an imported movie; the built-ins cannot be removed. */
    fun remove(context: Context, id: String): Boolean {
        if (id == "custom") {
            BootMovie.removeCustom(context)
        } else if (id.startsWith(PREFIX)) {
            val name = id.removePrefix(PREFIX)
            if (name.isEmpty() || name.contains('/') || name.contains('\\') || name in STAGED) return false
            val targets = customMovieDirs(context).map { File(it, name) }
            val primary = targets.firstOrNull { it.exists() }
            val keptCopy = File(libraryDir(context), name)
            // Nothing to remove without metadata, an installed file or a kept copy.
            if (readMeta(context).optJSONObject(name) == null && primary == null && !keptCopy.isFile) return false
            synchronized(lock) {
                val live = File(moviesDir(context), name)
                val retainsLiveCopy = targets.any { it != primary && it.exists() }
                // The kept copy, metadata, thumbnails and the live copy's variants go only
                // when no other installed copy still relies on them.
                val removesAll = primary == null || primary.path == live.path ||
                    (!retainsLiveCopy && !keptCopy.isFile)
                // With no installed copy there is nothing to delete, so the cleanup below still
                // runs.
                var removed = primary == null || primary.delete()
                if (removed && removesAll) {
                    removed = !keptCopy.exists() || keptCopy.delete()
                    if (removed) {
                        editMeta(context) { it.remove(name) != null }
                        File(thumbsDir(context), coverName(name)).delete()
                        thumbsDir(context).listFiles { f -> f.name.startsWith("frame-${safe(name)}-") }
                            ?.forEach { it.delete() }
                    }
                }
                // Variants are keyed by the path of each removed file, so copies elsewhere keep
                // theirs.
                if (removed) listOfNotNull(primary, live.takeIf { removesAll }).map(::variantPrefix).let { prefixes ->
                    File(context.filesDir, "boot-movie/variants")
                        .listFiles { f -> prefixes.any(f.name::startsWith) }
                        ?.forEach { it.delete() }
                }
                if (!removed) return false
            }
        } else {
            return false
        }
        // Removing the selected movie falls back to the 30 fps built-in.
        if (SessionPrefs.bootMovie(context) == id) BootMovie.select(context, BootMovie.TALDEVIK_30)
        return true
    }

    /** Stable across identical duplicate basenames in different import folders. */
    internal fun variantPrefix(source: File) =
        "${safe(source.name)}.${Integer.toHexString(source.absolutePath.hashCode())}-"

    private fun safe(name: String) = name.replace(Regex("[^A-Za-z0-9._-]"), "_")

    private fun coverName(name: String) = "cover-${safe(name)}"

    /** The movie's length in whole seconds, rounded; 0 when it cannot be read. */
    fun durationSeconds(file: File?): Int {
        if (file == null || !file.isFile) return 0
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(file.path)
            val milliseconds = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            ((milliseconds + 500L) / 1000L).toInt()
        } catch (_: Exception) {
            0
        } finally {
            runCatching { retriever.release() }
        }
    }

    // The first sampled frame bright enough for a cover, else the brightest one sampled.
    private fun brightestFrame(retriever: MediaMetadataRetriever, duration: Long): android.graphics.Bitmap? {
        var brightest: android.graphics.Bitmap? = null
        var maximum = -1
        // Frames near the middle are tried first, since the very start and end are often dark.
        listOf(0.33, 0.5, 0.66, 0.2, 0.8, 0.1, 0.9).forEach { fraction ->
            val frame = runCatching {
                // The duration is in milliseconds and getFrameAtTime takes microseconds, hence the
                // factor of 1000.
                retriever.getFrameAtTime((duration * 1000L * fraction).toLong(),
                    MediaMetadataRetriever.OPTION_CLOSEST)
            }.getOrNull() ?: return@forEach
            val value = averageLuma(frame)
            // The first frame at or above MIN_COVER_LUMA is taken without sampling the rest.
            if (value >= MIN_COVER_LUMA) return frame
            if (value > maximum) {
                maximum = value
                brightest = frame
            }
        }
        // Without any sample, whatever frame the retriever picks.
        return brightest ?: runCatching { retriever.getFrameAtTime() }.getOrNull()
    }

    private fun averageLuma(bitmap: android.graphics.Bitmap): Int {
        // A 16 by 9 sample keeps the average cheap: 144 pixels whatever the frame size.
        val sample = android.graphics.Bitmap.createScaledBitmap(bitmap, 16, 9, true)
        var total = 0L
        repeat(sample.height) { y -> repeat(sample.width) { x ->
            val color = sample.getPixel(x, y)
            // Weights of 3, 6 and 1 over 10 approximate luma, so pure white gives 255 and pure
            // green 153.
            total += (((color shr 16) and 0xff) * 3 + ((color shr 8) and 0xff) * 6 +
                (color and 0xff)) / 10
        } }
        return (total / (sample.width * sample.height)).toInt()
    }

    /**
     * A cover picture for the movie: a stored cover, or a frame decoded from the movie
     * and cached as JPEG. Null when no frame can be had.
     */
    fun cover(context: Context, entry: Entry): File? {
        val source = fileOf(context, entry) ?: return null
        val live = entry.id.startsWith(PREFIX)
        // Imports are keyed by file name and other movies by id, so a stored cover follows an
        // import.
        val stable = coverName(if (live) source.name else entry.id)
        // Point Shop covers are stored under a v2- name.
        val formatPrefix = if (entry.source == SOURCE_POINTSHOP) "v2-" else ""
        File(thumbsDir(context), formatPrefix + stable).takeIf { it.isFile && it.length() > 0 }?.let {
            return it
        }
        // Size and modification time are in the name, so a changed movie file gets a fresh frame
        // instead of a stale cached one.
        val name = "frame-${safe(if (live) source.name else entry.id)}-v2-${source.length()}-${source.lastModified()}.jpg"
        File(thumbsDir(context), name).takeIf { it.isFile && it.length() > 0 }?.let { return it }
        val retriever = MediaMetadataRetriever()
        return try {
            retriever.setDataSource(source.path)
            val duration = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)
                ?.toLongOrNull() ?: 0L
            val frame = brightestFrame(retriever, duration) ?: return null
            val scaled = if (frame.width > 480)
                android.graphics.Bitmap.createScaledBitmap(frame, 480,
                    (frame.height * 480 / frame.width).coerceAtLeast(1), true) else frame
            thumbsDir(context).mkdirs()
            // Drop older frames cached for this movie.
            val shotName = if (live) source.name else entry.id
            // This runs before the new frame is written, so only the frame about to be stored
            // remains.
            thumbsDir(context).listFiles { f -> f.name.startsWith("frame-${safe(shotName)}-") }
                ?.forEach { it.delete() }
            val staged = File(thumbsDir(context), "$name.staged")
            staged.outputStream().use { scaled.compress(android.graphics.Bitmap.CompressFormat.JPEG, 82, it) }
            if (staged.renameTo(File(thumbsDir(context), name))) File(thumbsDir(context), name) else null
        } catch (e: Exception) {
            Log.w(TAG, "no cover for ${source.name}", e)
            null
        } finally {
            // Release failures are ignored.
            runCatching { retriever.release() }
        }
    }

}
