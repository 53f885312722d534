package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.util.UUID
import org.json.JSONObject

/** Keeps TaldeVik's art and the images in Steam's grid directory in step, in both directions.
 *
 *  `grid/<appid><suffix>.<ext>` is the shared place: TaldeVik writes its chosen image there, and an
 *  image found there that TaldeVik did not put there is taken over as the game's art.
 *
 *  `.taldevik-art.json` beside the grid lists the files TaldeVik wrote together with their sizes;
 *  sync leaves any file that still matches its entry alone, so our own placement is not mistaken for
 *  an edit made in Steam.
 *
 *  `.taldevik-grid` holds an id for the grid. Every record of what was last seen in a slot starts
 *  with that id, so a record only counts for the grid it was written against. */
object SteamGrid {
    /** Returned when the grid id can't be determined; no record is ever accepted under it. */
    private const val UNKNOWN_GRID = "?"

    /**
     * Held by write, writePosition and sync. reconcile calls write while already holding it, which
     * works because synchronized is reentrant for the same thread.
     */
    internal val lock = Any()

    /** Where TaldeVik keeps a game's art, the id its grid files are named after, and how to store the
     *  source of newly chosen art. */
    class Target(val artDir: File, val id: Long, val setSource: (AddedGameArt.Slot, String) -> Unit)

    fun target(game: Library.SteamGame, context: Context) =
        Target(SteamGameArt.dir(context, game.appId), game.appId.toLong()) { slot, key ->
            SteamGameArt.setSource(context, game.appId, slot, key)
        }

    // The app id is used as an unsigned 32-bit value.
    fun target(game: AddedGames.Game, context: Context) = Target(
        AddedGameArt.cacheDir(context, game),
        game.appId.toLong() and 0xffffffffL,
    ) { slot, key -> SessionPrefs.setAddedGameArtSource(context, game.folder.path, slot.key, key) }

    /** The grid directory of the active Steam account, or null if there is no account config. */
    internal fun dir(context: Context) =
        AddedGames.accountConfig(SessionPrefs.activeSteamRoot(context))?.let { File(it, "grid") }

    /** Any image currently on disk for this slot, Steam's or TaldeVik's alike. */
    private fun files(grid: File, appid: Long, slot: AddedGameArt.Slot): List<File> =
        EXTS.map { File(grid, "$appid${SUFFIX[slot]}.$it") }.filter { it.isFile }

    /**
     * A missing file gives "", matching the "" recorded when a slot is emptied. Otherwise the
     * signature looks like "2048:1700000000000", the length and then the modified time in
     * milliseconds.
     */
    private fun signature(file: File?) = file?.let { "${it.length()}:${it.lastModified()}" } ?: ""

    /** Records are kept apart for the x86_64 client. */
    private fun sigName(context: Context, key: String) =
        "grid${if (SessionPrefs.activeSteamClientArch(context) == "x86_64") "-x86_64" else ""}-$key"

    /**
     * Named like "grid-<key>", or "grid-x86_64-<key>" for the x86_64 client.
     */
    private fun sigFile(context: Context, target: Target, slot: AddedGameArt.Slot) =
        File(target.artDir, sigName(context, slot.key))

    /** The id stored in the grid's marker file, created if missing, or UNKNOWN_GRID if it can't be read
     *  or written. */
    private fun gridId(grid: File) = runCatching {
        val marker = File(grid, GRID_ID)
        marker.takeIf { it.isFile }?.readText()?.trim()?.takeIf { it.isNotEmpty() }
            ?: UUID.randomUUID().toString().also { fresh ->
                // Temp file + rename: a crash mid-write can't leave a marker that exists but names nothing.
                grid.mkdirs()
                val tmp = File(grid, "$GRID_ID.tmp").also { it.writeText(fresh) }
                // Any old marker is removed first so the rename has no existing file in its way.
                // The check turns a failed rename into UNKNOWN_GRID through runCatching.
                marker.takeIf { it.isFile }?.delete()
                check(tmp.renameTo(marker)) { "grid id" }
            }
    }.getOrDefault(UNKNOWN_GRID)

