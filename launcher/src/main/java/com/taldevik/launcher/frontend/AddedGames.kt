/*
 * Finds added games and builds a Game for each one. scan gathers folders from the roots and from
 * AddedExes, and single picks the executable, maps it into guest paths and derives Steam's
 * shortcut ids. guestPath and hostPath translate between device and guest paths through one mount
 * list, in which the longest matching prefix wins. accountConfig, mostRecentAccount and
 * shortcutAppIds read Steam's loginusers.vdf and binary shortcuts.vdf, so inSteam can tell whether
 * a shortcut already exists. candidates ranks a folder's executables.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.os.Environment
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.util.zip.CRC32

/**
 * Windows games added to the library from folders on the device, each run through Steam as a
 * non-Steam shortcut. A game is a folder holding an executable; the folders come from the added
 * roots (every sub-folder of one is a game) and from [AddedExes] (folders registered one by one).
 */
object AddedGames {

    /** A folder of games: [host] on the device, seen in the guest at [guest]. */
    class Root(val host: File, val guest: String)

    /**
     * One added game: its [folder] and [exe] on the device, the same seen from the guest
     * ([guestExe], [guestDir]), and the ids Steam knows its shortcut by. [source] and [storeId]
     * name the store an install came from; [steamAppId] a Steam app the game stands for.
     */
    class Game(
        val folder: File,
        val name: String,
        val exe: File,
        val guestExe: String,
        val guestDir: String,
        val appId: Long,
        val gameId: Long,
        val candidates: List<File>,
        val source: String? = null,
        val storeId: String? = null,
        val launchOptions: String = "",
        val steamAppId: Int? = null,
    )

    /** Where the guest sees the external storage. */
    private const val GUEST_EXTERNAL = "/sdcard"

    /** Executables that install, repair or report rather than run the game. */
    private val NOT_GAMES = Regex(
        "(?i)^(unins.*|setup.*|install.*|.*redist.*|dxsetup|dotnet.*|directx.*|ue4prereq.*|" +
            "crashpad.*|crashreport.*|.*crash_?handler.*|easyanticheat_setup|physx.*|oalinst)\\.exe$",
    )

    /** How deep under a game folder executables are looked for. */
    private const val EXE_DEPTH = 4

    /** The folders games are added from, as set up in the game folder binds. */
    fun roots(context: Context): List<Root> =
        SessionPrefs.gameFolderBinds(context).map { (host, guest) -> Root(File(host), guest) }

    /**
     * Host folder to guest folder, for every place the guest sees: the Linux root itself, the
     * external storage, the games drive and the added roots. The longest host path wins.
     */
    private fun mounts(context: Context): List<Pair<String, String>> = buildList {
        // The Linux root maps to "", so a path inside it becomes its remainder, for example
        // ".../usr/bin" gives "/usr/bin".
        add(LinuxRuntime.rootDir(context).absolutePath to "")
        // Reading the external storage folder can throw, and is then left out.
        runCatching { Environment.getExternalStorageDirectory() }.getOrNull()
            ?.let { add(it.absolutePath to GUEST_EXTERNAL) }
        // The games drive is seen at the first of the card guest paths.
        GameStorage.effective(context)?.let { add(it.absolutePath to SecondaryLibrary.CARD_GUESTS.first()) }
        roots(context).forEach { add(it.host.absolutePath to it.guest.trimEnd('/')) }
    }.map { (host, guest) -> host.trimEnd('/') to guest }

    /** Where the guest sees [file], or null when it lies in no folder the guest is given. */
    fun guestPath(context: Context, file: File): String? {
        // Normalizing first keeps ".." segments from slipping past the prefix match.
        val path = file.toPath().toAbsolutePath().normalize().toString()
        // The longest host prefix wins. For example, with an added root /storage/emulated/0/Games
        // seen at /mnt/games, the file /storage/emulated/0/Games/Foo/a.exe maps to
        // /mnt/games/Foo/a.exe rather than /sdcard/Games/Foo/a.exe.
        val (host, guest) = mounts(context)
            .filter { (host, _) -> path == host || path.startsWith("$host/") }
            .maxByOrNull { it.first.length } ?: return null
        // The Linux root itself maps to an empty string, which becomes "/".
        return (guest + path.removePrefix(host)).ifEmpty { "/" }
    }

