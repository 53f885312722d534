package com.taldevik.launcher.stores.battlenet

import android.content.Context
import android.util.Log

import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.download.DownloadEntry
import com.taldevik.launcher.stores.download.DownloadQueue

import java.io.File
import java.util.Locale
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicLong

import org.json.JSONException
import org.json.JSONObject

/**
 * Battle.net's own client, driven from here: its sign-in, the download of its installer, and the arguments and
 * request files handed over to its window.
 */
object BattleNetClient {

    private const val TAG = "BattleNetClient"

    /** The downloaded installer, under the Linux root. */
    private const val SETUP = "root/.cache/taldevik/battlenet/Battle.net-Setup.exe"

    /** Battle.net's own config — where it records who is signed in, and whether it signs in at start. */
    private const val CONFIG = "pfx/drive_c/users/steamuser/AppData/Roaming/Battle.net/Battle.net.config"

    /** Entry in [com.taldevik.launcher.stores.download.DownloadQueue] for the installer download. */
    const val DOWNLOAD_KEY = "battlenet:battlenet-client"
    const val DOWNLOAD_ID = "battlenet-client"

    /** Name, and prefix, of the request files left in a session folder for the open Battle.net. */
    const val REQUEST = "battlenet-request"

    /** Blizzard's latest installer. */
    const val INSTALLER_URL = "https://downloader.battle.net/download/getInstallerForGame?os=win&gameProgram=BATTLENET_APP&version=Live"

    /** A real installer is at least this many bytes. */
    const val MIN_SETUP = 1024L * 1024

    /** Single background thread for the file and account work. */
    private val work = Executors.newSingleThreadExecutor { Thread(it, DOWNLOAD_ID) }

    /** Monotonic suffix for request files, so writes within the same nanosecond tick cannot collide. */
    private val sequence = AtomicLong()

    /** Hands a line of arguments over to Battle.net's window. */
    @Volatile
    var opener: ((List<String>) -> Unit)? = null

    /** Where the installer lies, whether or not it is already there. */
    fun setup(context: Context): File = File(LinuxRuntime.rootDir(context), SETUP)

    /** Whether there is a downloaded installer: large enough and starting with the `MZ` magic. */
    internal fun setupReady(file: File): Boolean = runCatching {
        // The size test comes first, so a short or partial download is turned away without opening
        // the file; any read error counts as not ready.
        file.length() >= MIN_SETUP && file.inputStream().use { raw ->
            val magic = ByteArray(2)
            raw.read(magic) == 2 && magic[0] == 'M'.code.toByte() && magic[1] == 'Z'.code.toByte()
        }
    }.getOrDefault(false)

    /** The first saved account name, only when the config has `AutoLogin: "true"`. */
    internal fun account(config: String?): String? {
        // Config that is missing, unreadable or not JSON, or has no "Client" object, all mean
        // nobody is signed in.
        val client = config?.let { runCatching { JSONObject(it).optJSONObject("Client") }.getOrNull() }
            ?: return null
        if (client.optString("AutoLogin") != "true") return null
        // Only the first non-blank name is used, so ", a@b" gives "a@b" and an empty list gives
        // null.
        return client.optString("SavedAccountNames").split(',')
            .map { it.trim() }.firstOrNull { it.isNotEmpty() }
    }

    private fun config(context: Context): File = File(BattleNet.prefix(context), CONFIG)

    /** The account Battle.net signs in with automatically, masked; `null` when it is not installed or not signed in. */
    fun signedInAs(context: Context): String? = if (BattleNet.installed(context)) {
        account(runCatching { config(context).readText() }.getOrNull())?.let(StoreAccounts::maskEmail)
    } else {
        null
    }

    /**
     * Copies Battle.net's sign-in from its config into [StoreAccounts].
     * @return whether anything changed.
     */
    @Throws(JSONException::class)
    fun syncAccount(context: Context): Boolean {
        val seen = signedInAs(context)
        // The comparison is against the masked name, which is also what gets stored, so an
        // unchanged sign-in writes nothing and notifies nothing.
        if (seen == StoreAccounts.signedInAs(context, Store.BATTLENET)) return false
        if (seen == null) StoreAccounts.clear(context, Store.BATTLENET) else StoreAccounts.write(context, Store.BATTLENET, JSONObject().put("display_name", seen))
        Log.i(TAG, if (seen == null) "Battle.net is signed out" else "Battle.net is signed in")
        return true
    }