    /** The payload of a record whose first line is this grid's id; null if the record is missing,
     *  malformed, or belongs to another grid. */
    private fun readRecord(grid: File, file: File): String? {
        if (!file.isFile) return null
        val text = file.readText()
        val header = text.indexOf('\n')
        val id = gridId(grid)
        // A first line of length zero is rejected (header <= 0), and so is UNKNOWN_GRID, so a
        // record written while the id couldn't be read never matches. A record from another grid
        // gives null, as if nothing had been recorded.
        if (header <= 0 || id == UNKNOWN_GRID || text.substring(0, header) != id) return null
        return text.substring(header + 1)
    }

    /** Writes a record as the grid's current id followed by the payload. */
    private fun writeRecord(grid: File, target: Target, file: File, payload: String) {
        target.artDir.mkdirs()
        file.writeText("${gridId(grid)}\n$payload")
    }

    /** The signature of the slot's grid image as of the last sync, or null if none is recorded. */
    private fun recorded(context: Context, grid: File, target: Target, slot: AddedGameArt.Slot) =
        readRecord(grid, sigFile(context, target, slot))

    private fun record(context: Context, grid: File, target: Target, slot: AddedGameArt.Slot, sig: String) =
        writeRecord(grid, target, sigFile(context, target, slot), sig)

    /** Names of the files TaldeVik wrote and nothing else has touched since — by name AND size. If the
     *  manifest can't be read, nothing is returned, so every grid file is treated as Steam's. */
    private fun writtenByTaldeVik(grid: File) = runCatching {
        JSONObject(File(grid, MANIFEST).readText()).let { note ->
            note.keys().asSequence().filter { name ->
                val file = File(grid, name)
                // optLong falls back to -1 for a missing or non-numeric entry, and no file length
                // is ever -1, so such an entry never counts as ours.
                file.isFile && file.length() == note.optLong(name, -1L)
            }.toSet()
        }
    }.getOrDefault(emptySet())

    /** Puts [file] into the grid slot of [target], replacing the slot's other images, or empties the
     *  slot when [file] is null. */
    fun write(context: Context, target: Target, slot: AddedGameArt.Slot, file: File?): Boolean =
        synchronized(lock) { place(context, target, slot, file) }

    private fun place(context: Context, target: Target, slot: AddedGameArt.Slot, file: File?): Boolean {
        // A slot with no grid suffix is not shared with Steam and counts as done.
        val suffix = SUFFIX[slot] ?: return true
        val grid = dir(context) ?: return true // no Steam grid, nothing to share with

        if (file == null) {
            // map runs delete on every file before all() looks at the results, so one failed
            // delete does not leave the others in place. The empty record is written only when
            // every delete succeeded.
            if (files(grid, target.id, slot).map { it.delete() }.all { it }) {
                record(context, grid, target, slot, "")
                return true
            }
            return false
        }

        // A `.jpeg` image is stored as `.jpg`.
        val ext = file.extension.lowercase().let { if (it == "jpeg") "jpg" else it }
        // After the jpeg mapping, only png, jpg and webp are ever written. A grid file ending in
        // .jpeg is still found and cleared.
        if (ext !in EXTS) return false

        grid.mkdirs()
        val dest = File(grid, "${target.id}$suffix.$ext")
        val tmp = File(grid, "${dest.name}.tmp")
        val placed = runCatching {
            file.copyTo(tmp, overwrite = true)
            dest.takeIf { tmp.renameTo(it) }
        }.getOrNull()
        // The temp copy is removed so it can't linger beside the real image.
        if (placed == null) { tmp.delete(); return false }

        // Only the new image is left in the slot.
        if (files(grid, target.id, slot).filter { it != dest }.map { it.delete() }.any { !it }) return false
        // Recorded so the next sync can tell whether the file was changed since.
        record(context, grid, target, slot, signature(placed))
        return true
    }

    /**
     * For example, app id 440 uses 440.json.
     */
    private fun positionFile(grid: File, appid: Long) = File(grid, "$appid.json")