    /** The device file behind the guest path [guestPath], or null when the guest path is not absolute or goes up. */
    fun hostPath(context: Context, guestPath: String): File? {
        if (!guestPath.startsWith("/") || guestPath.split('/').any { it == ".." }) return null
        val path = guestPath.trimEnd('/')
        // The Linux root's empty guest path matches everything and is the fallback. Otherwise the
        // longest guest prefix wins.
        val (host, guest) = mounts(context)
            .filter { (_, guest) -> guest.isEmpty() || path == guest || path.startsWith("$guest/") }
            .maxByOrNull { it.second.length } ?: return null
        // For example, "/sdcard/Download" becomes the external storage folder plus "/Download".
        return File(host + path.removePrefix(guest))
    }

    /**
     * The config folder of the Steam account last signed in under [steamRoot]
     * (`userdata/<account>/config`), or null when there is none.
     */
    fun accountConfig(steamRoot: File): File? {
        val userdata = File(steamRoot, "userdata")
        // The account marked most recent in loginusers.vdf is preferred when its folder exists.
        val recent = runCatching { File(steamRoot, "config/loginusers.vdf").readText() }.getOrNull()
            ?.let(::mostRecentAccount)
        val account = recent?.let { File(userdata, it) }?.takeIf { it.isDirectory }
            ?: userdata.listFiles { f -> f.isDirectory && (f.name.toLongOrNull() ?: 0L) > 0L }
                ?.maxByOrNull { it.lastModified() }
            ?: return null
        return File(account, "config")
    }

    /** The account id (the low 32 bits of the SteamID64) of the user marked MostRecent in loginusers.vdf. */
    private fun mostRecentAccount(text: String): String? {
        // Each user is a 17-digit SteamID64 key followed by a flat brace block.
        val users = Regex("\"(\\d{17})\"\\s*\\{([^}]*)\\}").findAll(text).toList()
        // The user with MostRecent "1" is chosen, else the only user, else none.
        val pick = users.firstOrNull { Regex("(?i)\"MostRecent\"\\s*\"1\"").containsMatchIn(it.groupValues[2]) }
            ?: users.singleOrNull() ?: return null
        // For example, 76561197960287930 and 0xffffffff gives 22202.
        return (pick.groupValues[1].toLong() and 0xffffffffL).toString()
    }

    /** Whether the active Steam account's shortcuts list a shortcut with [appId]. */
    fun inSteam(context: Context, appId: Long): Boolean {
        val config = accountConfig(SessionPrefs.activeSteamRoot(context)) ?: return false
        val bytes = runCatching { File(config, "shortcuts.vdf").readBytes() }.getOrNull() ?: return false
        // The id is masked so a sign-extended value still matches the unsigned ids read from the
        // file.
        return shortcutAppIds(bytes).contains(appId and 0xffffffffL)
    }

    /** The "appid" values of a binary shortcuts.vdf, as unsigned 32-bit numbers. */
    internal fun shortcutAppIds(bytes: ByteArray): Set<Long> {
        // Binary VDF is a type byte then a NUL-ended key: 0x00 opens a map, 0x01 is a string, 0x02
        // a 32-bit int, 0x07 a 64-bit value, and 0x08 ends a map. An unknown type stops the walk
        // with the ids found so far.
        val ids = HashSet<Long>()
        var i = 0
        fun cString(): String {
            val start = i
            // Reads up to the NUL and then steps past it.
            while (i < bytes.size && bytes[i] != 0.toByte()) i++
            return String(bytes, start, i - start, Charsets.UTF_8).also { i++ }
        }
        while (i < bytes.size) {
            when (bytes[i++].toInt()) {
                0x00 -> cString()
                0x01 -> { cString(); cString() }
                0x02 -> {
                    val key = cString()
                    // A truncated int value stops the walk.
                    if (i + 4 > bytes.size) break
                    // Little-endian, kept unsigned in a Long.
                    val value = (bytes[i].toLong() and 0xff) or ((bytes[i + 1].toLong() and 0xff) shl 8) or
                        ((bytes[i + 2].toLong() and 0xff) shl 16) or ((bytes[i + 3].toLong() and 0xff) shl 24)
                    i += 4
                    // Any "appid" key at any depth counts, case ignored.
                    if (key.equals("appid", ignoreCase = true)) ids.add(value)
                }
                0x07 -> { cString(); i += 8 }
                0x08 -> Unit
                else -> break
            }
        }
        return ids
    }

