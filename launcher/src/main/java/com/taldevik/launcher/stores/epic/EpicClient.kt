package com.taldevik.launcher.stores.epic

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.WebView
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.GameLaunchLink
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.runtime.RuntimeFileTree
import com.taldevik.launcher.session.NoSteamLaunch
import com.taldevik.launcher.session.SecondaryLibrary
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.SessionService
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.SteamStorage
import com.taldevik.launcher.stores.SteamLiveShortcuts
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoreLog
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.WebCookies
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue
import java.io.File
import java.net.HttpURLConnection
import java.net.Proxy
import java.net.URL
import java.util.concurrent.Executors
import java.util.zip.CRC32
import kotlin.text.Charsets
import org.json.JSONObject

/**
 * The Epic Games Launcher client inside the Linux runtime: its install and updates, its sign-in
 * hand-off, its Steam shortcut and the session state it reports.
 */
object EpicClient {

    private const val TAG = "EpicClient"

    private const val DATA = "root/.local/share/com.epicgames.eglv2"
    private const val AUTH = "auth/auth.json"
    private const val SETTINGS = "settings/app-settings.json"

    private const val STATE = "root/.local/share/taldevik-epic"

    private const val ICON = "epic-games-launcher.png"

    const val DOWNLOAD_ID = "epic-games-launcher"
    const val DOWNLOAD_KEY = "epic:epic-games-launcher"

    /** The program a launcher session runs. */
    const val PROGRAM = "/usr/local/bin/taldevik-epic"

    /** The program the launcher's Steam shortcut runs. */
    const val STEAM_LAUNCHER = "/usr/local/bin/taldevik-epic-steam"

    /** Minimum gap between two imports of the client's library. */
    private const val IMPORT_EVERY_MS = 15_000L

    /** The update check never asks more often than this. */
    private const val CHECK_EVERY_MS = 6 * 60 * 60 * 1000L

    private const val PREF_CHECKED = "client_checked_at"

    /** Marker of a sign-in the launcher answered automatically; removed on sign-out. */
    private const val AUTO_SIGN_IN = "auto-sign-in"

    /**
     * The app id Steam derives for the launcher shortcut: the CRC32 of the quoted exe joined to
     * the name, with the top bit set.
     */
    val shortcutAppId: Long = let {
        val crc = CRC32()
        crc.update("\"$STEAM_LAUNCHER\"$LAUNCHER_NAME".toByteArray(Charsets.UTF_8))
        crc.value or (1L shl 31)
    }

    /** The app id of the launcher's own shelf row. */
    const val LAUNCHER_APP_ID = 0

    /** Session marker present while the launcher's window is open. */
    const val OPEN = "epic-open"

    /** Session file holding the app id Steam has focused. */
    const val FOCUSED_APP = "steam-focused-app"

    /** Session marker present while the launcher plays a game. */
    const val PLAYING = "epic-playing"

    /** The signed-out stamp. */
    private const val SIGNED_OUT = "signed-out"

    /** Cookie coordinates for forgetting the web sign-in. */
    private const val COOKIE_DOMAIN = ".epicgames.com"

    private val COOKIE_PATHS = listOf("/", "")
    private val COOKIE_URLS = listOf(
        "https://www.epicgames.com/id/login",
        "https://www.epicgames.com/",
        "https://epicgames.com/",
        "https://store.epicgames.com/",
        "https://accounts.epicgames.com/",
        "https://launcher.store.epicgames.com/",
    )

    data class Status(val installed: Boolean = false, val version: String? = null, val runtimeVersion: String? = null)

    var status by mutableStateOf(Status())
        private set
    @Volatile private var importedAt = 0L

    /** Set while a client uninstall runs; [install] does nothing meanwhile. */
    @Volatile var uninstalling = false

    private val work = Executors.newSingleThreadExecutor { Thread(it, "epic-client") }

    /** Everything the uninstaller removes from the state dir. */
    private val UNINSTALL_PATHS = listOf(
        "current.json", "app", "runtime", "downloads", "bin", "", "run", "logs",
        "status.json", "instance.json",
    )