    private fun positionIn(file: File) =
        if (!file.isFile) null else runCatching { file.readText() }.getOrNull()?.let(LogoPosition::parse)

    /** The logo position TaldeVik holds for this game, or null if it has none. */
    fun position(target: Target) = positionIn(File(target.artDir, LOGO_POSITION))

    /** The signature of the grid's position file as of the last sync, or null if none is recorded. */
    private fun positionRecorded(context: Context, grid: File, target: Target) =
        readRecord(grid, File(target.artDir, sigName(context, POSITION_SIG)))

    private fun recordPosition(context: Context, grid: File, target: Target, sig: String) =
        writeRecord(grid, target, File(target.artDir, sigName(context, POSITION_SIG)), sig)

    /** Stores TaldeVik's own copy of the logo position in the art directory; null removes it. */
    private fun storePosition(target: Target, value: LogoPosition.Value?): Boolean {
        val file = File(target.artDir, LOGO_POSITION)
        if (value == null) return !file.exists() || file.delete()
        target.artDir.mkdirs()
        return runCatching { file.writeText(LogoPosition.toJson(value).toString()) }.isSuccess
    }

    fun writePosition(context: Context, target: Target, value: LogoPosition.Value?): Boolean =
        synchronized(lock) { placePosition(context, target, value) && storePosition(target, value) }

    /** Writes the position into the grid's JSON file for the target; null takes it out again. */
    private fun placePosition(context: Context, target: Target, value: LogoPosition.Value?): Boolean {
        val grid = dir(context) ?: return true
        val dest = positionFile(grid, target.id)
        val existing = if (dest.isFile) runCatching { JSONObject(dest.readText()) }.getOrNull() else null
        // An existing file that can't be parsed is never rewritten, as that would destroy what was there.
        if (dest.isFile && existing == null) return value == null

        val updated = if (value == null)
            existing?.let(LogoPosition::without)
        else
            LogoPosition.toJson(value, existing ?: JSONObject())
        if (updated == null) {
            if (dest.isFile && !dest.delete()) return false
            recordPosition(context, grid, target, "")
            return true
        }

        grid.mkdirs()
        val tmp = File(grid, "${dest.name}.tmp")
        val done = runCatching {
            tmp.writeText(updated.toString())
            tmp.renameTo(dest) // never leaves a truncated file behind on a crash mid-write
        }.getOrDefault(false)
        if (!done) { tmp.delete(); return false }
        recordPosition(context, grid, target, signature(dest))
        return true
    }

    /** True when the file has a logo position this build can't parse; such a file is left alone. */
    private fun hasUnknownPosition(file: File): Boolean {
        val obj = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return false
        return obj.has("logoPosition") && LogoPosition.parse(obj) == null
    }

    /** Same rule as the slots in reconcile(), for the logo position. */
    private fun reconcilePosition(context: Context, grid: File, target: Target) {
        val file = positionFile(grid, target.id)
        if (hasUnknownPosition(file)) return
        val stored = positionIn(file)
        // With no parsable position the signature is "", the same value a removal records, so a
        // file that stays absent reads as unchanged.
        val sig = if (stored != null) signature(file) else ""
        val recorded = positionRecorded(context, grid, target)
        val ours = position(target)
        when {
            // Nothing recorded and nothing in the grid: put ours there.
            recorded == null && ours != null && stored == null -> placePosition(context, target, ours)
            // Unchanged in the grid since the last sync: ours wins if it differs.
            sig == recorded -> if (ours != null && ours != stored) placePosition(context, target, ours)
            // Changed in the grid: take it over.
            stored != null -> if (ours == stored || storePosition(target, stored)) recordPosition(context, grid, target, sig)
            // Removed in the grid: drop ours as well.
            ours == null || storePosition(target, null) -> recordPosition(context, grid, target, "")
        }
    }

    fun sync(context: Context, targets: List<Target>): Boolean = synchronized(lock) { reconcile(context, targets) }