    /**
     * The executables of the game in [folder], the likeliest first: a name like the folder's,
     * then the shallowest, then the largest. Installers, redistributables and crash reporters are
     * left out.
     */
    fun candidates(folder: File): List<File> {
        // Lowercase letters and digits only. For example, "Hollow Knight" and "hollow_knight.exe"
        // both give "hollowknight".
        val key = letters(folder.name)
        // maxDepth counts the folder itself as depth 0, so executables up to four levels down are
        // found.
        return folder.walkTopDown().maxDepth(EXE_DEPTH)
            .filter { it.isFile && it.name.endsWith(".exe", ignoreCase = true) && !NOT_GAMES.matches(it.name) }
            .sortedWith(
                compareByDescending<File> { key.isNotEmpty() && letters(it.nameWithoutExtension) == key }
                    .thenBy { it.relativeTo(folder).path.count { c -> c == File.separatorChar } }
                    .thenByDescending { it.length() }
                    .thenBy { it.path },
            )
            .toList()
    }

    private fun letters(name: String) = name.lowercase().filter { it.isLetterOrDigit() }

    /** The added game in the folder [folderPath], or null when it holds no executable the guest can reach. */
    fun single(context: Context, folderPath: String): Game? {
        val folder = File(folderPath)
        // A path that is not a folder gives no game.
        if (!folder.isDirectory) return null
        val candidates = candidates(folder)
        // A registered executable wins while it still exists. Otherwise the best candidate is
        // used.
        val exe = AddedExes.list(context).firstOrNull { it.folder == folderPath }
            ?.let { File(it.exe) }?.takeIf { it.isFile }
            ?: candidates.firstOrNull() ?: return null
        // Both the executable and its folder must be visible to the guest, or there is no game.
        val guestExe = guestPath(context, exe) ?: return null
        val guestDir = exe.parentFile?.let { guestPath(context, it) } ?: return null
        val name = folder.name
        // Steam's id of a non-Steam shortcut: the CRC32 of the quoted executable and the name,
        // with the top bit set. The first id a folder gets is kept, so renames keep its settings.
        val crc = CRC32().apply { update("\"$guestExe\"$name".toByteArray(Charsets.UTF_8)) }
        val appId = SessionPrefs.addedGameAppId(context, folder.path, crc.value or 0x80000000L)
        // gameId is the shortcut's 64-bit id, with appId in the upper half. For example,
        // 0x80000001 gives 0x8000000102000000. The chosen executable heads the candidates.
        return Game(
            folder = folder,
            name = name,
            exe = exe,
            guestExe = guestExe,
            guestDir = guestDir,
            appId = appId,
            gameId = (appId shl 32) or 0x2000000L,
            candidates = listOf(exe) + (candidates - exe),
        )
    }

    /** Every added game: each game folder under the roots and each folder [AddedExes] holds, by name. */
    fun scan(context: Context): List<Game> {
        // Sub-folders of each root, except hidden ones, plus every folder registered in AddedExes.
        val folders = roots(context).flatMap { root ->
            root.host.listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().map { it.path }
        } + AddedExes.list(context).map { it.folder }
        // Duplicates are dropped, and folders that fail or hold no game are left out. Games are
        // sorted by name, case ignored.
        return folders.distinct().mapNotNull { runCatching { single(context, it) }.getOrNull() }
            .sortedBy { it.name.lowercase() }
    }
}