    fun stateDir(context: Context): File = File(LinuxRuntime.rootDir(context), STATE)
    fun dataDir(context: Context): File = File(LinuxRuntime.rootDir(context), DATA)
    fun downloadsDir(context: Context): File = File(stateDir(context), "downloads")

    /** The guest path of a host file, or null when it is outside the runtime root. */
    fun guestPath(context: Context, file: File): String? {
        val root = LinuxRuntime.rootDir(context).absolutePath
        val path = file.absolutePath
        if (!path.startsWith("$root/")) return null
        return "/" + path.removePrefix("$root/")
    }

    /** Files are never trusted alone: the ready marker comes last, so a half-installed tree is invisible. */
    private fun ready(dir: File) = File(dir, ".taldevik-ready").isFile

    /** Whether an Epic account is signed in to hand to the launcher. */
    internal fun canHandOff(context: Context): Boolean =
        EpicCredentialStore.isLoggedIn(context.applicationContext)

    /**
     * Signs the launcher out too. The return says whether the launcher was signed in.
     */
    fun signOut(context: Context): Boolean {
        val app = context.applicationContext
        val auth = File(dataDir(app), AUTH)
        val was = launcherSignedIn(auth)
        if (was) runCatching { File(stateDir(app), SIGNED_OUT).writeText("${System.currentTimeMillis() / 1000}\n") }
        auth.delete()
        File(stateDir(app), AUTO_SIGN_IN).delete()
        Log.i(TAG, if (was) "signed the Epic Games Launcher out too" else "the Epic Games Launcher was already signed out")
        return was
    }

    /**
     * Whether the launcher holds an account: a non-empty prod.refresh_token. A missing or
     * unparsable auth.json counts as signed out.
     */
    internal fun launcherSignedIn(auth: File): Boolean = runCatching {
        !JSONObject(auth.readText()).optJSONObject("prod")?.optString("refresh_token").isNullOrEmpty()
    }.getOrDefault(false)

    /** Expires the Epic web sign-in cookies, on the main thread. */
    fun forgetWebSignIn() {
        Handler(Looper.getMainLooper()).post {
            runCatching {
                WebCookies.expire(COOKIE_URLS, COOKIE_DOMAIN, COOKIE_PATHS) { lines ->
                    Log.i(TAG, "cleared the Epic web sign-in ($lines cookie lines)")
                }
            }.onFailure { Log.w(TAG, "could not clear the Epic web sign-in: ${it.javaClass.simpleName}") }
        }
    }

    /** The cookies among `header`'s pairs to expire under our domain and paths. */
    internal fun expiredCookies(header: String?, host: String? = null): List<String> =
        WebCookies.expired(header, COOKIE_DOMAIN, COOKIE_PATHS, host)

    fun read(context: Context): Status {
        val app = context.applicationContext
        if (!LinuxRuntime.isInstalled(app)) return Status()
        val state = stateDir(app)
        val m = runCatching { JSONObject(File(state, "current.json").readText()) }.getOrNull()
        val version = m?.optString("app")?.ifEmpty { null }
        val runtimeVersion = m?.optString("runtime")?.ifEmpty { null }
        val installed = version != null && runtimeVersion != null &&
            ready(File(state, "app/$version")) && ready(File(state, "runtime/$runtimeVersion"))
        return Status(installed, version, runtimeVersion)
    }

    /** Re-reads the version file, and imports titles the launcher installed since the last look. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        work.execute {
            val now = runCatching { read(app) }.getOrNull() ?: return@execute
            if (now.installed && System.currentTimeMillis() - importedAt >= IMPORT_EVERY_MS) {
                importedAt = System.currentTimeMillis()
                runCatching { EpicClientLibrary.importClientGames(app) }
                    .onFailure { Log.w(TAG, "client library scan failed: ${it.javaClass.simpleName}") }
            }
            StoresState.post { if (status != now) status = now }
        }
    }

    /**
     * Refreshes the status, syncs the library and, at most every [CHECK_EVERY_MS], checks for a
     * newer client and queues it.
     */
    fun ensure(context: Context) {
        val app = context.applicationContext
        if (!LinuxRuntime.isInstalled(app)) { refresh(app); return }
        work.execute {
            val settled = read(app)
            StoresState.post { if (status != settled) status = settled }
            if (DownloadQueue.isActive(DOWNLOAD_KEY) || !settled.installed) return@execute
            syncLibrary(app)
            val prefs = EpicPrefs.get(app)
            val now = System.currentTimeMillis()
            if (now - prefs.getLong(PREF_CHECKED, 0) < CHECK_EVERY_MS) return@execute
            val source = EpicClientSources.launcher()
            prefs.edit().putLong(PREF_CHECKED, if (source?.version != null) now else 0).apply()
            val after = read(app)
            StoresState.post { if (status != after) status = after }
            if (updateWanted(after, source?.version)) StoresState.post { enqueue(app) }
        }
    }

