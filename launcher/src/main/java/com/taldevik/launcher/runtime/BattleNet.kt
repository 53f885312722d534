package com.taldevik.launcher.runtime

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.util.Log
import com.taldevik.launcher.R
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.files.PeIconExtractor
import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.SteamGridDb
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.GameEnvironmentStore
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.battlenet.BlizzardArt
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.util.zip.CRC32
import org.json.JSONException

/**
 * The Battle.net client in its own Wine prefix: the title table, cover art,
 * installed-game detection, library entries and the prefix's FEX setup.
 */
object BattleNet {

    /** App id of the Battle.net compat prefix and its library entry. */
    const val APP_ID = 2596113170L

    /** Battle.net titles and their get-game launch codes. */
    class Title(
        val uid: String,     // agent install uid
        val name: String,
        val code: String,    // get-game launch code
        val steam: Int? = null,  // Steam app id for fallback art
        val shop: String? = null, // Blizzard shop slug for official art
        val product: String? = null, // Battle.net product code
    )

    internal val TITLES = listOf(
        Title("", "World of Warcraft", "", shop = "world-of-warcraft-midnight", product = ""),
        Title("wow_classic", "World of Warcraft Classic", "", shop = "world-of-warcraft-burning-crusade-classic-anniversary-edition-upgrades", product = "wow_classic"),
        Title("", "World of Warcraft Classic", "", product = ""),
        Title("wow_classic_anniversary", "World of Warcraft Classic", "", product = "wow_anniversary"),
        Title("diablo3", "Diablo III", "", shop = "diablo-iii", product = ""),
        Title("", "Diablo III", "", shop = "diablo-iii"),
        Title("", "StarCraft II", "", shop = "starcraft-ii", product = ""),
        Title("", "StarCraft", "", shop = "starcraft-remastered", product = ""),
        Title("hs_beta", "Hearthstone", "", shop = "hearthstone", product = ""),
        Title("heroes", "Heroes of the Storm", "Hero", shop = "heroes-of-the-storm", product = "hero"),
        Title("prometheus", "Overwatch 2", "", steam = 2357570, shop = "overwatch", product = ""),
        Title("", "Warcraft III: Reforged", "", shop = "warcraft-3-reforged", product = ""),
        Title("viper", "Call of Duty: Black Ops 4", "VIPR", shop = "call-of-duty-black-ops-4", product = "viper"),
        Title("odin", "Call of Duty: Modern Warfare", "ODIN", steam = 2000950, shop = "call-of-duty-modern-warfare", product = "odin"),
        Title("lazarus", "Call of Duty: Modern Warfare 2 Campaign Remastered", "LAZR", shop = "call-of-duty-modern-warfare-2-campaign-remastered", product = "lazr"),
        Title("zeus", "Call of Duty: Black Ops Cold War", "ZEUS", shop = "call-of-duty-black-ops-cold-war", product = "zeus"),
        Title("fore", "Call of Duty: Vanguard", "FORE", shop = "call-of-duty-vanguard", product = "fore"),
        Title("auks", "Call of Duty: Modern Warfare II", "AUKS", shop = "call-of-duty-modern-warfare-ii", product = "auks"),
        Title("pinta", "Call of Duty: Modern Warfare III", "PNTA", steam = 2519060, shop = "call-of-duty-modern-warfare-iii", product = "pinta"),
        Title("wlby", "Crash Bandicoot 4: It's About Time", "WLBY", steam = 1378990, shop = "crash-bandicoot-4", product = "wlby"),
        Title("", "Diablo II: Resurrected", "", product = ""),
        Title("rtro", "Blizzard Arcade Collection", "RTRO", shop = "blizzard-arcade-collection", product = "rtro"),
        Title("anbs", "Diablo Immortal", "ANBS", shop = "diablo-immortal", product = "anbs"),
        Title("fenris", "Diablo IV", "", steam = 2344520, shop = "diablo-iv", product = "fenris"),
        Title("", "Diablo IV", "", steam = 2344520, shop = "diablo-iv", product = "fenris"),
        Title("", "Diablo", "", shop = "diablo", product = ""),
        Title("", "Warcraft: Orcs & Humans", "", shop = "warcraft-orcs-and-humans", product = ""),
        Title("", "Warcraft II: Battle.net Edition", "", shop = "warcraft-2-battle-net-edition", product = ""),
        Title("", "Warcraft: Remastered", "", shop = "warcraft-1-remastered", product = ""),
        Title("", "Warcraft II: Remastered", "", shop = "warcraft-2-remastered", product = ""),
        Title("gryphon", "Warcraft Rumble", "", shop = "warcraft-rumble", product = "gryphon"),
        Title("aris", "Doom: The Dark Ages", "ARIS", steam = 3017860, shop = "doom-the-dark-ages", product = "aris"),
        Title("scorpio", "Sea of Thieves", "SCOR", steam = 1172620, shop = "sea-of-thieves", product = "scor"),
        Title("arkansas", "The Outer Worlds 2", "", steam = 1449110, shop = "the-outer-worlds-2", product = ""),
        Title("libra", "Tony Hawk's Pro Skater 3 + 4", "LBRA", steam = 2545710, product = "lbra"),
        Title("aqua", "Avowed", "AQUA", steam = 2457220, shop = "avowed", product = "aqua"),
    )