    /** Brings every slot of every target in step with the grid. Returns true if art changed in Steam
     *  was taken over. */
    private fun reconcile(context: Context, targets: List<Target>): Boolean {
        val grid = dir(context) ?: return false
        val ours = writtenByTaldeVik(grid)
        var displaced = false
        // Every slot of every target is handled even if one of them throws.
        for (target in targets) for (slot in SUFFIX.keys) {
            try {
                val art = AddedGameArt.chosen(target.artDir, slot)
                val all = files(grid, target.id, slot)
                val steamsOwn = all.filterNot { it.name in ours }
                // The newest image in the slot that TaldeVik didn't write.
                val steamArt = steamsOwn.maxByOrNull { it.lastModified() }
                // This is the signature the slot now has. When it equals the stored one, nothing
                // in Steam changed since the last sync.
                val recorded = signature(steamArt)
                val before = recorded(context, grid, target, slot)
                when {
                    // Nothing recorded and no Steam image: put TaldeVik's art in the grid.
                    before == null && art != null && steamArt == null -> write(context, target, slot, art)
                    // Unchanged since the last sync: TaldeVik's art wins if it differs or is missing.
                    recorded == before -> {
                        // Only the sizes are compared here. Art of a different size that Steam has
                        // left unchanged is rewritten from TaldeVik's copy.
                        if (art != null && steamArt != null && art.length() != steamArt.length())
                            write(context, target, slot, art)
                        else if (art != null && all.isEmpty())
                            write(context, target, slot, art)
                    }
                    // The Steam image is byte for byte the art TaldeVik already has: just record it.
                    steamArt != null && art != null && art.length() == steamArt.length()
                        && art.readBytes().contentEquals(steamArt.readBytes()) -> record(context, grid, target, slot, recorded)
                    // Changed in Steam: take the image over as the game's art.
                    steamArt != null -> {
                        // Steam's image is stored through the regular art store under the source
                        // "steam".
                        val new = AddedGameArt.Option("steam", steamArt.path, steamArt.path)
                        if (AddedGameArt.store(target.artDir, slot, new)) {
                            target.setSource(slot, "steam|steam-client")
                            record(context, grid, target, slot, recorded)
                            displaced = true
                        }
                    }
                    // Removed in Steam: drop TaldeVik's art as well if the slot is empty.
                    else -> {
                        // Our art is dropped only when no image at all is left in the slot. A file
                        // TaldeVik wrote itself keeps it alive.
                        if (art != null && all.isEmpty()) {
                            art.delete()
                            target.setSource(slot, "")
                            displaced = true
                        }
                        // Recorded even when nothing was deleted, so the same removal is not
                        // handled again.
                        record(context, grid, target, slot, "")
                    }
                }
            } catch (e: Exception) {
                // Only the exception class is logged. The remaining slots and targets are still
                // synced.
                Log.w(TAG, "${target.id} ${slot.key}: ${e.javaClass.simpleName}")
            }
        }
        // A separate loop: a failing slot must not stop the logo position sync.
        for (target in targets) try {
            reconcilePosition(context, grid, target)
        } catch (e: Exception) { Log.w(TAG, "${target.id} logo position: ${e.javaClass.simpleName}") }
        if (displaced) Log.i(TAG, "took over art changed in Steam")
        return displaced
    }

    private const val TAG = "SteamGrid"

    /** File name suffix of each art slot in the grid. */
    private val SUFFIX = mapOf(
        AddedGameArt.Slot.COVER to "p", AddedGameArt.Slot.WIDE to "",
        AddedGameArt.Slot.BACKGROUND to "_hero", AddedGameArt.Slot.LOGO to "_logo",
    )

    private const val GRID_ID = ".taldevik-grid"

    /** Beside the grid: the name and size of each image TaldeVik placed there. */
    private const val MANIFEST = ".taldevik-art.json"

    /** Image extensions looked for in the grid. */
    private val EXTS = listOf("png", "jpg", "jpeg", "webp")

    /**
     * Gives the position record the name "grid-json" or "grid-x86_64-json".
     */
    private const val POSITION_SIG = "json"

    /** TaldeVik's own copy of the logo position, kept in the art directory. */
    private const val LOGO_POSITION = "logo-position"
}