    /**
     * The re-fetch rule: an installed client whose version is not the latest. An unknown latest
     * version never triggers it.
     */
    internal fun updateWanted(current: Status, latest: String?): Boolean =
        current.installed && latest != null && latest != current.version

    fun install(context: Context) {
        val app = context.applicationContext
        if (status.installed || uninstalling) return
        enqueue(app)
    }

    /** Merges the client's own library into the shelf, except while the launcher is running. */
    private fun syncLibrary(app: Context) {
        if (launcherRunning(app)) return
        EpicClientLibrary.sync(app)
    }

    private fun enqueue(app: Context) {
        if (DownloadQueue.isActive(DOWNLOAD_KEY)) return
        DownloadQueue.enqueue(
            app,
            DownloadEntry(
                store = Store.EPIC,
                id = DOWNLOAD_ID,
                name = app.getString(R.string.epic_client_title),
                location = StoreInstallRoot.labelFor(app, stateDir(app)),
            ),
        ) { EpicClientInstaller(app) }
    }

    internal fun installed(context: Context) {
        val app = context.applicationContext
        EpicPrefs.get(app).edit().putLong(PREF_CHECKED, System.currentTimeMillis()).apply()
        refresh(app)
        work.execute { syncLibrary(app) }
    }

    /** Syncs the client's library after it changed, when the client is installed. */
    fun libraryChanged(context: Context) {
        val app = context.applicationContext
        work.execute {
            if (read(app).installed) syncLibrary(app)
        }
    }

    /** The game id Steam uses for a non-Steam shortcut's app id. */
    fun gameId(appId: Long): String = ((appId shl 32) or (1L shl 25)).toULong().toString()

    /** The Steam entry for the launcher itself; null before the client exists. */
    fun steamListing(context: Context): JSONObject? {
        val now = read(context)
        if (!now.installed) return null
        val entry = JSONObject()
            .put("name", LAUNCHER_NAME).put("", STEAM_LAUNCHER).put("folder", STEAM_DIR)
            .put("dir", STEAM_DIR).put("appid", shortcutAppId).put("seen", 0).put("native", true)
        val icon = icon(context, now.version)?.let { guestPath(context, it) }
        if (icon != null) entry.put("", JSONObject().put("icon", icon))
        return entry
    }

    /** The non-Steam shortcut for the launcher, under [shortcutAppId]. */
    fun steamLauncherId(context: Context): Long? =
        SteamLiveShortcuts.ensure(context, LAUNCHER_NAME, STEAM_LAUNCHER, STEAM_DIR, seen = false, appId = shortcutAppId)

    fun icon(context: Context, version: String?): File? = version?.let {
        File(stateDir(context), "app/$it/$ICON").takeIf { file -> file.isFile }
    }

    /** The launcher's own shelf row; null while the client is not installed. */
    fun launcherEntry(
        context: Context,
        name: String,
        current: Status = this.status,
        art: File? = icon(context, current.version),
    ): Library.SteamGame? = current
        .takeIf { it.installed }
        ?.let { Library.SteamGame(LAUNCHER_APP_ID, name, art, "epic-launcher", 0L, source = Store.EPIC.id) }

    private fun steamSession(): Boolean =
        SessionState.running && !SessionState.stopRequested && SessionState.mode == "steam"

    fun launcherSession(): Boolean =
        SessionState.running && !SessionState.stopRequested && SessionState.mode == "run" &&
            SessionState.program == PROGRAM

