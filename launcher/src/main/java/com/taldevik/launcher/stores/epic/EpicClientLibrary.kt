package com.taldevik.launcher.stores.epic

import android.content.Context
import android.util.Log
import com.taldevik.launcher.frontend.AddedExes
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.AddedGamesPublisher
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.GameStorage
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.SteamLiveShortcuts
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLaunch
import com.taldevik.launcher.stores.StoresState
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.io.IOException
import java.security.MessageDigest

/**
 * Keeps the bundled Epic client's view of installed games in sync with the
 * Epic games TaldeVik installed, and imports games installed through that
 * client.
 *
 * Kept per TaldeVik install:
 *  - one `<guid>.item` manifest, installation guid derived from the app
 *    name, so re-runs rewrite the same file instead of accumulating
 *    orphans;
 *  - the aggregate LauncherInstalled.dat that maps artifact ids to install
 *    directories;
 *  - an `.egstore/` folder beside the game data with the catalog identity
 *    and, best-effort, the launch manifest (skipped when it can't be
 *    fetched, retried on the next sync).
 *
 * Files are only rewritten when their content changed, and registration
 * failures are logged, not thrown.
 */
object EpicClientLibrary {
    private const val TAG = "EpicClientLibrary"

    // Extra sidecar key holding the arguments taken from the launch manifest.
    private const val LAUNCH_ARGS = "launchArgs"

    // Epic's data dir inside the guest rootfs.
    private const val V1 = "root/.local/share/Epic"
    // All-zero guid, used as the host installation guid.
    private const val NO_GUID = "00000000000000000000000000000000"

    /** The manifest dir the bundled client scans for installed games. */
    fun manifestsDir(context: Context): File =
        File(LinuxRuntime.rootDir(context), "$V1/EpicGamesLauncher/Data/Manifests")

    /** The installed-games aggregate that maps app names to install locations. */
    fun aggregateFile(context: Context): File =
        File(LinuxRuntime.rootDir(context), "$V1/UnrealEngineLauncher/LauncherInstalled.dat")

    /**
     * The client's installation log: one JSON record per line, read by
     * [clientInstallations].
     */
    fun installationsFile(context: Context): File =
        File(EpicClient.dataDir(context), "installations.jsonl")

    /**
     * The client's import marker; deleted after a registration change so
     * the launcher rescans installed games at its next start.
     */
    fun importMarker(context: Context): File =
        File(EpicClient.dataDir(context), "import-scan/imported.json")

    // Per app name: the guid, install signature and ownership flag last
    // registered.
    private fun ledgerFile(ctx: Context) = File(EpicClient.stateDir(ctx), "registered.json")

    // Games imported from the client, with the folder and executable each
    // import registered.
    private fun importsFile(ctx: Context) = File(EpicClient.stateDir(ctx), "client-imports.json")

    /**
     * One installed Epic game as TaldeVik knows it from its install folder
     * and sidecar. [signature] changes whenever version, location or
     * executable do.
     */
    class Install(
        val appName: String,
        val namespace: String,
        val catalogItemId: String,
        val title: String,
        val version: String,
        /** Launch executable relative to [location]. */
        val exe: String,
        /** Game folder in guest path form (used in the manifests). */
        val location: String,
        val folder: File,
        val deploymentId: String,
        /** Install size, 0 when unknown. */
        val size: Long,
    ) {
        val signature: String get() = "$location|$version|$exe"
    }

    /**
     * The deterministic installation guid derived from the app name, so
     * rewriting a game's item file keeps the same name.
     */
    fun guid(appName: String): String {
        val digest = MessageDigest.getInstance("").digest(
            "taldevik-epic:$appName".toByteArray(Charsets.UTF_8),
        )
        return digest.joinToString("") { "".format(it) }
    }

