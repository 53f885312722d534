/*
 * Builds a storage report by reading the Steam library manifests of the arm64 client, plus the
 * x86_64 client when one is present, and turning them into game rows, tool rows and leftover
 * compat or shader folders. It then measures fixed directories (Linux root, flatpak store,
 * components, app files and cache) to fill the size buckets. One Walker is shared by the whole
 * scan, so each hard-linked inode is counted once and every measured path is cached. The bucket
 * arithmetic reads that cache to move tool directories out of library totals, so the tool rows
 * must be built before those sums. Most buckets are derived by subtracting parts from an enclosing
 * total and are clamped at zero.
 */
package com.taldevik.launcher.storage

import android.content.Context
import android.os.StatFs
import android.system.Os
import android.system.OsConstants
import android.util.Log
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.ComponentsManager
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPaths
import com.taldevik.launcher.session.SessionPrefs
import java.io.File

/**
 * Measures on-disk usage and groups it into a [StorageReport]: games, their data,
 * tools, components, stores, desktop apps, the Linux system and the app itself.
 */
object StorageScan {

    /** Steam root of the arm64 client. */
    fun steamRoot(context: Context): File =
        SessionPrefs.steamRoot(context, "arm64")

    /**
     * Walks every Steam library, the Linux root and the app's own directories, so it
     * can take a while — call it off the main thread.
     */
    fun scan(context: Context): StorageReport {
        // A single walker for the whole scan: its path cache lets a later measure of an enclosing
        // directory, such as the Linux root, reuse sizes already taken for its subdirectories
        // instead of walking them again.
        val walk = Walker()
        val filesDir = context.filesDir
        val linuxRoot = LinuxRuntime.rootDir(context)
        val internalRoot = steamRoot(context)
        // The x86_64 client counts only when SteamStorage reports it present, so activeRoots is
        // ["arm64"] or ["arm64", "x86_64"].
        val x64Root = SessionPrefs.steamRoot(context, "x86_64")
            .takeIf { SteamStorage.x64ClientPresent(it) }
        val activeRoots = listOfNotNull("arm64", x64Root?.let { "x86_64" })

        // Known games per client, keyed by whether the client is the x64 one.
        val machineGames = activeRoots.associate { arch ->
            (arch == "x86_64") to runCatching { Library.steamGames(context, arch = arch) }
                .getOrDefault(emptyList())
                .associateBy { it.appId }
        }

        // One Steam library as seen by one client: game files are read under root, while compat
        // data and shader cache are read under data, which is root itself only for the client's
        // own library.
        class Lib(
            val root: File,
            val label: String,
            val internal: Boolean,
            val data: File,
            val listing: SteamStorage.Listing?,
            val x64: Boolean,
        ) {
            val manifests: List<SteamStorage.Manifest>?
                get() = listing?.manifests
        }
        // Falls back to the plain path when canonicalPath throws, so the comparison still runs,
        // though differently spelled paths may then fail to match.
        fun canonical(file: File) = runCatching { file.canonicalPath }.getOrElse { file.path }
        val libs = activeRoots.flatMap { arch ->
            val x64 = arch == "x86_64"
            val canonicalClient = canonical(SessionPrefs.steamRoot(context, arch))
            Library.steamLibraries(context, arch).map { (root, label) ->
                // The client's own library keeps its data in place; any other library
                // maps to a private data root.
                val isClientLibrary = canonical(root) == canonicalClient
                // The client library is detected by comparing canonical paths, so a library
                // reached through a symlink still matches the client root.
                val data = if (isClientLibrary) {
                    root
                } else {
                    SecondaryLibrary.privateRoot(filesDir, root)
                }
                // Without readable manifests, an x64 library only counts as complete
                // (and empty) when it plainly holds nothing yet.
                val listing = SteamStorage.manifests(root) ?: run {
                    // With no readable manifests an arm64 library always yields a null listing,
                    // which turns off leftovers. An x64 client library counts as empty only when
                    // it has no steamapps folder; another x64 library counts only when its root is
                    // missing but its parent directory exists.
                    val empty = when {
                        !x64 -> false
                        isClientLibrary -> !File(root, "steamapps").exists()
                        else -> !root.exists() && root.parentFile?.isDirectory == true
                    }
                    if (empty) SteamStorage.Listing(emptyList(), emptySet(), complete = true) else null
                }
                Lib(root, label, isClientLibrary, data, listing, x64)
            }
        }
        // Leftovers are only offered when every library listing is complete.
        val libraryStateComplete = libs.all { it.listing?.complete == true }

        // Live installs by library: compat data survives uninstalls, so
        // leftovers are the folders whose id is not in here.
        val installIds: Map<Boolean, Set<Int>> = libs.groupBy({ it.x64 }) { lib ->
            lib.listing?.ids.orEmpty()
        }.mapValues { it.value.flatten().toSet() }

        // App ids, as strings, of the installed non-tool manifests across every library of one
        // client; they go into ToolUse together with that client's tool mappings.
        fun installedGames(x64: Boolean): Set<String> =
            libs.filter { it.x64 == x64 }.flatMap { it.manifests.orEmpty() }
                .filter { !SteamStorage.isTool(it) && it.installed }
                .map { it.appId.toString() }
                .toSet()

        // Compat tool mappings of each client, used to count the games wired to a tool.
        val armToolUse = runCatching {
            // A missing, unreadable or unparsable arm64 config.vdf leaves armToolUse null, which
            // marks the mappings as unknown.
            SteamStorage.compatMappings(File(internalRoot, "config/config.vdf").readText())
        }.getOrNull()?.let { SteamStorage.ToolUse(it, installedGames(x64 = false)) }
        val x64Config = x64Root?.let { File(it, "config/config.vdf") }
        // With no x64 client or no x64 config the x64 side counts as known and empty; only an
        // existing config that fails to read or parse gives null.
        val x64ToolUse = if (x64Config != null && x64Config.exists()) {
            runCatching {
                SteamStorage.ToolUse(
                    SteamStorage.compatMappings(x64Config.readText()),
                    installedGames(x64 = true),
                    true,
                )
            }.getOrNull()
        } else {
            SteamStorage.ToolUse(emptyMap(), emptySet(), true)
        }
        // Custom tools are only rated when every client's mappings could be read.
        val mappingsKnown = armToolUse != null && x64ToolUse != null
        // Each client's count is summed, so a tool used by two arm64 games and one x64 game
        // reports 3.
        val gameCounts = listOfNotNull(armToolUse, x64ToolUse)
        fun gamesOn(internalName: String): Int = gameCounts.sumOf { it.games(internalName) }

        // Insertion-ordered, so the report lists manifest tools in library order first, then the
        // compatibilitytools.d folders sorted by name.
        val scannedTools = linkedMapOf<String, ToolUsage>()
        val games = mutableListOf<GameUsage>()
        libs.forEach { lib ->
            lib.manifests.orEmpty().forEach { manifest ->
                val dirName = manifest.installDir
                if (SteamStorage.isTool(manifest)) {
                    val clientSide = dirName?.let { File(lib.root, "steamapps/common/$it") }
                    val dataSide = dirName?.let { File(lib.data, "steamapps/common/$it") }
                    // A tool installed straight into internal storage is one
                    // physical install seen from both walks.
                    val roots = listOfNotNull(clientSide, if (lib.internal) null else dataSide)
                        .filter(File::exists)
                    // walk.measure caches each root's size under its path; bytesOf reads those
                    // entries later to move tool bytes out of library totals.
                    val bytes = roots.sumOf(walk::measure)
                    val role = SteamStorage.kind(manifest)
                    // Every tool in an x64 library is marked required whatever its kind; arm64
                    // tools are rated by the kind SteamStorage assigns.
                    val (state, reason) = if (lib.x64) {
                        ToolState.REQUIRED to ToolReason.X64_CLIENT
                    } else when (role) {
                        SteamStorage.Kind.OLD_RUNTIME ->
                            ToolState.UNUSED to ToolReason.OLD_RUNTIME
                        SteamStorage.Kind.X86_PROTON ->
                            ToolState.UNUSED to ToolReason.X86_PROTON
                        SteamStorage.Kind.ARM_PROTON -> {
                            ToolState.IN_USE to if (manifest.appId == SteamStorage.PROTON_ARM) {
                                ToolReason.DEFAULT_PROTON
                            } else {
                                ToolReason.PROTON
                            }
                        }
                        SteamStorage.Kind.REQUIRED -> ToolState.REQUIRED to when (manifest.appId) {
                            SteamStorage.ARM_RUNTIME -> ToolReason.ARM_RUNTIME
                            SteamStorage.REDISTRIBUTABLES -> ToolReason.REDISTRIBUTABLES
                            SteamStorage.FEX -> ToolReason.FEX
                            SteamStorage.SNIPER -> ToolReason.FEX_RUNTIME
                            else -> ToolReason.STEAM_TOOL
                        }
                    }
                    // Game counts are looked up only for the two ARM Proton app ids, through their
                    // internal tool names; every other tool reports 0.
                    val wired = when {
                        lib.x64 -> 0
                        manifest.appId == SteamStorage.PROTON_ARM -> gamesOn(SteamStorage.ARM_TOOL)
                        manifest.appId == SteamStorage.PROTON_11_ARM -> gamesOn(SteamStorage.ARM_11_TOOL)
                        else -> 0
                    }
                    // The prefix keeps the two clients apart, for example app 123 gives "app:123"
                    // on arm64 and "x64:app:123" on x64.
                    val key = "${if (lib.x64) "x64:app:" else "app:"}${manifest.appId}"
                    // The same tool in several libraries is merged into one row.
                    val previous = scannedTools[key]
                    // On a merge, bytes, manifest files and dirs add up, while state, reason and
                    // game count come from the last manifest seen.
                    scannedTools[key] = ToolUsage(
                        key = key,
                        name = manifest.name.ifEmpty { dirName ?: manifest.appId.toString() },
                        bytes = bytes + (previous?.bytes ?: 0L),
                        state = state,
                        reason = reason,
                        games = wired,
                        isDefault = false,
                        manifests = previous?.manifests.orEmpty() + manifest.file,
                        dirs = previous?.dirs.orEmpty() + roots,
                    )
                } else if (manifest.installed) {
                    // Game size is taken only from the library root's common folder; a missing
                    // install dir or folder counts as 0.
                    val game = dirName?.let {
                        File(lib.root, "steamapps/common/$it")
                    }?.takeIf(File::isDirectory)?.let(walk::measure) ?: 0L
                    // Compat data is read from the data root when that folder exists there,
                    // otherwise from the library root.
                    val compatBase = File(lib.data, "steamapps/compatdata")
                        .takeIf(File::isDirectory) ?: File(lib.root, "steamapps/compatdata")
                    val compatDir = File(compatBase, manifest.appId.toString()).takeIf(File::isDirectory)
                    val data = compatDir?.let(walk::measure) ?: 0L
                    val shaderDir = File(lib.data, "steamapps/shadercache/${manifest.appId}")
                        .takeIf(File::isDirectory)
                    val shader = shaderDir?.let(walk::measure) ?: 0L
                    val mods = File(lib.root, "steamapps/workshop/content/${manifest.appId}")
                        .takeIf(File::isDirectory)
                        ?.let(walk::measure) ?: 0L
                    // The name and art come from the same client's game list; without an entry the
                    // manifest name is used and art stays null.
                    val gameEntry = machineGames[lib.x64]?.get(manifest.appId)
                    games.add(
                        GameUsage(
                            appId = manifest.appId,
                            name = gameEntry?.name ?: manifest.name,
                            art = gameEntry?.art,
                            library = lib.label,
                            internal = lib.internal,
                            lastPlayed = manifest.lastPlayed,
                            game = game,
                            prefix = data,
                            shaders = shader,
                            workshop = mods,
                            shaderDir = shaderDir,
                            x64 = lib.x64,
                            prefixDir = compatDir,
                        ),
                    )
                }
            }
        }

        // Custom tools are read only from the arm64 client root; when listFiles returns null
        // nothing is added.
        File(internalRoot, "compatibilitytools.d")
            .listFiles()
            ?.sortedBy { it.name }
            ?.forEach { dir ->
                if (!dir.isDirectory) return@forEach
                // Measured before the filters below, so even skipped folders are in the walker
                // cache and the later compatibilitytools.d total reuses their sizes.
                val bytes = walk.measure(dir)
                if (dir.name.startsWith(".")) return@forEach
                if (dir.name.startsWith("taldevik-") || dir.name.startsWith("bannerlator-")) return@forEach
                if (!File(dir, "toolmanifest.vdf").isFile) return@forEach
                // The internal name comes from compatibilitytool.vdf and falls back to the folder
                // name when reading or parsing fails.
                val internalName = runCatching {
                    SteamStorage.compatToolName(File(dir, "compatibilitytool.vdf").readText())
                }.getOrNull() ?: dir.name
                val wired = gamesOn(internalName)
                // A tool counts as default when any client's mappings name it as such, even if no
                // game is wired to it.
                val isDefault = gameCounts.any { it.isDefault(internalName) }
                scannedTools["dir:${dir.name}"] = ToolUsage(
                    key = "dir:${dir.name}",
                    name = dir.name,
                    bytes = bytes,
                    // Nothing mapped means nothing trusted: unknown tools stay
                    // protected instead of looking removable.
                    state = when {
                        !mappingsKnown -> ToolState.REQUIRED
                        wired > 0 || isDefault -> ToolState.IN_USE
                        else -> ToolState.UNUSED
                    },
                    reason = if (!mappingsKnown) ToolReason.CUSTOM_UNKNOWN else ToolReason.CUSTOM,
                    games = wired,
                    isDefault = isDefault,
                    manifests = emptyList(),
                    dirs = listOf(dir),
                )
            }

        // When any listing is incomplete every library yields nothing. Otherwise a folder counts
        // when leftoverId parses its name and the id is not live on that client; for example,
        // compatdata 440 and 570 with 440 installed leaves 570.
        val leftovers = libs.flatMap { lib ->
            if (!libraryStateComplete) return@flatMap emptyList<Leftover>()
            val installed = installIds[lib.x64].orEmpty()
            val compat = File(lib.data, "steamapps/compatdata").listFiles()
                ?.mapNotNull { dir -> SteamStorage.leftoverId(dir.name)?.takeIf { it !in installed && dir.isDirectory }?.let { it to dir } }
                ?.toMap() ?: emptyMap()
            val shader = File(lib.data, "steamapps/shadercache").listFiles()
                ?.mapNotNull { dir -> SteamStorage.leftoverId(dir.name)?.takeIf { it !in installed && dir.isDirectory }?.let { it to dir } }
                ?.toMap() ?: emptyMap()
            (compat.keys + shader.keys).sorted().map { id ->
                val compatDir = compat[id]
                Leftover(
                    appId = id,
                    prefix = compatDir,
                    shaders = shader[id],
                    bytes = (compatDir?.let(walk::measure) ?: 0L) +
                        (shader[id]?.let(walk::measure) ?: 0L),
                    // No prefix at all, or one that never got filled.
                    safe = compatDir == null || SteamStorage.isStubPrefix(compatDir),
                )
            }
        }

        // Earlier sessions plus the tool logs.
        val oldSessions = SessionPaths.sessionFolders(context).filter { it != SessionPaths.current() }
        val toolLogs = listOf(File(LinuxRuntime.logDir(context), "tools")).filter(File::exists)
        val captures = oldSessions + toolLogs
        val capturesBytes = captures.sumOf(walk::measure)

        val flatpakStore = File(linuxRoot, "root/.local/share/flatpak")
        // A failure from FlatpakManager leaves no names; the fallback is the last dotted part of
        // the folder, so "org.example.Editor" shows as "Editor".
        val installedNames = runCatching { FlatpakManager.installedApps(context) }.getOrNull().orEmpty()
            .associate { it.id to it.name }
        val flatpakApps = File(flatpakStore, "app").listFiles()
            ?.filter(File::isDirectory)
            ?.map { dir ->
                FlatpakUsage(
                    id = dir.name,
                    name = installedNames[dir.name]
                        ?: dir.name.substringAfterLast('.'),
                    bytes = walk.measure(dir),
                )
            }
            ?.sortedByDescending { it.bytes }
            .orEmpty()

        // Runtimes are measured as one total rather than per runtime.
        val flatpakRuntimes = flatpakStore.resolve("runtime")
            .takeIf(File::isDirectory)?.let(walk::measure) ?: 0L

        val components = File(filesDir, "components")
        // A failure is logged and yields an empty list; stored packages come first, then the kept
        // originals.
        val componentUsages = runCatching { ComponentsManager.stored(context) }
            .onFailure { Log.w("StorageScan", "components", it) }
            .getOrNull()
            ?.let { stored ->
                stored.packages.map {
                    ComponentUsage(it.pkg.comp, it.pkg.version, it.pkg.size, it.inUse, it.pkg.file)
                } + stored.originals.map {
                    ComponentUsage(it.comp, it.protonVersion, it.size, it.kept, protonId = it.protonId, protonName = it.protonName)
                }
            } ?: emptyList()

        // Compat folders whose names leftoverId does not turn into an id are totalled apart as
        // other prefixes.
        val stagedInstalls = libs.flatMap { lib ->
            File(lib.data, "steamapps/compatdata").listFiles()
                ?.filter { it.isDirectory && SteamStorage.leftoverId(it.name) == null }
                .orEmpty()
        }
        val stagedInstallsBytes = stagedInstalls.sumOf(walk::measure)

        // A missing path counts as 0 and is not added to the walker cache.
        fun measureIfPresent(file: File) = if (file.exists()) walk.measure(file) else 0L
        val steamRoots = listOfNotNull(internalRoot, x64Root)
        val clientRoots = steamRoots.map { File(it, "steamapps") }
        fun inApps(rel: String) = clientRoots.sumOf { measureIfPresent(File(it, rel)) }
        // Folders under filesDir/steam-libraries are the configured external libraries; a null
        // listing gives none.
        val configured = (File(filesDir, "steam-libraries").listFiles()).orEmpty()
            .filter(File::isDirectory)

        // Tool installs inside a library are already part of that library's size;
        // their bytes move to the tools bucket.
        val toolDirs = scannedTools.values.flatMap { it.dirs }.distinctBy { it.path }
        // The trailing "/" makes only true descendants match, so "common2/x" is not taken as
        // inside "common"; paths are compared as plain strings, not canonical ones.
        fun insideAny(parents: List<File>) =
            toolDirs.filter { f -> parents.any { f.path.startsWith(it.path + "/") } }
        // Reads the sizes cached by earlier measure calls; a path that was never measured counts
        // as 0.
        fun bytesOf(dirs: List<File>) = dirs.sumOf { walk.known[it.path] ?: 0L }
        val toolsInClient = insideAny(clientRoots)
        val toolsInExternal = insideAny(configured)
        val toolsInClientBytes = bytesOf(toolsInClient)
        val toolsInExternalBytes = bytesOf(toolsInExternal)

        val toolsBytes = steamRoots.sumOf { measureIfPresent(File(it, "compatibilitytools.d")) }
        // Client installs still include any tool folders under common; the games bucket subtracts
        // them.
        val clientInstallBytes = inApps("common") + inApps("downloading") + inApps("temp")

        val externalCompat = configured.sumOf { measureIfPresent(File(it, "steamapps/compatdata")) }
        val externalShader = configured.sumOf { measureIfPresent(File(it, "steamapps/shadercache")) }
        val compatBytes = inApps("compatdata") + externalCompat
        val shaderCacheBytes = inApps("shadercache") + externalShader
        val workshopBytes = inApps("workshop")

        val storesBytes = measureIfPresent(File(linuxRoot, "root/Games"))
        val flatpakBytes = measureIfPresent(flatpakStore)
        val linuxBytes = measureIfPresent(linuxRoot)
        val externalBytes = configured.sumOf { measureIfPresent(it) }
        // Subtracts from the Linux root total each part given its own bucket, for example 10 GB
        // minus 4 installs, 1 compat, 0.5 shader, 0.5 tools, 1 stores and 2 flatpak leaves 1 GB;
        // the report clamps negatives to 0.
        val system = linuxBytes - clientInstallBytes - inApps("compatdata") - inApps("shadercache") -
            workshopBytes - toolsBytes - storesBytes - flatpakBytes

        val componentsBytes = measureIfPresent(components)
        // Nets out to files plus cache minus the Linux root, components, external tools, external
        // compat and external shader, so external game files stay here. For example, 20 - 12 - 5 -
        // 1 + (5 - 0.5 - 1 - 0.5) = 5.
        val taldevik = measureIfPresent(filesDir) + measureIfPresent(context.cacheDir) -
            linuxBytes - externalBytes - componentsBytes +
            (externalBytes - toolsInExternalBytes - externalCompat - externalShader)

        // Total and available bytes are those of the filesystem holding filesDir.
        val stat = StatFs(filesDir.path)
        return StorageReport(
            at = System.currentTimeMillis(),
            total = stat.totalBytes,
            free = stat.availableBytes,
            buckets = mapOf(
                Bucket.GAMES to (clientInstallBytes - toolsInClientBytes).coerceAtLeast(0L),
                Bucket.GAME_DATA to compatBytes + shaderCacheBytes + workshopBytes,
                Bucket.TOOLS to toolsInClientBytes + toolsInExternalBytes + toolsBytes,
                Bucket.COMPONENTS to componentsBytes,
                Bucket.STORES to storesBytes,
                Bucket.DESKTOP to flatpakBytes,
                Bucket.SYSTEM to system.coerceAtLeast(0L),
                Bucket.TALDEVIK to taldevik.coerceAtLeast(0L),
            ),
            prefixes = compatBytes,
            shaders = shaderCacheBytes,
            workshop = workshopBytes,
            flatpak = flatpakBytes,
            games = games.sortedByDescending { it.total },
            tools = scannedTools.values.toList(),
            leftovers = leftovers,
            logs = captures,
            logBytes = capturesBytes,
            components = componentUsages,
            flatpakApps = flatpakApps,
            flatpakRuntimes = flatpakRuntimes,
            otherPrefixes = stagedInstallsBytes,
            leftoversChecked = libraryStateComplete,
        )
    }