    /**
     * Removes the client's files from the state dir, every path even when an earlier one fails.
     * True when everything went and the client no longer reads as installed.
     */
    fun uninstall(context: Context): Boolean {
        val app = context.applicationContext
        val state = stateDir(app)
        DownloadQueue.clear(app, DOWNLOAD_KEY)
        val cleared = UNINSTALL_PATHS.map { File(state, it) }.map { RuntimeFileTree.deleteWhatCan(it, null) }.all { it }
        val now = read(app)
        StoresState.post { status = now }
        Log.i(TAG, if (cleared) "uninstalled the Epic Games Launcher" else "could not remove every Epic Games Launcher file")
        return cleared && !now.installed
    }

    /** Whether the launcher's window is open in a Steam or launcher session. */
    fun launcherRunning(context: Context): Boolean =
        (steamSession() || launcherSession()) && File(LinuxRuntime.sessionRoot(context), OPEN).exists()

    /**
     * Whether the launcher holds the screen. In a Steam session the open marker may name the
     * app id it runs under (digits only, longer than one character); otherwise the shortcut's
     * id is assumed, and that id must be the one Steam has focused.
     */
    fun launcherFocused(context: Context): Boolean {
        val root = LinuxRuntime.sessionRoot(context)
        if (launcherSession()) return File(root, OPEN).exists()
        if (!steamSession()) return false
        val id = runCatching { File(root, OPEN).readText().trim() }.getOrNull() ?: return false
        val focused = runCatching { File(root, FOCUSED_APP).readText().trim() }.getOrNull() ?: return false
        val app = id.takeIf { it.length > 1 && it.all(Char::isDigit) }
        return focused == (app ?: shortcutAppId.toString())
    }

    fun playing(context: Context): Boolean = File(LinuxRuntime.sessionRoot(context), PLAYING).exists()

    /**
     * Whether FEX is available: in the runtime itself, or in the Steam install of the FEX app in
     * any Steam library, under any of its known prefixes.
     */
    fun fexReady(context: Context): Boolean {
        val rootDir = File(LinuxRuntime.rootDir(context), FEX_DIR)
        if (File(rootDir, "FEXServer").isFile && fexBinary(rootDir)) return true
        return Library.steamLibraries(context).any { (steamRoot, _) ->
            val acf = File(steamRoot, "steamapps/appmanifest_$FEX_APP.acf")
            val installDir = runCatching { SteamStorage.parseManifest(acf, acf.readText())?.installDir }.getOrNull()
            val libraries = listOf(steamRoot, SecondaryLibrary.privateRoot(context.filesDir, steamRoot))
            listOfNotNull(installDir, FEX_DIR).distinct().any { name ->
                libraries.any { library ->
                    val tree = File(library, "steamapps/common/$name")
                    FEX_PREFIXES.any { fexBinary(File(tree, "${it}bin")) }
                }
            }
        }
    }

    private fun fexBinary(bin: File) = File(bin, "").isFile || File(bin, "FEXInterpreter").isFile

    /** Writes the marker that asks for FEX to be installed through Steam. */
    fun requestFex(context: Context) {
        runCatching {
            val marker = File(LinuxRuntime.rootDir(context), FEX_WANTED)
            marker.parentFile?.mkdirs()
            marker.writeText("1\n")
        }.onFailure { Log.w(TAG, "could not ask Steam for FEX: ${it.javaClass.simpleName}") }
    }