    /**
     * Epic-store games currently installed through TaldeVik, read from the
     * install folders' sidecars, no cloud traffic.
     */
    fun installs(context: Context): List<Install> {
        val appContext = context.applicationContext
        val sizes = EpicPrefs.get(appContext)
        return StoreInstallRoot.gameFolders(appContext).mapNotNull { tree ->
            val game = StoreGameSidecar.read(tree) ?: return@mapNotNull null
            if (game.store != Store.EPIC || !game.isInstalled()) return@mapNotNull null
            if (game.exe.isEmpty()) return@mapNotNull null
            // Games imported from Epic's client are already known to it;
            // exporting them back would duplicate them.
            if (game.extra["clientManaged"] == "true") return@mapNotNull null
            val namespace = game.extra["namespace"].orEmpty()
            val catalogItemId = game.extra["catalogItemId"].orEmpty()
            if (namespace.isEmpty() || catalogItemId.isEmpty()) return@mapNotNull null
            val location = AddedGames.guestPath(appContext, tree) ?: return@mapNotNull null
            Install(
                appName = game.id,
                namespace = namespace,
                catalogItemId = catalogItemId,
                title = game.title,
                version = game.installVersion,
                exe = game.exe,
                location = location,
                folder = tree,
                deploymentId = game.extra["deploymentId"].orEmpty(),
                size = sizes.getLong("size_${game.id}", 0L),
            )
        }.distinctBy { it.appName }
    }

    /**
     * One item manifest in the client's format, paths in guest form
     * throughout. [ownership] fills the OwnershipToken field.
     */
    fun item(install: Install, tags: List<String>, ownership: Boolean): JSONObject {
        val installGuid = guid(install.appName)
        return JSONObject()
            .put("FormatVersion", 0)
            .put("bIsIncompleteInstall", false)
            .put("LaunchCommand", "")
            .put("LaunchExecutable", install.exe)
            .put("ManifestLocation", "${install.location}/.egstore")
            .put("ManifestHash", "")
            .put("bIsApplication", true)
            .put("bIsExecutable", true)
            .put("bIsManaged", false)
            .put("bNeedsValidation", false)
            .put("bRequiresAuth", true)
            .put("bAllowMultipleInstances", false)
            .put("bCanRunOffline", false)
            .put("bAllowUriCmdArgs", false)
            .put("bLaunchElevated", false)
            .put("", JSONArray())
            .put("BuildLabel", "Live")
            .put("AppCategories", JSONArray(listOf("public", "games", "applications")))
            .put("ChunkDbs", JSONArray())
            .put("CompatibleApps", JSONArray())
            .put("DisplayName", install.title)
            .put("InstallationGuid", installGuid)
            .put("InstallLocation", install.location)
            .put("InstallSessionId", installGuid)
            .put("InstallTags", JSONArray(tags))
            .put("InstallComponents", JSONArray())
            .put("HostInstallationGuid", NO_GUID)
            .put("PrereqIds", JSONArray())
            .put("PrereqSHA1Hash", "")
            .put("LastPrereqSucceededSHA1Hash", "")
            .put("StagingLocation", "${install.location}/.egstore" + "")
            .put("TechnicalType", "games")
            .put("VaultThumbnailUrl", "")
            .put("VaultTitleText", "")
            .put("InstallSize", install.size)
            .put("MainWindowProcessName", "")
            .put("ProcessNames", JSONArray())
            .put("BackgroundProcessNames", JSONArray())
            .put("IgnoredProcessNames", JSONArray())
            .put("DlcProcessNames", JSONArray())
            .put("MandatoryAppFolderName", install.folder.name)
            .put("OwnershipToken", if (ownership) "true" else "false")
            .put("SidecarConfigRevision", 0)
            .put("SidecarDeploymentId", install.deploymentId)
            .put("CatalogNamespace", install.namespace)
            .put("CatalogItemId", install.catalogItemId)
            .put("AppName", install.appName)
            .put("AppVersionString", install.version)
            .put("MainGameCatalogNamespace", install.namespace)
            .put("MainGameCatalogItemId", install.catalogItemId)
            .put("MainGameAppName", install.appName)
            .put("AllowedUriEnvVars", JSONArray())
    }