    /**
     * Recursive on-disk sizes that count each hard-linked inode once per pass and
     * reuse any size already measured. Inodes are keyed by st_ino xor (st_dev shl 40).
     */
    private class Walker {
        /**
         * Keys of inodes with more than one link already counted in this scan; a second path to
         * one of them adds 0.
         */
        private val seen = HashSet<Long>()
        val known = HashMap<String, Long>()

        fun size(file: File): Long {
            // A cache hit returns the earlier size, including for a nested path that measure
            // recorded before.
            known[file.path]?.let { return it }
            val st = try {
                Os.lstat(file.path)
            } catch (e: Exception) {
                // Any lstat failure, such as a vanished entry or denied access, counts as 0.
                return 0
            }
            // lstat does not follow symlinks, so a link counts its own blocks, not its target's;
            // for example device 3 and inode 100 give the key 100 xor (3 shl 40).
            if (st.st_nlink > 1 && !OsConstants.S_ISDIR(st.st_mode) &&
                !seen.add(st.st_ino xor (st.st_dev shl 40))
            ) {
                return 0
            }
            // st_blocks is in 512-byte units, so this is allocated space and a sparse file counts
            // less than its length.
            var total = st.st_blocks * 512
            if (OsConstants.S_ISDIR(st.st_mode)) {
                // An unreadable directory lists null and counts only its own blocks; nested
                // results are not cached, only the path passed to measure.
                file.list()?.forEach { total += size(File(file, it)) }
            }
            return total
        }

        /**
         * Stores the result under the path, so later size calls and bytesOf reuse it without
         * walking again.
         */
        fun measure(file: File): Long = size(file).also { known[file.path] = it }
    }
}