    /**
     * Points the launcher's default install folder at our Epic folder on the preferred install
     * root, unless the launcher was configured with a folder of its own. Returns the folder the
     * launcher installs to, or null when none could be chosen.
     */
    fun prepareInstallDir(context: Context): String? {
        val app = context.applicationContext
        // Every install root whose Epic folder the guest can reach: root path to (folder, guest path).
        val roots = StoreInstallRoot.targets(app).mapNotNull { target ->
            val dir = StoreInstallRoot.storeDir(target.root, Store.EPIC)
            AddedGames.guestPath(app, dir)?.let { target.root.absolutePath to (dir to it) }
        }.toMap()
        if (roots.isEmpty()) return null
        val defaultRoot = StoreInstallRoot.defaultTarget(app)?.root?.absolutePath
        val (folder, guest) = defaultRoot?.let { roots[it] }
            ?: roots[SessionPrefs.storesInstallTarget(app)]
            ?: roots[StoreInstallRoot.internalRoot(app).absolutePath]
            ?: roots.values.first()
        val settings = File(dataDir(app), SETTINGS)
        val json = runCatching { JSONObject(settings.readText()) }.getOrNull() ?: JSONObject()
        val configured = json.optString("defaultInstallDir").trimEnd(*charArrayOf())
        // External storage is the chosen default but is not available right now.
        val offline = SessionPrefs.defaultStorage(app) == "external" && defaultRoot == null
        if (offline && configured.isNotEmpty() &&
            (configured.startsWith("/mnt/taldevik-") || configured.startsWith("/root/Storage/"))
        ) {
            Log.w(TAG, "the configured external storage is disconnected; keeping $configured")
            return configured
        }
        if (offline && configured.isEmpty()) {
            Log.w(TAG, "the configured external storage is disconnected; not choosing an install folder")
            return null
        }
        // A folder of the launcher's own stays, unless it is one of our Epic folders or looks like
        // one on an external drive.
        if (configured.isNotEmpty() && configured != STOCK_INSTALL_DIR &&
            roots.values.none { it.second == configured } &&
            !(configured.endsWith("/${Store.EPIC.shortLabel}") &&
                (configured.startsWith("/mnt/taldevik-") || configured.startsWith("/root/Storage/")))
        ) return configured
        if (!folder.isDirectory && !folder.mkdirs()) return null
        if (configured == guest) return configured
        return runCatching {
            settings.parentFile?.mkdirs()
            val tmp = File(settings.path + ".tmp")
            tmp.writeText(json.put("defaultInstallDir", guest).toString(2))
            check(tmp.renameTo(settings))
            Log.i(TAG, "the Epic Games Launcher installs games to $guest")
            guest
        }.onFailure { Log.w(TAG, "could not set the launcher's install folder: ${it.javaClass.simpleName}") }
            .getOrNull()
    }

    /**
     * Hands a title the launcher wants to play to Steam, through the title's non-Steam shortcut.
     */
    fun playInSteam(context: Context, id: String): JSONObject {
        if (!steamSession()) return failed("no-steam")
        // Import first, so a title that only just appeared is found.
        runCatching { EpicClientLibrary.importClientGames(context) }
            .onFailure { Log.w(TAG, "client library scan failed: ${it.javaClass.simpleName}") }
        val game = steamShortcut(AddedGames.scan(context), id)
            ?: return failed("not-registered")
        if (NoSteamLaunch.enabled(context, NoSteamLaunch.settingsId(game))) return failed("no-steam-game")
        if (!AddedGames.inSteam(context, game.appId) ||
            SteamLiveShortcuts.known(context, game.appId) == false) return failed("not-in-steam")
        if (!SessionService.launchGame(context, gameId(game.appId))) return failed("busy")
        Log.i(TAG, "the Epic Games Launcher hands $id to Steam as ${gameId(game.appId)}")
        return JSONObject().put("", true)
    }

    /** Hands a Steam game the launcher asked for to the running Steam session. */
    fun runSteamGame(context: Context, id: String): JSONObject {
        if (!GameLaunchLink.validId(id)) return failed("")
        if (!steamSession()) return failed("no-steam")
        if (!SessionService.launchGame(context, id)) return failed("busy")
        Log.i(TAG, "the Epic Games Launcher hands Steam game $id to Steam")
        return JSONObject().put("", true)
    }

    private fun failed(reason: String): JSONObject = JSONObject().put("", false).put("reason", reason)

    /** The added Epic game with this store id, if any. */
    internal fun steamShortcut(games: List<AddedGames.Game>, id: String): AddedGames.Game? =
        games.firstOrNull { it.source == Store.EPIC.id && it.storeId == id }

    /**
     * The loopback redirect_uri of an Epic web authorize URL, or null when the URL is anything
     * else.
     */
    fun redirectOf(url: String): String? {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return null

        if (uri.scheme != "https" || uri.host !in SIGN_IN_HOSTS) return null
        if (uri.path?.startsWith("/id/authorize") != true) return null

        return runCatching { uri.getQueryParameter("redirect_uri") }.getOrNull()?.takeIf(::loopback)
    }