    /**
     * The aggregate rebuilt from the entries of [previous], then every
     * complete item manifest in [manifests], then [installs]; later
     * entries replace earlier ones with the same app name.
     */
    internal fun aggregateFromManifests(
        manifests: File,
        installs: List<Install>,
        previous: JSONObject? = null,
    ): JSONObject {
        val entries = LinkedHashMap<String, JSONObject>()
        previous?.optJSONArray("InstallationList")?.let { list ->
            for (index in 0 until list.length()) {
                val entry = list.optJSONObject(index) ?: continue
                val key = entry.optString("AppName").ifEmpty { entry.optString("ArtifactId") }
                if (key.isNotEmpty()) entries[key] = entry
            }
        }
        // Every complete manifest in the folder, whoever wrote it.
        manifests.listFiles { file -> file.isFile && file.extension == "item" }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                val manifest = runCatching { JSONObject(file.readText()) }.getOrNull() ?: return@forEach
                if (manifest.optBoolean("bIsIncompleteInstall", true)) return@forEach
                val appName = manifest.optString("AppName")
                val location = manifest.optString("InstallLocation")
                val namespace = manifest.optString("CatalogNamespace")
                val catalogItemId = manifest.optString("CatalogItemId")
                if (appName.isEmpty() || location.isEmpty() ||
                    namespace.isEmpty() || catalogItemId.isEmpty()
                ) return@forEach
                entries[appName] = JSONObject()
                    .put("InstallLocation", location)
                    .put("NamespaceId", namespace)
                    .put("ItemId", catalogItemId)
                    .put("ArtifactId", appName)
                    .put("AppVersion", manifest.optString("AppVersionString"))
                    .put("AppName", appName)
            }
        // Own installs come last, so they win over the manifest entries.
        installs.forEach { install ->
            entries[install.appName] = JSONObject()
                .put("InstallLocation", install.location)
                .put("NamespaceId", install.namespace)
                .put("ItemId", install.catalogItemId)
                .put("ArtifactId", install.appName)
                .put("AppVersion", install.version)
                .put("AppName", install.appName)
        }
        return JSONObject().put("InstallationList", JSONArray(entries.values.toList()))
    }

    /**
     * The launch executable relative to [installLocation] with forward
     * slashes, or null when it can't be mapped safely into the install.
     */
    internal fun executableRelative(installLocation: String, executable: String): String? {
        val location = installLocation.trimEnd(*charArrayOf())
        val source = executable.replace('\\', '/').trim()
        val relative = when {
            source.startsWith("$location/") -> source.removePrefix("$location/")
            source.startsWith('/') -> return null  // absolute path outside the install
            else -> source.removePrefix("./")
        }.ifEmpty { return null }
        if (location.isEmpty() || !location.startsWith('/')) return null
        // Manifest data is untrusted input: no escapes or other drives.
        if (relative.split(*charArrayOf()).any { it.isEmpty() || it == "." || it == ".." }) return null
        if (':' in relative) return null
        if (!relative.endsWith("", ignoreCase = true)) return null
        return relative
    }

    /**
     * The host folder backing a guest install location, resolved only
     * through the game folder binds, external roots, game storage, roms
     * dir or the guest rootfs, and only when it maps back to the same
     * guest path, so a client manifest cannot name an arbitrary host path.
     */
    private fun hostFolder(ctx: Context, guest: String): File? {
        if (!guest.startsWith('/')) return null
        // Reject untrusted manifest path tricks before comparing prefixes.
        if (guest.split(*charArrayOf()).any { it == ".." }) return null
        val candidates = buildList {
            SessionPrefs.gameFolderBinds(ctx).forEach { (host, alias) ->
                add(alias.trimEnd(*charArrayOf()) to host)
            }
            StoreInstallRoot.externalRoots(ctx).forEach { (root, alias) ->
                add(alias.trimEnd(*charArrayOf()) to root.absolutePath)
            }
            GameStorage.effective(ctx)?.let { add("/mnt/taldevik-sd" to it.path) }
            SessionPrefs.romsDir(ctx).takeIf { it.isNotEmpty() }?.let { add("" to it) }
        }
        // Longest alias first, so nested aliases win.
        candidates.sortedByDescending { it.first.length }.forEach { (alias, host) ->
            if (guest != alias && !guest.startsWith("$alias/")) return@forEach
            val relative = guest.removePrefix(alias).trimStart(*charArrayOf())
            val folder = File(host, relative)
            if (!folder.isDirectory) return null
            val resolved = AddedGames.guestPath(ctx, folder) ?: return null
            return folder.takeIf { resolved.trimEnd(*charArrayOf()) == guest.trimEnd(*charArrayOf()) }
        }
        // Anything else resolves through the guest rootfs directly.
        val rootfs = LinuxRuntime.rootDir(ctx)
        if (guest == "/") return rootfs
        val folder = File(rootfs, guest.removePrefix("/"))
        if (!folder.isDirectory) return null
        val resolved = AddedGames.guestPath(ctx, folder) ?: return null
        return folder.takeIf { resolved.trimEnd(*charArrayOf()) == guest.trimEnd(*charArrayOf()) }
    }

    /**
     * Imports games installed through Epic's own client as TaldeVik games
     * marked `clientManaged`, so the exporter skips them, and drops imports
     * whose install is gone. Returns whether anything changed.
     */
    @Synchronized
    internal fun importClientGames(context: Context): Boolean {
        val appContext = context.applicationContext
        val importedLog = runCatching { JSONObject(importsFile(appContext).readText()) }
            .getOrDefault(JSONObject())
        var changed = false
        // False when any source couldn't be read completely.
        var scanComplete = true
        val candidates = mutableListOf<AddedGames.Game>()
        val addedEntries = AddedExes.list(appContext)
        // Item manifests first, keyed by app name; the installation log
        // replaces them below.
        val manifestByArtifact = LinkedHashMap<String, JSONObject>()
        manifestsDir(appContext).listFiles { file -> file.isFile && file.extension == "item" }
            ?.sortedBy { it.name }
            ?.forEach { file ->
                val manifest = runCatching { JSONObject(file.readText()) }.getOrNull() ?: run {
                    scanComplete = false
                    return@forEach
                }
                manifestByArtifact[manifest.optString("AppName").trim()] = manifest
            }
        val import = clientInstallations(installationsFile(appContext))
        if (!import.second) scanComplete = false
        if (import.first.isNotEmpty()) {
            val titles = runCatching {
                EpicLibrary.cached(appContext).associate { game -> game.id to game.title }
            }.getOrDefault(emptyMap())
            import.first.forEach { record ->
                val artifactId = record.optString("artifactId").trim()
                if (artifactId.isNotEmpty()) {
                    manifestByArtifact[artifactId] = manifestOf(record, titles[artifactId])
                }
            }
        }
        val manifests = manifestByArtifact.values
        val kept = JSONObject()
        for (entry in manifests) {
            val appName = entry.optString("AppName").trim()
            if (entry.optBoolean("bIsIncompleteInstall", true)) {
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                continue
            }
            val namespace = entry.optString("CatalogNamespace").trim()
            val catalogItemId = entry.optString("CatalogItemId").trim()
            val location = entry.optString("InstallLocation").trimEnd(*charArrayOf())
            val relExe = executableRelative(location, entry.optString("LaunchExecutable"))
            if (appName.isEmpty() || namespace.isEmpty() || catalogItemId.isEmpty() || relExe == null) {
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                continue
            }
            val tree = hostFolder(appContext, location)?.takeIf { it.isDirectory }
            if (tree == null) {
                // Unresolvable location: keep the registration as-is so the
                // game stays listed until the source is back.
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                continue
            }
            val exe = File(tree, relExe)
            if (!exe.isFile ||
                !runCatching { exe.canonicalPath.startsWith(tree.canonicalPath + File.separator) }
                    .getOrDefault(false)
            ) {
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                continue
            }
            val existing = StoreGameSidecar.read(tree)
            if (existing != null &&
                (existing.store != Store.EPIC || existing.id != appName ||
                    existing.extra["clientManaged"] != "true")
            ) {
                // Some other game's folder: do not adopt it.
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                continue
            }
            // The game was imported from another folder before: drop the old
            // registration and its helper files.
            importedLog.optJSONObject(appName)?.let { previous ->
                val previousFolder = previous.optString("folder")
                if (previousFolder != tree.path) {
                    val previousTree = File(previousFolder)
                    val stored = StoreGameSidecar.read(previousTree)
                    if (stored?.store == Store.EPIC && stored.extra["clientManaged"] == "true") {
                        StoreGameSidecar.file(previousTree).delete()
                        File(previousTree, StoreLaunch.LAUNCHER).delete()
                    }
                    AddedExes.drop(appContext, previousTree.path)
                    SessionPrefs.addedGameStoredAppId(appContext, previousTree.path)?.let {
                        SteamLiveShortcuts.remove(appContext, it)
                    }
                    changed = true
                }
            }
            val title = entry.optString("DisplayName").ifEmpty { appName }
            val installedVersion = entry.optString("AppVersionString")
            val installedAt = existing?.installedAt?.takeIf { it > 0 } ?: tree.lastModified()
            val folderEv = existing?.cover
            val heroEv = existing?.hero
            val extra = mapOf(
                "namespace" to namespace,
                "catalogItemId" to catalogItemId,
                "deploymentId" to entry.optString("SidecarDeploymentId"),
                "clientManaged" to "true",
            )
            val imported = StoreGameSidecar(
                store = Store.EPIC,
                id = appName,
                title = title,
                exe = relExe,
                installVersion = installedVersion,
                installedAt = installedAt,
                cover = folderEv,
                hero = heroEv,
                extra = extra,
            )
            val retargeted = withLaunchArgs(imported, commandArgs(entry.optString("LaunchCommand")))
            // Rewrite only when the sidecar or its launcher differs from
            // what is on disk.
            val oldJson = existing?.toJson()?.toString(2)
            val bat = runCatching { File(tree, StoreLaunch.LAUNCHER).readText() }.getOrNull()
            val unchanged = oldJson == retargeted.toJson().toString(2)
            if (!unchanged || bat != StoreLaunch.launcherText(retargeted)) {
                StoreLaunch.writeLauncher(tree, retargeted)
                retargeted.write(tree)
            }
            // The player sees the game immediately, without a Scan click.
            if (addedEntries.none { it.folder == tree.path && it.exe == exe.path && !it.picked }) {
                AddedExes.put(appContext, AddedExes.Entry(tree.path, exe.path, picked = false))
                changed = true
            }
            AddedGames.single(appContext, tree.path)?.let(candidates::add)
            // Remember the folder and executable this import registered.
            kept.put(appName, JSONObject().put("folder", tree.path).put("", exe.path))
            if (!unchanged ||
                importedLog.optJSONObject(appName)?.optString("folder") != tree.path ||
                importedLog.optJSONObject(appName)?.optString("") != exe.path ||
                existing?.installVersion != retargeted.installVersion
            ) {
                changed = true
            }
        }
        // Imports no longer listed by the client are gone.
        importedLog.keys().asSequence().toList().forEach { appName ->
            if (kept.has(appName)) return@forEach
            if (!scanComplete) {
                // An incomplete scan can't prove the game is gone: keep its
                // registration until a later complete one.
                importedLog.optJSONObject(appName)?.let { kept.put(appName, it) }
                return@forEach
            }
            val entry = importedLog.optJSONObject(appName) ?: return@forEach
            val tree = File(entry.optString("folder"))
            val stored = StoreGameSidecar.read(tree)
            if (stored?.store == Store.EPIC && stored.extra["clientManaged"] == "true") {
                StoreGameSidecar.file(tree).delete()
                File(tree, StoreLaunch.LAUNCHER).delete()
            }
            AddedExes.drop(appContext, tree.path)
            SessionPrefs.addedGameStoredAppId(appContext, tree.path)?.let {
                SteamLiveShortcuts.remove(appContext, it)
            }
            changed = true
        }
        if (changed) {
            importsFile(appContext).atomicWrite(kept.toString(2))
            // Sync the Epic Steam shortcuts, then tell the library views.
            AddedGamesPublisher.later(appContext) {
                val epic = AddedGames.scan(appContext).filter { it.source == Store.EPIC.id }
                SteamLiveShortcuts.sync(appContext, (candidates + epic).distinctBy { it.guestExe }) {
                    it.source == Store.EPIC.id
                }
                StoresState.notifyLibraryChanged(appContext)
            }
        }
        return changed
    }

    /**
     * The installations in the client's log, keyed by installation id (or
     * artifact id), the newest record per key winning and deleted ones
     * dropped. The flag is false when the file or one of its lines could
     * not be read.
     */
    internal fun clientInstallations(file: File): Pair<List<JSONObject>, Boolean> {
        // A missing file means no installations, a read failure does not.
        if (!file.isFile) return emptyList<JSONObject>() to true
        var success = true
        val records = file.runCatching { readLines() }
            .getOrElse { return emptyList<JSONObject>() to false }
            .mapNotNull { line ->
                if (line.isBlank()) return@mapNotNull null
                runCatching { JSONObject(line) }.getOrNull() ?: run {
                    success = false
                    return@mapNotNull null
                }
            }.mapNotNull { event ->
                event.optString("installationId").ifEmpty { event.optString("artifactId") }
                    .takeIf { it.isNotEmpty() }?.let { it to event }
            }
        // Later records replace earlier ones; a deletion removes the entry.
        val latest = linkedMapOf<String, JSONObject>()
        records.forEach { (id, event) ->
            latest.remove(id)
            if (!event.optBoolean("deleted")) latest[id] = event
        }
        return latest.values.toList() to success
    }

    /**
     * One installation log record in item-manifest form; incomplete unless
     * the record is complete and for Windows.
     */
    internal fun manifestOf(
        record: JSONObject,
        title: String?,
    ): JSONObject {
        val location = record.optString("dir").trimEnd('/')
        val scanComplete = record.optBoolean("complete", false) && record.optString("platform") == "Windows"
        return JSONObject()
            .put("AppName", record.optString("artifactId").trim())
            .put("CatalogNamespace", record.optString("namespace"))
            .put("CatalogItemId", record.optString("itemId"))
            .put("InstallLocation", location)
            .put("LaunchExecutable", record.optString("launchExecutable"))
            .put("LaunchCommand", record.optString("launchCommand"))
            .put("AppVersionString", record.optString("version"))
            .put("SidecarDeploymentId", record.optJSONObject("sidecar")?.optString("deploymentId").orEmpty())
            .put("DisplayName", title?.takeIf(String::isNotBlank) ?: location.substringAfterLast('/'))
            .put("bIsIncompleteInstall", !scanComplete)
    }

    /**
     * Brings the guest's launcher view up to date with TaldeVik's Epic
     * installs (no-op when the runtime isn't installed). Returns whether a
     * registration changed.
     */
    @Synchronized
    fun sync(context: Context): Boolean {
        val appContext = context.applicationContext
        if (!LinuxRuntime.isInstalled(appContext)) return false
        runCatching { importClientGames(appContext) }.onFailure {
            Log.w(TAG, "client library scan failed: ${it.javaClass.simpleName}")
        }
        val installs = installs(appContext)
        var write = false
        val manifests = manifestsDir(appContext)
        val ledger = ledgerFile(appContext)
        val registered = runCatching { JSONObject(ledger.readText()) }.getOrDefault(JSONObject())
        // Rebuilt from scratch, so uninstalled games drop out.
        val nextRegistry = JSONObject()
        val tags = runCatching { EpicInstallTags.tagsForDevice() }.getOrDefault(emptyList())
        val token by lazy {
            runCatching { EpicCredentialStore.getValidAccessToken(appContext) }.getOrNull()
        }
        try {
            manifests.mkdirs()
            installs.forEach { install ->
                val guid = guid(install.appName)
                val ledgerEntry = registered.optJSONObject(install.appName)
                // The ownership flag is looked up once and then kept in the
                // ledger; a failed lookup leaves it out and retries later.
                val owned = if (ledgerEntry != null && ledgerEntry.has("ownership")) {
                    ledgerEntry.optBoolean("ownership")
                } else {
                    token?.let { ownershipToken(it, install) }
                }
                if (ledgerEntry?.optString("signature") != install.signature) write = true
                val file = File(manifests, "$guid.item")
                file.atomicWrite(item(install, tags, owned == true).toString(2))
                runCatching { egstore(install, guid) { token } }.onFailure {
                    Log.w(TAG, "${install.appName}: .egstore not written (${it.javaClass.simpleName})")
                }
                nextRegistry.put(
                    install.appName,
                    JSONObject().put("guid", guid).put("signature", install.signature).apply {
                        if (owned != null) put("ownership", owned)
                    },
                )
                // Apply the launch manifest's arguments to the sidecar and
                // refresh its launcher.
                StoreGameSidecar.read(install.folder)?.let { game ->
                    val args = runCatching { manifestArgs(install, guid) }.getOrNull()
                    val refreshed = args?.let { withLaunchArgs(game, it) } ?: game
                    if (refreshed !== game) refreshed.write(install.folder)
                    StoreLaunch.refreshLauncher(install.folder, refreshed)
                }
            }
            // Uninstalled (or excluded) games.
            registered.keys().asSequence().toList().forEach { appName ->
                if (!nextRegistry.has(appName)) {
                    File(manifests, "${guid(appName)}.item").delete()
                    write = true
                }
            }
            val aggregate = aggregateFile(appContext)
            val removed = registered.keys().asSequence().filterNot(nextRegistry::has).toSet()
            val current = runCatching { JSONObject(aggregate.readText()) }.getOrNull()?.apply {
                optJSONArray("InstallationList")?.let { list ->
                    val left = (0 until list.length()).mapNotNull { list.optJSONObject(it) }.filterNot { entry ->
                        entry.optString("AppName").ifEmpty { entry.optString("ArtifactId") } in removed
                    }
                    put("InstallationList", JSONArray(left))
                }
            }
            aggregate.atomicWrite(aggregateFromManifests(manifests, installs, current).toString(2))
            ledger.atomicWrite(nextRegistry.toString(2))
            // A changed registration drops the import marker, so the
            // launcher rescans installed games.
            if (write) {
                if (importMarker(appContext).delete()) {
                    Log.i(TAG, "the launcher rescans installed games at its next start")
                }
            }
        } catch (err: Exception) {
            Log.w(TAG, "registration failed: ${err.javaClass.simpleName}: ${err.message}")
        }
        return write
    }

    /**
     * The launch arguments from the game's `.egstore` launch manifest, as
     * reported by the native inspector, or null when there is no manifest
     * or it belongs to another build.
     */
    private fun manifestArgs(install: Install, guid: String): List<String>? {
        val raw = java.io.File(install.folder, ".egstore/$guid.manifest")
            .takeIf { it.isFile }
            ?.readBytes()
            ?: return null
        val reply = org.json.JSONObject()
            .put("", "launch")
            .let { EpicNative.inspect(raw, it) }
            ?: return null
        // Never apply arguments from a different build than the installed one.
        val manifestVersion = reply.optString("buildVersion")
        if (install.version.isNotEmpty() && manifestVersion != install.version) return null
        val reported = reply.optJSONArray("args") ?: return null
        return List(reported.length(), reported::optString).filter { it.isNotEmpty() }
    }

    /** A launch command split into arguments by the native core, empty ones dropped. */
    private fun commandArgs(command: String): List<String> {
        if (command.isBlank()) return emptyList()
        val input = org.json.JSONObject().put("command", command)
        return EpicNative.call("launch.split", input)
            ?.optJSONArray("args")?.let { args ->
                List(args.length(), args::optString)
            }
            ?.filter { it.isNotEmpty() }
            .orEmpty()
    }

    internal fun withLaunchArgs(sidecar: StoreGameSidecar, args: List<String>): StoreGameSidecar {
        // The arguments added by an earlier call are kept under LAUNCH_ARGS,
        // so they are replaced instead of piling up.
        val metadata = sidecar.extra[LAUNCH_ARGS].orEmpty()
            .split(*charArrayOf()).filter { it.isNotEmpty() }
        val inheritedMetadata = sidecar.args.filter { it !in metadata }
        val nextMetadata = args.filterNot { it in inheritedMetadata }
        val merged = (inheritedMetadata + nextMetadata).toMutableList()
        val extra = sidecar.extra.toMutableMap()
        if (nextMetadata.isEmpty()) extra.remove(LAUNCH_ARGS)
        else extra[LAUNCH_ARGS] = nextMetadata.joinToString("\n")
        if (merged == sidecar.args && extra == sidecar.extra) return sidecar
        return sidecar.copy(args = merged, extra = extra)
    }

    private fun ownershipToken(token: String, install: Install): Boolean? =
        runCatching {
            EpicApiClient.getCustomAttribute(
                token, install.namespace, install.catalogItemId, "OwnershipToken",
            )
        }.getOrNull()?.let { it.trim().lowercase() == "true" }

    /**
     * The `.egstore/` folder beside the game: the `.mancpn` catalog marker
     * plus the launch manifest, downloaded when missing and matching the
     * installed version (best-effort).
     */
    private fun egstore(install: Install, guid: String, token: () -> String?) {
        val dir = File(install.folder, ".egstore").apply { mkdirs() }
        File(dir, "$guid.mancpn").atomicWrite(
            JSONObject()
                .put("FormatVersion", 0)
                .put("AppName", install.appName)
                .put("CatalogItemId", install.catalogItemId)
                .put("CatalogNamespace", install.namespace)
                .toString(2),
        )
        val manifest = File(dir, "$guid.manifest")
        if (manifest.isFile && manifest.length() > 0) return
        val accessToken = token() ?: return
        val manifestJson = EpicApiClient.getManifestApiJson(
            accessToken, install.namespace, install.catalogItemId, install.appName,
        ) ?: return
        val buildVersion = runCatching { JSONObject(manifestJson).optString("buildVersion") }.getOrDefault("")
        if (install.version.isNotEmpty() && buildVersion != install.version) return
        val downloaded = EpicDownloadManager.downloadManifest(
            manifestJson, EpicDownloadManager.parseCdnUrls(manifestJson),
        ) ?: return
        val temp = File(dir, "$guid.manifest.tmp")
        temp.writeBytes(downloaded)
        if (!temp.renameTo(manifest)) temp.delete()
    }

    /** Write only when the content changed, atomically (tmp + rename). */
    private fun File.atomicWrite(content: String) {
        if (runCatching { readText() }.getOrNull() == content) return
        parentFile?.mkdirs()
        val temp = File(parentFile, "$name.tmp")
        temp.writeText(content)
        if (!temp.renameTo(this)) {
            // Non-atomic fallback.
            delete()
            if (!temp.renameTo(this)) throw IOException("could not write $name")
        }
    }
}
