/*
 * Offers images for a game's art slots, from Steam's CDN address scheme and from SteamGridDB, and
 * stores a chosen one as a numbered file in the game's art folder. storeNew writes the next number
 * beside the older images, chosen reads the highest, and dropOlder removes the rest. Callers can
 * therefore store an image, hand it elsewhere, and only drop the old one after that succeeds.
 * choices gathers the options, sgdbChoices caches the SteamGridDB game id in a file, and
 * chosenSource splits the "group|full" string kept in session prefs.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.session.SessionPrefs
import java.io.File

/**
 * Art of added games, and the option flow Steam games share: where the options for a slot come
 * from (Steam's CDN, SteamGridDB) and how a chosen one is kept on disk.
 *
 * A slot's chosen image is stored in the game's art folder as `<slot key>.<n>.<ext>`; the highest
 * n is the current one, so a new image can be stored beside the old one before the old one goes.
 */
object AddedGameArt {
    private const val TAG = "AddedGameArt"

    /** Where Steam's store art lives, by app id. */
    private const val STEAM_CDN = "https://shared.akamai.steamstatic.com/store_item_assets/steam/apps/"

    /**
     * File endings accepted for slot images. A "jpeg" name ending is turned into "jpg" by
     * extension.
     */
    private val IMAGE_EXTS = setOf("png", "jpg", "webp", "ico")

    /**
     * The art slots. [assetType] is the running Steam client's asset type for the slot (capsule,
     * hero, logo, header); a slot without one is not shared with Steam.
     */
    enum class Slot(val key: String, val assetType: Int?) {
        // The numbers are the Steam client's asset types. ICON has none, so it stays local.
        COVER("cover", 0),
        WIDE("wide", 3),
        BACKGROUND("background", 1),
        ICON("icon", null),
        LOGO("logo", 2),
    }

    /** One image offered for a slot: its source [group] ("steam", "sgdb", ...), a [thumb] to show and the [full] image. */
    class Option(val group: String, val thumb: String, val full: String)

    /** How the SteamGridDB part of a choice list went. */
    enum class Status { OK, NO_KEY, NOT_FOUND, UNREACHABLE }

    class Choices(val options: List<Option>, val status: Status)

    /** What a slot shows now: the [file], where it came from and whether the user chose it. */
    class SlotState(val slot: Slot, val file: File?, val source: String, val overridden: Boolean)

    /** The art folder of an added game, by its shortcut id. */
    fun cacheDir(context: Context, game: AddedGames.Game): File =
        File(context.filesDir, "added-art/${game.appId and 0xffffffffL}")

    /**
     * Pairs each "<key>.<n>.<ext>" file with its n. For example, "cover.3.png" gives (3, file).
     * "cover.3.part" and "cover.x.png" are skipped, as are numbers too large for a Long.
     */
    private fun slotFiles(dir: File, slot: Slot): List<Pair<Long, File>> {
        val pattern = Regex("${Regex.escape(slot.key)}\\.(\\d+)\\.([a-z]+)")
        return dir.listFiles().orEmpty().mapNotNull { file ->
            val match = pattern.matchEntire(file.name) ?: return@mapNotNull null
            if (!file.isFile || match.groupValues[2] !in IMAGE_EXTS) return@mapNotNull null
            match.groupValues[1].toLongOrNull()?.let { it to file }
        }
    }

    /** The current image of [slot] in [dir], or null when none is stored. */
    fun chosen(dir: File, slot: Slot): File? = slotFiles(dir, slot).maxByOrNull { it.first }?.second