    /** Whether the URL is a plain http loopback address with a valid port and no user info. */
    fun loopback(url: String): Boolean {
        val uri = runCatching { Uri.parse(url) }.getOrNull() ?: return false

        return uri.scheme == "http" && uri.host in LOOPBACK &&
            uri.port in 1..0xFFFF && uri.userInfo == null
    }

    /**
     * Opens the launcher's sign-in request in our login screen. An automatic sign-in drops the
     * account prompt.
     */
    fun signIn(context: Context, url: String, auto: Boolean): Boolean {
        redirectOf(url) ?: return false

        context.startActivity(
            android.content.Intent(context, StoreLoginActivity::class.java)
                .putExtra("store", Store.EPIC.id)
                .putExtra("client_url", if (auto) withoutAccountPrompt(url) else url)
                .addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK),
        )

        Log.i(TAG, "sign-in for the Epic Games Launcher: ${StoreLog.redactUrl(url)}")
        return true
    }

    /** The URL without its prompt=select_account parameter. */
    internal fun withoutAccountPrompt(url: String): String {
        val query = url.substringAfter('?', "")

        if (query.isEmpty()) return url

        val kept = query.split(*charArrayOf()).filter { it != "prompt=select_account" }

        return when {
            kept.size == query.split(*charArrayOf()).size -> url
            else -> url.substringBefore('?') + if (kept.isEmpty()) "" else "?" + kept.joinToString("&")
        }
    }

    /**
     * Delivers the sign-in redirect to the launcher's loopback listener. True when it answered
     * with a 2xx or 3xx status.
     */
    fun deliver(url: String): Boolean {
        if (!loopback(url)) return false

        var door: HttpURLConnection? = null

        return try {
            val connection = URL(url).openConnection(Proxy.NO_PROXY) as HttpURLConnection
            door = connection

            connection.connectTimeout = 10_000
            connection.readTimeout = 15_000
            connection.instanceFollowRedirects = false

            val code = connection.responseCode

            runCatching { (if (code < 400) connection.inputStream else connection.errorStream)?.use { it.readBytes() } }

            Log.i(TAG, "sign-in handed to the launcher: HTTP $code")
            code in 200..399
        } catch (e: Exception) {
            Log.w(TAG, "the launcher's sign-in listener did not answer: ${e.javaClass.simpleName}")
            false
        } finally {
            runCatching { door?.disconnect() }
        }
    }

    /**
     * The login flow for a launcher sign-in URL, using the launcher's web view user agent when
     * it reports one.
     */
    internal fun loginFlow(url: String, browserAgent: String): StoreLoginActivity.Flow? {
        val redirect = redirectOf(url) ?: return null

        val agent = runCatching { EpicNative.call("auth.config")?.optString("webViewUserAgent") }
            .getOrNull().orEmpty().ifEmpty { browserAgent }

        return ClientLogin(url, redirect, agent)
    }

    private class ClientLogin(
        override val startUrl: String,
        private val redirect: String,
        override val userAgent: String,
    ) : StoreLoginActivity.Flow {
        override fun isRedirect(url: String) = url == redirect || url.startsWith("$redirect?") || url.startsWith("$redirect#")

        override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? =
            if (deliver(url)) null else activity.getString(R.string.epic_client_sign_in_failed)
    }

    private val SIGN_IN_HOSTS = setOf("www.epicgames.com", "epicgames.com")
    private val LOOPBACK = setOf("", "localhost")

    private const val LAUNCHER_NAME = "Epic Games Launcher"
    private const val STEAM_DIR = "/usr/local/bin"

    /** The Steam app whose install may carry FEX. */
    private const val FEX_APP = 3127680

    private const val FEX_DIR = ""

    /** The launcher's stock install folder; never kept as a chosen one. */
    private const val STOCK_INSTALL_DIR = "/root/Games"

    /** The prefixes under which a FEX tree may keep its bin directory. */
    private val FEX_PREFIXES = listOf("", "", "files/usr/", "files/")

    /** The marker that asks for the FEX install. */
    private const val FEX_WANTED = "root/.config/taldevik/fex-wanted"
}