    /** Syncs the account in the background and refreshes the library when it changed. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        work.execute {
            // A failed sync counts as no change, so the library is not refreshed.
            if (runCatching { syncAccount(app) }.getOrDefault(false)) StoresState.notifyLibraryChanged(app)
        }
    }

    /**
     * Opens Battle.net to sign in, or queues the download of its installer when neither Battle.net nor a
     * downloaded installer is there.
     */
    fun signIn(context: Context) {
        val app = context.applicationContext
        work.execute {
            // The installer check reads the file, so it runs on the work thread rather than the
            // caller's.
            if (!BattleNet.installed(app) && !setupReady(setup(app))) {
                StoresState.post {
                    // Checked on the posted thread, right before enqueuing, so two quick sign-in
                    // taps queue the download only once.
                    if (DownloadQueue.isActive(DOWNLOAD_KEY)) return@post
                    DownloadQueue.enqueue(
                        app,
                        DownloadEntry(
                            store = Store.BATTLENET,
                            id = DOWNLOAD_ID,
                            name = app.getString(R.string.bnet_name),
                            location = StoreInstallRoot.labelFor(app, setup(app)),
                        ),
                    ) { SetupDownload(app) }
                    StoresState.openDownloads = true
                }
                return@execute
            }
            open(emptyList())
        }
    }

    /** Turns off Battle.net's automatic sign-in in its config, so it asks for a sign-in at its next start. */
    fun signOut(context: Context) {
        val config = config(context)
        try {
            // Without a "Client" section there is nothing to change
            val root = JSONObject(config.readText())
            // Only the "Client" section is edited, and the rest of the config is written back as
            // parsed.
            root.optJSONObject("Client")?.put("AutoLogin", "false") ?: return
            val literal = root.toString(4)
            // Staged beside the config and renamed over it, so Battle.net never reads a
            // half-written config; on any failure the old config stays as it was.
            val staged = File("${config.path}.taldevik")
            staged.writeText(literal)
            check(staged.renameTo(config))
            Log.i(TAG, "Battle.net will ask for a sign-in at its next start")
        } catch (e: Throwable) {
            Log.w(TAG, "Battle.net's sign-in kept: ${e.javaClass.simpleName}")
        }
    }

    /**
     * Leaves a request file with [args], one per line, in [sessionRoot] for the open Battle.net. It is written under a
     * temporary name and then renamed, so it is never read half written.
     */
    fun request(sessionRoot: File, args: List<String>): Boolean = runCatching {
        // Arguments are written one per line, so an argument holding a newline would split into
        // two on reading; the require fails and the request is reported as not left.
        require(args.all { '\n' !in it })
        val stamp = System.nanoTime()
        val name = String.format(
            Locale.ROOT,
            "$REQUEST.%020d",
            sequence.updateAndGet { maxOf(it + 1, stamp) },
        )
        val staged = File(sessionRoot, "$name.tmp")
        staged.writeText(args.joinToString("\n") + "\n")
        // The reader only matches the final name, so the file appears all at once; a failed rename
        // throws and the request counts as not left.
        check(staged.renameTo(File(sessionRoot, name)))
        Log.i(TAG, "handed ${args.firstOrNull()} to the open Battle.net")
    }.onFailure { Log.w(TAG, "Battle.net request not left: ${it.javaClass.simpleName}") }
        .isSuccess

    /** Deletes the request files left in [sessionRoot]. */
    fun clearRequests(sessionRoot: File) {
        // The bare name is matched too, besides the numbered ones; the leftover ".tmp" files also
        // start with the prefix and are deleted along with them.
        sessionRoot.listFiles { it.name == REQUEST || it.name.startsWith("$REQUEST.") }
            ?.forEach { it.delete() }
    }

    /** Hands [args] to [opener] through [StoresState.post]. */
    fun open(args: List<String>) = StoresState.post { opener?.invoke(args) }

    /** The `--library` argument pointing Battle.net at its folder under [root], when that folder has a guest path. */
    fun library(context: Context, root: File = preferred(context)): List<String> =
        AddedGames.guestPath(context, StoreInstallRoot.storeDir(root, Store.BATTLENET))
            ?.let { listOf("--library", it) } ?: emptyList()

    /** The chosen library root when it exists or can be made, otherwise the internal root. */
    internal fun preferred(context: Context): File {
        val chosen = StoreInstallRoot.libraryRoot(context)?.absolutePath
        // The chosen root is only used when it is among the current targets and is a directory or
        // can be created; otherwise installs go to the internal root.
        return StoreInstallRoot.targets(context)
            .firstOrNull { it.root.absolutePath == chosen && (it.root.isDirectory || it.root.mkdirs()) }
            ?.root
            ?: StoreInstallRoot.internalRoot(context)
    }

    /** Asks Battle.net to install [uid] into [root], opening its window. */
    fun installGame(context: Context, uid: String, root: File) {
        val app = context.applicationContext
        // Runs on the work thread because building the library argument may create the chosen root
        // folder.
        work.execute { open(library(app, root) + listOf("install-game", uid)) }
    }

    /** The installer has been downloaded: opens Battle.net and refreshes the library. */
    internal fun downloaded(context: Context) {
        Log.i(TAG, "Battle.net's installer downloaded from Blizzard")
        open(emptyList())
        StoresState.post { StoresState.notifyLibraryChanged(context) }
    }
}