    /** Stores [option]'s image as the new current one of [slot], keeping the older ones; null when it could not be fetched. */
    fun storeNew(dir: File, slot: Slot, option: Option): File? {
        // null when the art folder neither exists nor can be made.
        if (!dir.isDirectory && !dir.mkdirs()) return null
        // One past the highest number stored. Existing cover.1 and cover.4 give 5, and no files
        // give 1.
        val next = (slotFiles(dir, slot).maxOfOrNull { it.first } ?: 0L) + 1
        // Fetched under a ".part" name that slotFiles ignores, so a partial file never becomes the
        // current image.
        val tmp = File(dir, "${slot.key}.$next.part")
        val fetched = runCatching {
            // Web addresses go through Downloader. Anything else is taken as a local file path and
            // copied.
            if (option.full.startsWith("https://") || option.full.startsWith("http://")) {
                Downloader.downloadFile(option.full, tmp, false, "") {}
            } else {
                File(option.full).copyTo(tmp, overwrite = true).isFile
            }
        }.onFailure { Log.w(TAG, "${slot.key}: ${it.javaClass.simpleName}") }.getOrDefault(false)
        // The type comes from the option's name or, failing that, from the fetched bytes. No known
        // type means the fetch is thrown away.
        val ext = if (fetched) extension(option.full, tmp) else null
        if (ext == null) { tmp.delete(); return null }
        val target = File(dir, "${slot.key}.$next.$ext")
        // A failed rename also leaves no file behind and returns null.
        if (!tmp.renameTo(target)) { tmp.delete(); return null }
        return target
    }

    /** Stores [option] as the only image of [slot]. */
    fun store(dir: File, slot: Slot, option: Option): Boolean {
        val file = storeNew(dir, slot, option) ?: return false
        dropOlder(dir, slot, file)
        return true
    }

    /** Deletes every image of [slot] in [dir] but [keep]. */
    fun dropOlder(dir: File, slot: Slot, keep: File) {
        // Files are compared by path, so only [keep] itself survives.
        for ((_, file) in slotFiles(dir, slot)) if (file != keep) file.delete()
    }

    /** The image type from the name, else from the content; null when it is no image. */
    private fun extension(name: String, file: File): String? {
        // Strips any query and folder, then takes the ending. For example, ".../logo.PNG?t=1"
        // gives "png" and "a.jpeg" gives "jpg". Unknown endings fall through to content sniffing.
        name.substringBefore('?').substringAfterLast('/').substringAfterLast('.', "").lowercase()
            .let { if (it == "jpeg") "jpg" else it }
            .takeIf { it in IMAGE_EXTS }?.let { return it }
        val head = ByteArray(12)
        val n = runCatching { file.inputStream().use { it.read(head) } }.getOrDefault(0)
        // Fewer than 4 bytes read, or a read failure, means no image.
        if (n < 4) return null
        return when {
            // Well-known signatures: PNG, JPEG (FF D8), RIFF…WEBP, and an icon directory header
            // (reserved 0, type 1).
            head[0] == 0x89.toByte() && head[1] == 'P'.code.toByte() && head[2] == 'N'.code.toByte() -> "png"
            head[0] == 0xFF.toByte() && head[1] == 0xD8.toByte() -> "jpg"
            n >= 12 && String(head, 0, 4) == "RIFF" && String(head, 8, 4) == "WEBP" -> "webp"
            head[0] == 0.toByte() && head[1] == 0.toByte() && head[2] == 1.toByte() && head[3] == 0.toByte() -> "ico"
            else -> null
        }
    }

    /** Fetches Steam's cover and header of [steamAppId] into [dir] as "p.jpg" and "header.jpg"; true when the cover arrived. */
    fun download(steamAppId: String, dir: File): Boolean {
        // Only all-digit ids are used to build CDN addresses.
        if (steamAppId.isEmpty() || !steamAppId.all(Char::isDigit)) return false
        dir.mkdirs()
        val base = "$STEAM_CDN$steamAppId/"
        // The 2x cover is tried first and the normal one only if it fails. Both land in p.jpg, and
        // any stops at the first success.
        val cover = listOf("library_600x900_2x.jpg", "library_600x900.jpg")
            .any { Downloader.downloadFile(base + it, File(dir, "p.jpg"), false, "") {} }
        val header = File(dir, "header.jpg")
        // The header is fetched only when missing, and its result does not change the return
        // value.
        if (!header.isFile) Downloader.downloadFile(base + "header.jpg", header, false, "") {}
        return cover
    }