    private val LOCALES = setOf(
        "", "", "", "", "", "", "", "",
        "", "", "", "", "", "", "", "",
        "", "",
    )

    /** Agent entries that are not games. */
    private val NOT_GAMES = setOf("agent", "", "battle.net")

    /** A registry key header line. */
    private val KEY = Regex("")
    /** Uninstall subkey paths. */
    private val UNINSTALL = Regex("""(?i)\\CurrentVersion\\Uninstall\\[^\\]+$""")
    // A registry string value line: "name"="value", optionally typed as str(N):
    private val VALUE = Regex("""^"((?:[^"\\]|\\.)*)"=(?:str\(\d+\):)?"((?:[^"\\]|\\.)*)"\s*$""")
    private val UID = Regex("")

    /** d2rfix build file names: version parts and run number. */
    private val D2RFIX = Regex("")
    private val NEWEST: Comparator<Pair<List<Long>, Long>> = Comparator { a, b ->
        val n = minOf(a.first.size, b.first.size)
        var c = 0
        while (c < n && a.first[c] == b.first[c]) c++
        when {
            c < n -> a.first[c].compareTo(b.first[c])
            a.first.size != b.first.size -> a.first.size.compareTo(b.first.size)
            else -> a.second.compareTo(b.second)
        }
    }

    /** The storefront: titles with a uid and a launch code, each code once. */
    val STORE: List<Title> get() = TITLES.distinctBy { it.code }.filter { it.uid.isNotEmpty() && it.code.isNotEmpty() }

    /** True when none of [installedIds] maps to [title]'s launch code. */
    fun notInstalled(title: Title, installedIds: Collection<String>): Boolean =
        title.code !in installedIds.mapNotNull { this.title(it)?.code }

    class Art(val cover: File?, val header: File?)

    private fun coverDir(context: Context, title: Title): File {
        val art = TITLES.firstOrNull { it.code == title.code } ?: title
        return File(context.filesDir, "battlenet-art/${art.uid}")
    }

    /** Cached portrait cover for [title], or null. */
    fun cover(context: Context, title: Title): File? = art(context, title).cover

