/*
 * Downloads, verifies and unpacks named add-on archives into the app's files directory, keyed by a
 * content hash, and reports progress through a shared state flow. Callers start a background fetch
 * with ensure or block on await, which polls that state every 250 ms; refresh recomputes the state
 * from disk without fetching. install tries each URL in turn, extracts into a scratch directory,
 * checks the required files and writes a marker holding the hash. It then renames the directory
 * into place and prunes every other entry under the pack root.
 */
package com.taldevik.launcher.core

import android.content.Context
import android.util.Log
import java.io.File
import java.io.FileInputStream
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** A content-addressed payload whose identity is its sha256. */
class AddonPack(
    val name: String,
    private val sha256: String,
    val size: Long,
    private val required: List<String>,
    // Use any completed copy already on the device instead of the one named by sha256.
    private val reuseDeviceCopy: Boolean = false,
) {
    /**
     * An empty hash means this build ships no pack, so install refuses before any network call.
     */
    val available: Boolean get() = sha256.isNotEmpty()

    /**
     * Uses only a 16-character prefix of the hash, so a new hash yields a new release tag.
     */
    private val tag get() = "pack-$name-${sha256.take(16)}"

    /** primary first, PR build fallback second. */
    private fun urls(): List<String> = buildList {
        add("https://github.com/$REPO/releases/download/$tag/$name.tar.zst")
        // The fallback URL is added only when PR_NUMBER is positive; with the default 0 the list
        // holds just the primary URL.
        PR_NUMBER.takeIf { it > 0 }?.let {
            add("https://github.com/$PR_REPO/releases/download/pr-$it/$tag.tar.zst")
        }
    }

    private fun root(context: Context): File = File(context.filesDir, "addons/$name")

    /**
     * Each version lives in its own subdirectory of addons/<name>, keyed by version, so different
     * hashes never share files.
     */
    fun dir(context: Context): File = File(root(context), version(context))

    fun file(context: Context, relative: String): File = File(dir(context), relative)

    /**
     * Needs both a resolved version and the marker file; an interrupted extract never writes the
     * marker, so it counts as absent.
     */
    fun installed(context: Context): Boolean =
        version(context).isNotEmpty() && File(dir(context), COMPLETE).isFile

    /** The directory name under [root]: the expected sha256, or whatever completed copy is on hand. */
    private fun version(context: Context): String =
        if (!reuseDeviceCopy) sha256 else deviceCopy(context) ?: ""

    /** A prior install to adopt: a version dir whose `.complete` records its own name. The marker only lands after a full extract passed criteria, so a version vouched for by its own name holds the required files. */
    private fun deviceCopy(context: Context): String? = root(context)
        .listFiles().orEmpty()
        .filter { it.isDirectory }
        .filter { dirName ->
            runCatching { File(dirName, COMPLETE).readText().trim() }.getOrNull() == dirName.name &&
                required.all { File(dirName, it).isFile }
        }
        .maxByOrNull { it.lastModified() }
        ?.name

    /**
     * Leaves an in-flight download untouched and keeps Failed until a new attempt, so a refresh
     * neither hides progress nor clears an error.
     */
    fun refresh(context: Context): State {
        val current = mutableState.value
        if (current is State.Downloading) return current
        return when {
            installed(context) -> State.Ready
            current == State.Failed -> State.Failed
            else -> State.Missing
        }.also { mutableState.value = it }
    }

    /**
     * Starts as Missing in every process; refresh or ensure must run before it reflects what is on
     * disk.
     */
    private val mutableState = MutableStateFlow<State>(State.Missing)
    val state: StateFlow<State> = mutableState.asStateFlow()
    private val lock = Any()

    /** Starts the fetch in the background; [onReady] runs on success. */
    fun ensure(context: Context, onReady: (Context) -> Unit = {}) {
        val app = context.applicationContext
        // The installed check and the switch to Downloading share one lock, so concurrent ensure
        // calls launch at most one install.
        synchronized(lock) {
            if (installed(app)) { mutableState.value = State.Ready; return }
            if (mutableState.value is State.Downloading) return
            mutableState.value = State.Downloading(0f)
        }
        // Runs on the shared IO scope, whose supervisor job keeps one pack's failure from
        // cancelling another pack's install.
        scope.launch {
            runCatching { install(app) }
                .onFailure { Log.w(TAG, "$name: install failed", it) }
                .getOrDefault(false)
                .also {
                    // Exceptions were logged and turned into false above, so the state ends as
                    // Ready or Failed; onReady runs on the IO thread with the application context.
                    mutableState.value = if (it) State.Ready else State.Failed
                    if (it) onReady(app)
                }
        }
    }

    /** Synchronous ensure+wait; false when not installed and running() went false first. */
    /** [onState] reports the poll's current state from the caller's thread. */
    @JvmOverloads
    fun await(context: Context, running: () -> Boolean = { true }, onState: (State) -> Unit = {}): Boolean {
        // Returns at once, without touching the state, when the pack is already on disk.
        if (installed(context)) return true
        ensure(context)
        while (running()) {
            val current = state.value
            onState(current)
            when (current) {
                // Re-checks disk so Ready is trusted only when the marker is really there.
                State.Ready -> return installed(context)
                State.Failed -> return false
                else -> try {
                    // Interruption ends the wait with false but leaves the background install
                    // running.
                    Thread.sleep(250)
                } catch (e: InterruptedException) {
                    return false
                }
            }
        }
        return false
    }

    private fun install(context: Context): Boolean {
        if (!available) return false.also {
            Log.w(TAG, "$name: " + if (reuseDeviceCopy) "this build has no pack and none is installed" else "this build has no pack")
        }
        val root = root(context).apply { mkdirs() }
        // The archive sits beside the version directories, named by hash, and is deleted after
        // each attempt whether or not it verified.
        val archive = File(root, "$sha256.tar.zst")
        return urls().any { url ->
            // Strictly sequential + one archive, delete-on-failure: never two multi-MB parts on disk.
            val verified = Downloader.downloadFile(url, archive, true, sha256) { p ->
                mutableState.value = State.Downloading(p.coerceIn(0f, 1f))
            }
            // A failed or mismatched download is removed before the next URL is tried, so at most
            // one archive exists at a time.
            if (!verified) archive.delete()
            verified && run {
                // Extraction goes to a scratch directory that is cleared first, so leftovers from
                // a crashed attempt never mix in.
                val dest = File(root, "$sha256.partial").apply { deleteRecursively() }
                try {
                    // A false from extract returns false from install itself, so any remaining
                    // URLs are not tried.
                    if (!FileInputStream(archive).use { TarZst.extract(it, dest) }) return false
                    required.forEach {
                        check(File(dest, it).isFile) { "$name pack is incomplete" }
                    }
                    // The marker holds the hash, which deviceCopy later compares with the
                    // directory name before adopting a copy.
                    File(dest, COMPLETE).writeText(sha256)
                    // Clears any stale directory at the destination so the rename lands on an
                    // empty path.
                    val target = dir(context).apply { deleteRecursively() }
                    check(dest.renameTo(target)) { "could not move the $name pack into place" }
                } finally {
                    // After a successful rename dest no longer exists, so this only cleans up on
                    // failure paths.
                    dest.deleteRecursively()
                    archive.delete()
                }
                // Removes old versions and stray files, keeping only the directory named by this
                // hash.
                root.listFiles().orEmpty()
                    .filter { it.name != sha256 }.forEach { it.deleteRecursively() }
                true
            }
        }
    }

    /**
     * Downloading carries progress clamped to 0..1; Ready and Failed are where each attempt ends.
     */
    sealed interface State {
        data object Missing : State
        data class Downloading(val progress: Float) : State
        data object Ready : State
        data object Failed : State
    }

    companion object {
        private const val TAG = "AddonPack"
        const val COMPLETE = ".complete"
        private const val REPO = "example-org/addon-packs"
        private const val PR_REPO = "example-org/addon-builds"
        // PR build number; 0 means none.
        private const val PR_NUMBER = 0
        /**
         * One process-wide scope shared by every pack, on the IO dispatcher because downloads and
         * extraction block.
         */
        private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

        /**
         * JvmField exposes PROOT and DIRECTAUDIO as plain static fields to Java callers; TRACKING,
         * XBOX and COMET lack it and are reached through the companion.
         */
        @JvmField
        val PROOT = AddonPack(
            name = "proot",
            sha256 = "5e7d846a7a5dd6c18da664a970d6b93c0995efaaa3dc26ea89c5f6b5e8a62c20",
            size = 98518L,
            required = listOf("libproot.so", "libproot-loader.so"),
        )
        @JvmField
        val DIRECTAUDIO = AddonPack(
            name = "directaudio",
            sha256 = "fd65f0c1e68234cac18796cfd7d43dad46334988dad1eb20fc082952d83efa7e",
            size = 22574L,
            required = listOf(
                "linux-wine11/version.txt",
                "linux-wine11-systhread/version.txt",
            ),
        )
        val TRACKING = AddonPack(
            name = "tracking",
            sha256 = "6b033308a33575947b75eee0bab093bf7dd58c57f71ed81ddc09a859f4df8dde",
            size = 25493162L,
            required = listOf(
                "hand_landmarker.task",
                "hand_landmarker_lite.task",
                "pose_landmarker_lite.task",
                "libopencv_java4.so",
                "libmediapipe_tasks_jni.so",
            ),
        )
        val XBOX = AddonPack(
            name = "xbox",
            sha256 = "59420a98861213452f063d198cf34570bfcd7d59668696c517d84ccc7386822d",
            size = 14185622L,
            required = listOf("version", "xodus-cli", "xodus-service"),
        )
        val COMET = AddonPack(
            name = "comet",
            sha256 = "fdc66ee6ae44ccdb119e18ed4c5b86a0cca200dc10ddcd1958a55c32ca42937f",
            size = 4170846L,
            required = listOf("version", "comet"),
        )
    }
}