    /** Steam's own image of app [appId] for [slot], or null when Steam has none for it. */
    fun steamOption(appId: String, slot: Slot): Option? {
        // Non-numeric ids and id 0 give no Steam option.
        if (appId.isEmpty() || !appId.all(Char::isDigit) || appId.toLongOrNull() == 0L) return null
        val base = "$STEAM_CDN$appId/"
        return when (slot) {
            // For the cover, the thumbnail is the normal size and the full image the 2x one.
            Slot.COVER -> Option("steam", base + "library_600x900.jpg", base + "library_600x900_2x.jpg")
            Slot.WIDE -> Option("steam", base + "header.jpg", base + "header.jpg")
            Slot.BACKGROUND -> Option("steam", base + "library_hero.jpg", base + "library_hero.jpg")
            Slot.LOGO -> Option("steam", base + "logo.png", base + "logo.png")
            Slot.ICON -> null
        }
    }

    /**
     * SteamGridDB's images for [slot] of the game with Steam app [appId] (0 or less when none) or
     * [name]. The game's SteamGridDB id is remembered in [idFile].
     */
    fun sgdbChoices(context: Context, idFile: File, appId: Int, name: String, slot: Slot): Pair<List<Option>, Status> {
        val key = SteamGridDb.key(context)
        // Without a key, nothing is requested and the status is NO_KEY.
        if (key.isEmpty()) return emptyList<Option>() to Status.NO_KEY
        return try {
            // A cached id from idFile is used first. Otherwise the game is looked up by app id
            // (when positive) or name, and a found id is written back on a best-effort basis.
            val id = runCatching { idFile.readText().trim().toInt() }.getOrNull()?.let(SteamGridDb::Id)
                ?: SteamGridDb.gameId(key, appId.takeIf { it > 0 }, name)?.also { found ->
                    runCatching { idFile.parentFile?.mkdirs(); idFile.writeText(found.value.toString()) }
                }
                ?: return emptyList<Option>() to Status.NOT_FOUND
            val options = SteamGridDb.images(key, id, slot).map { Option("sgdb", it.thumb, it.url) }
            // A game with no images for the slot is reported as NOT_FOUND, like an unknown game.
            options to (if (options.isEmpty()) Status.NOT_FOUND else Status.OK)
        } catch (e: Exception) {
            Log.w(TAG, "SteamGridDB: ${e.javaClass.simpleName}")
            emptyList<Option>() to Status.UNREACHABLE
        }
    }

    /** Steam's and SteamGridDB's options for [slot] of an added game. */
    fun choices(context: Context, game: AddedGames.Game, slot: Slot): Choices {
        val options = mutableListOf<Option>()
        // The Steam option, when there is one, comes before the SteamGridDB ones.
        game.steamAppId?.let { steamOption(it.toString(), slot) }?.let(options::add)
        // A game without a Steam app id passes 0, which sgdbChoices treats as none.
        val (sgdb, status) = sgdbChoices(context, File(cacheDir(context, game), "sgdb-id"), game.steamAppId ?: 0, game.name, slot)
        options.addAll(sgdb)
        return Choices(options, status)
    }

    /** The stored (group, full) pair of the chosen image of [slot], both empty when none was chosen. */
    fun chosenSource(context: Context, game: AddedGames.Game, slot: Slot): Pair<String, String> {
        val raw = SessionPrefs.addedGameArtSource(context, game.folder.path, slot.key).trim()
        // Split at the first '|'. An empty value gives ("", ""), and a value without '|' gives
        // (raw, "").
        return raw.substringBefore('|') to raw.substringAfter('|', "")
    }
}