    /**
     * Prefetch portrait covers: Steam art, official Blizzard art, then
     * SteamGridDB as fallback. Retries blanks at most once a day, serialized
     * on [coverLock]. Returns true when a download succeeded.
     */
    fun fetchCovers(
        context: Context,
        titles: List<Title> = TITLES.distinctBy { it.code }.filter { it.uid.isNotEmpty() },
    ): Boolean {
        var changed = false
        synchronized(coverLock) {
            val key = SteamGridDb.key(context)
            for (title in titles) {
                val dir = coverDir(context, title)
                val tried = File(dir, ".tried")
                val blizzard = File(dir, BLIZZARD)
                if ((File(dir, "p.jpg").isFile
                                && (title.shop == null || blizzard.isFile))
                        || System.currentTimeMillis() - tried.lastModified() < COVER_RETRY_MS) continue
                dir.mkdirs()
                if (title.steam != null &&
                        runCatching { AddedGameArt.download(title.steam.toString(), dir) }
                            .getOrDefault(false)) changed = true
                if (title.shop != null && !blizzard.isFile) {
                    val placeholderBlizzard = File(dir, BLIZZARD_COVER)
                    val coverPlaceholder = if (File(dir, "p.jpg").isFile) null else placeholderBlizzard
                    runCatching { BlizzardArt.fetch(title.shop, blizzard, coverPlaceholder) }
                        .onFailure { Log.w(TAG, "Blizzard art for ${title.uid}: ${it.javaClass.simpleName}") }
                        .getOrDefault(false)
                        .also { if (it) changed = true }
                }
                // SteamGridDB only when no portrait cover exists yet.
                if (!File(dir, "p.jpg").isFile && !File(dir, BLIZZARD_COVER).isFile && key.isNotEmpty()) {
                    runCatching { SteamGridDb.gameId(key, title.steam, title.name) }.getOrNull()
                        ?.let { id -> runCatching { SteamGridDb.download(key, id, dir) }.getOrDefault(false) }
                        ?.also { if (it) changed = true }
                }
                runCatching { tried.writeText(""); tried.setLastModified(System.currentTimeMillis()) }
            }
        }
        return changed
    }

    /** Cached cover/header for [title], or null per slot when missing. */
    fun art(context: Context, title: Title): Art {
        val dir = coverDir(context, title)
        return Art(
            cover = artFirst(dir, "p.jpg", BLIZZARD_COVER),
            header = artFirst(dir, BLIZZARD, "header.jpg"),
        )
    }

    /** The first existing file among [names] in [dir], or null. */
    private fun artFirst(dir: File, vararg names: String): File? =
        names.map { File(dir, it) }.firstOrNull { it.isFile }

    /** The dedicated Battle.net Wine prefix (Steam's compatdata layout). */
    fun prefix(context: Context): File = File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/steamapps/compatdata/$APP_ID")

    /** The Windows client inside the prefix. */
    fun client(context: Context): File =
        File(prefix(context), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net.exe")

    /** Installed once the Battle.net launcher exists in the prefix. */
    fun installed(context: Context): Boolean =
        File(prefix(context), "pfx/drive_c/Program Files (x86)/Battle.net/Battle.net Launcher.exe").isFile

    /** Drawer-popup connection profile, or null when not installed. */
    fun profile(context: Context): Pair<String, String>? =
        if (installed(context)) Pair("", context.getString(R.string.bnet_name)) else null

    /** On-disk icon path, extracted once from the installed client into launcher art. */
    fun icon(context: Context): File? {
        val png = File(context.filesDir, "battlenet-art/launcher/icon.png")
        if (png.isFile) return png
        val exe = client(context).takeIf { it.isFile } ?: return null
        val bmp = runCatching { PeIconExtractor.extract(exe) }.getOrNull() ?: return null
        return runCatching {
                png.parentFile?.mkdirs()
                val tmp = File("${png.path}.tmp")
                FileOutputStream(tmp).use { check(bmp.compress(Bitmap.CompressFormat.PNG, 100, it)) }
                check(tmp.renameTo(png))
                png
            }.getOrNull()
    }

    /** The Battle.net launcher tile, or null when not installed. */
    fun launcherEntry(installed: Boolean, art: File? = null): Library.SteamGame? = when {
        !installed -> null
        else -> Library.SteamGame(
            -1698854126, Store.BATTLENET.label, art,
            library = "battlenet-launcher", gameId = APP_ID,
            storeId = Store.BATTLENET.id,
        )
    }

    /** The FEX component pinned for the Battle.net prefix, or null. */
    fun fexInUse(context: Context): String? =
        ComponentsManager.gameComponents(context, "")[""]

    /** The title behind an installed uid, or null when unknown. */
    internal fun title(uid: String): Title? {
        val id = uid.lowercase()
        TITLES.firstOrNull { it.uid == id }?.let { return it }
        // Uids may carry a locale suffix: fall back to the base uid.
        val base = id.substringBeforeLast('_', "")
        if (base.isNotEmpty() && id.substringAfterLast('_') in LOCALES) {
            TITLES.firstOrNull { it.uid == base }?.let { return it }
        }
        return null
    }

    /** One installed title: its storefront identity and on-disk folder. */
    class Game(val uid: String, val name: String, val code: String, val folder: File, val installUid: String = uid) {
        /** The title entry behind this install. */
        val title: Title get() = BattleNet.title(uid) ?: Title(uid, name, code)
    }

    /** Installed games, detected from the Wine uninstall registry and the agent's product.db. */
    fun games(context: Context): List<Game> {
        val prefix = File(prefix(context), "")
        val registry = runCatching {
            File(prefix, "system.reg").useLines { uninstallEntries(it) }
        }.getOrDefault(emptyList())
        val installed = runCatching {
            productDbEntries(File(prefix, "drive_c/ProgramData/Battle.net/Agent/product.db").readBytes())
        }.getOrNull()
        return installs(registry, installed).mapNotNull { (uid, location) ->
            val id = title(uid)?.uid ?: run {
                if (uid.lowercase() !in NOT_GAMES) Log.i(TAG, "not listed: $uid (no launch code known)")
                return@mapNotNull null
            }
            val folder = hostFolder(context, location)?.takeIf { it.isDirectory } ?: return@mapNotNull null
            Game(id, title(uid)!!.name, title(uid)!!.code, folder, uid)
        }.distinctBy { it.code }
    }

    /**
     * The installed-title list. When the agent's product.db can be read, it
     * defines the list and only registry entries it also names are kept;
     * otherwise the registry stands alone.
     */
    internal fun installs(registry: List<Pair<String, String>>, agent: List<Pair<String, String>>?): List<Pair<String, String>> {
        agent ?: return registry
        val seen = agent.map { (uid, _) -> uid.lowercase() }.toSet()
        return registry.filter { (uid, _) -> uid.lowercase() in seen } + agent
    }

    /** Resolve an install location on this host, or null when it is not usable. */
    internal fun hostFolder(context: Context, path: String): File? {
        val match = Regex("").matchEntire(path.trim()) ?: return null
        val folder = match.groupValues[2].replace('\\', '/').trim(*charArrayOf())
        if (folder.isEmpty() || folder.split(*charArrayOf()).any { it == ".." }) return null
        return if (match.groupValues[1].equals("", ignoreCase = true))
            File(prefix(context), "" + folder)
        else AddedGames.hostPath(context, "/" + folder)
    }

    /**
     * (uid, InstallLocation) pairs from the uninstall keys of a REG file
     * whose UninstallString refers to Battle.net, in file order.
     */
    internal fun uninstallEntries(lines: Sequence<String>): List<Pair<String, String>> {
        val out = ArrayList<Pair<String, String>>()
        var uid: String? = null
        var location: String? = null
        fun flush() {
            val id = uid
            val loc = location
            if (id != null && loc != null) out.add(id to loc)
            uid = null
            location = null
        }
        var inUninstallKey = false
        for (line in lines) {
            if (line.startsWith("[")) {
                flush()
                inUninstallKey = KEY.matchEntire(line)?.groupValues?.get(1)?.let { unescape(it) }
                    ?.let { UNINSTALL.containsMatchIn(it) } ?: false
            } else if (inUninstallKey) {
                val m = VALUE.matchEntire(line) ?: continue
                val value = unescape(m.groupValues[2])
                when (unescape(m.groupValues[1]).lowercase()) {
                    "uninstallstring" -> if (value.contains("battle.net", true))
                        uid = UID.find(value)?.groupValues?.get(1)
                    "installlocation" -> location = value
                }
            }
        }
        flush()
        return out
    }

    /** Decode REG escapes; \x takes up to four hex digits. */
    private fun unescape(s: String): String {
        val out = StringBuilder(s.length)
        var i = 0
        while (i < s.length) {
            if (s[i] != '\\' || i + 1 >= s.length) {
                out.append(s[i++])
                continue
            }
            i += 2
            when (val c = s[i - 1]) {
                '\\' -> out.append(c)
                'n' -> out.append('\n')
                'r' -> out.append('\r')
                't' -> out.append('\t')
                '0' -> out.append('\u0000')
                'x' -> {
                    var end = i
                    while (end < s.length && end - i < 4 && s[end].lowercaseChar() in "0123456789abcdef") end++
                    if (end > i) {
                        out.append(s.substring(i, end).toInt(16).toChar())
                        i = end
                    } else out.append('x')
                }
                else -> out.append(c)
            }
        }
        return out.toString()
    }

    /**
     * Installed-product (uid, install folder) pairs from the agent's
     * product.db protobuf: per product, field #1 the uid, #3 → #1 the folder,
     * #4 → #1 the install state varint (a state of 0 skips the product).
     * Any parse failure yields null.
     */
    internal fun productDbEntries(bytes: ByteArray): List<Pair<String, String>>? {
        val products = runCatching { fields(bytes, 0, bytes.size) }.getOrNull()
            ?.filter { it.first == 1 }?.takeIf { it.isNotEmpty() } ?: return null
        return products.map { product ->
            runCatching {
                val f1 = fields(bytes, product.second, product.third)
                val uid = f1.firstOrNull { it.first == 1 }?.let { String(bytes, it.second, it.third - it.second) }
                val location = f1.firstOrNull { it.first == 3 }
                    ?.let { info -> fields(bytes, info.second, info.third).firstOrNull { it.first == 1 } }
                    ?.let { String(bytes, it.second, it.third - it.second) }
                val state = f1.firstOrNull { it.first == 4 }
                    ?.let { s -> fields(bytes, s.second, s.third).firstOrNull { it.first == 1 } }
                    ?.let { varints(bytes, it.second, it.third)[1] }
                if (!uid.isNullOrEmpty() && !location.isNullOrEmpty() && state != 0L) uid to location else null
            }.getOrElse { return null }
        }.filterNotNull()
    }

    /** Protobuf wire fields as (number, start, end); start,end = payload of a length-delimited field. */
    private fun fields(bytes: ByteArray, from: Int, to: Int) = walk(bytes, from, to) { _, _ -> }
    /** Varint wire fields of a message, first occurrence per number winning. */
    private fun varints(bytes: ByteArray, from: Int, to: Int): Map<Int, Long> {
        val out = HashMap<Int, Long>()
        walk(bytes, from, to) { number, value -> out.putIfAbsent(number, value) }
        return out
    }

    private fun walk(bytes: ByteArray, from: Int, to: Int, varint: (Int, Long) -> Unit): List<Triple<Int, Int, Int>> {
        val result = ArrayList<Triple<Int, Int, Int>>()
        var i = from
        fun next(): Long {
            var value = 0L
            for (shift in 0..63 step 7) {
                if (i >= to) break
                val b = bytes[i++].toInt() and 0xFF
                value = value or ((b and 0x7F).toLong() shl shift)
                if (b < 0x80) return value
            }
            throw IllegalArgumentException("truncated")
        }
        while (i < to) {
            val key = next()
            val number = (key ushr 3).toInt()
            when (key and 7) {
                0L -> varint(number, next())
                2L -> {
                    val length = next()
                    require(length in 0..(to - i).toLong()) { "truncated" }
                    result.add(Triple(number, i, i + length.toInt()))
                    i += length.toInt()
                }
                1L -> { require(to - i >= 8) { "truncated" }; i += 8 }
                5L -> { require(to - i >= 4) { "truncated" }; i += 4 }
                else -> error("wire type ${key and 7}")
            }
        }
        return result
    }

    /**
     * The library shortcut for an installed title: the Windows client in the
     * Battle.net prefix, told to launch the title's code.
     */
    fun shortcut(context: Context, game: Game): AddedGames.Game? {
        val exe = client(context)
        val guest = AddedGames.guestPath(context, exe) ?: return null
        val dir = exe.parentFile?.let { AddedGames.guestPath(context, it) } ?: return null
        val steamPath = AddedGames.guestPath(context, prefix(context)) ?: return null
        val crc = CRC32()
        crc.update("\"$guest\"${game.name}".toByteArray())
        val appid = SessionPrefs.addedGameAppId(context, game.folder.path, crc.value or 0x80000000L)
        val online = AddedGames.candidates(game.folder).firstOrNull()
        return AddedGames.Game(
            folder = game.folder,
            name = game.name,
            exe = online ?: exe,
            guestExe = guest,
            guestDir = dir,
            appId = appid,
            gameId = (appid shl 32) or 0x2000000L,
            candidates = listOf(online ?: exe),
            source = Store.BATTLENET.id,
            storeId = game.uid,
            launchOptions = "STEAM_COMPAT_DATA_PATH=$steamPath %command% --exec=\"launch ${game.code}\"",
        )
    }

    fun remove(context: Context) {
        val root = LinuxRuntime.rootDir(context)
        FileUtils.delete(prefix(context))
        File(root, "usr/local/share/applications/taldevik-battlenet.desktop").delete()
        FileUtils.delete(File(root, "root/.cache/taldevik/battlenet"))
        ComponentsManager.clearGameComponents(context, "")
        Log.i(TAG, "removed")
    }

    /** Numeric version parts and run number of a d2rfix build file, or null. */
    internal fun d2rfix(file: String): Pair<List<Long>, Long>? {
        val m = D2RFIX.matchEntire(file) ?: return null
        return (m.groupValues[1].split(*charArrayOf()).map { it.toLongOrNull() ?: return null }
            to (m.groupValues[2].toLongOrNull() ?: return null))
    }

    /** The newest d2rfix build by version, ties broken by run number. */
    internal fun newestD2rFix(items: List<ComponentsManager.CatalogItem>): ComponentsManager.CatalogItem? =
        items.filter { it.comp == "" }
            .mapNotNull { item -> d2rfix(item.file)?.let { item to it } }
            .maxWithOrNull { a, b -> NEWEST.compare(a.second, b.second) }?.first

    /** Pin the newest d2rfix build for the prefix (blocking; IO thread only). */
    @Throws(IOException::class, JSONException::class)
    fun ensureFex(context: Context): String = ensureFex(context) { ComponentsManager.catalog(it, true).items }

    /**
     * Pin the prefix to the newest d2rfix build, downloading it unless the
     * package is already present. [refresh] supplies a fresh Nightlies
     * listing when the cached one is stale or lacks the build.
     */
    @Synchronized
    @Throws(IOException::class, JSONException::class)
    internal fun ensureFex(context: Context, refresh: (Context) -> List<ComponentsManager.CatalogItem>): String {
        val item = newestD2rFix(listing(context, refresh))
            ?: throw IllegalStateException("no d2rfix FEXCore build in the Nightlies listing")
        val file = ComponentsManager.safeName(item.file)
        if (ComponentsManager.packages(context).none { it.file == file }) {
            Log.i(TAG, "downloading ${item.file}")
            ComponentsManager.download(context, item) { }
        }
        val previous = ComponentsManager.gameComponents(context, "")[""]
        if (previous != file) {
            ComponentsManager.setGameComponent(context, "", "", file)
            Log.i(TAG, "FEX for the Battle.net prefix: $file")
        } else if (ComponentsManager.republish(context)) {
            Log.i(TAG, "FEX for the Battle.net prefix: $file, now in every installed Proton")
        }
        return file
    }

    /**
     * The cached listing while it is at most six hours old and holds a
     * d2rfix build; otherwise a fresh one, falling back to the cached
     * listing when the fresh one fails or lacks the build.
     */
    private fun listing(context: Context, refresh: (Context) -> List<ComponentsManager.CatalogItem>): List<ComponentsManager.CatalogItem> {
        val cached = ComponentsManager.catalog(context, false)
        val age = System.currentTimeMillis() / 1000 - cached.fetchedAt
        if (age in 0L until LISTING_MAX_AGE && newestD2rFix(cached.items) != null) return cached.items
        val fresh = runCatching { refresh(context) }
            .onFailure { Log.w(TAG, "Nightlies listing: ${it.message}") }
            .getOrNull().orEmpty()
        if (newestD2rFix(fresh) != null) return fresh
        return cached.items
    }

    /**
     * Video-memory cap in MB: a fifth of physical RAM, rounded down to
     * 512 MB steps and clamped to 1.5–3.5 GB.
     */
    internal fun videoMemory(totalMb: Long): Int =
        ((totalMb / 5 / 512) * 512).coerceIn(1536L, 3584L).toInt()

    /** DXVK memory budget for DXGI and D3D9. */
    internal fun videoMemoryOptions(megabytes: Int) =
        "dxgi.maxDeviceMemory = $megabytes; dxgi.maxSharedMemory = $megabytes; " +
            "d3d9.maxAvailableMemory = $megabytes"

    /**
     * Set the Battle.net profile's default DXVK_CONFIG to the video-memory
     * cap. Returns true when the default was written.
     */
    fun ensureVideoMemory(context: Context): Boolean {
        val info = ActivityManager.MemoryInfo()
        context.getSystemService(ActivityManager::class.java)?.getMemoryInfo(info)
            ?: return false
        if (info.totalMem <= 0) return false
        val memory = videoMemoryOptions(videoMemory(info.totalMem / (1024 * 1024)))
        return GameEnvironmentStore.setDefault(context, "", DXVK_CONFIG, memory)
            .also { if (it) Log.i(TAG, "DXVK_CONFIG for the Battle.net profile: $memory") }
    }

    /**
     * Turn on "Start without Steam" for the Battle.net profile, once; later
     * user changes are left alone.
     */
    fun ensureNoSteam(context: Context): Boolean {
        if (SessionPrefs.battleNetNoSteamSet(context)) return false
        GameEnvironmentStore.setGameNoSteam(context, "", true)
        SessionPrefs.setBattleNetNoSteamSet(context)
        Log.i(TAG, "Start without Steam for the Battle.net profile")
        return true
    }

    /**
     * Answer an overlay FEX request on a background thread: apply the profile
     * defaults and the FEX component, then write the result (or an error
     * message) to [FEX_RESULT] in [dir].
     */
    fun answerFexRequest(context: Context, dir: File) {
        val app = context.applicationContext
        Thread({
            runCatching { ensureVideoMemory(app) }.onFailure { Log.w(TAG, "video memory cap for the Battle.net profile", it) }
            runCatching { ensureNoSteam(app) }.onFailure { Log.w(TAG, "Start without Steam for the Battle.net profile", it) }
            val result = try {
                "" + ensureFex(app)
            } catch (e: Exception) {
                Log.w(TAG, "FEX for the Battle.net prefix", e)
                "error ${e.message ?: e.javaClass.simpleName}"
            }
            Log.i(TAG, "FEX request: $result")
            val out = File(dir, FEX_RESULT)
            val tmp = File(dir, "$FEX_RESULT.tmp")
            runCatching { tmp.writeText("${result.replace('\n', ' ')}\n"); tmp.renameTo(out) }
        }, "battlenet-fex").start()
    }

    private const val TAG = "BattleNet"
    /** Landscape Blizzard header image. */
    private const val BLIZZARD = "blizzard.jpg"
    /** Portrait Blizzard cover, fetched when no p.jpg exists. */
    private const val BLIZZARD_COVER = "p-blizzard.jpg"
    private const val COVER_RETRY_MS = 24L * 60 * 60 * 1000 // at most once a day per blank

    // Serializes cover prefetches.
    private val coverLock = Any()

    /** Request/result file pair for the overlay's FEX request. */
    const val FEX_REQUEST = "battlenet-fex.request"
    const val FEX_RESULT = "battlenet-fex.result"

    const val PROGRAM = "/usr/local/bin/taldevik-battlenet"

    /** A cached Nightlies listing older than this, in seconds, is refetched. */
    private const val LISTING_MAX_AGE = 6L * 3600

    /** The environment key holding DXVK options. */
    private const val DXVK_CONFIG = "DXVK_CONFIG"
}
