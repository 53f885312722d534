package com.taldevik.launcher.stores

import android.content.Context
import android.os.Environment
import android.os.storage.StorageManager
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import java.io.File

/**
 * Where store games are installed. Each volume the app can write to gives one root: the app's
 * folder on the shared (internal) storage, and its folder on every removable card or drive that is
 * mounted ([Context.getExternalFilesDirs]). Under a root each store has its folder
 * ([storeDir]) and each game a folder in it ([folderFor]).
 */
object StoreInstallRoot {
    private const val GAMES = "games"

    /** Where the guest sees the shared storage (LinuxRuntime binds it there). */
    private const val GUEST_EXTERNAL = "/sdcard"

    /** Where the guest sees a removable root: this prefix and the volume's name. */
    private const val GUEST_REMOVABLE = "/mnt/taldevik-"

    /** An install root: [root] on a volume named [label], with [freeBytes] free (-1 when unknown). */
    data class Target(val root: File, val label: String, val freeBytes: Long, val removable: Boolean)

    /** The root on the internal (shared) storage; the app's own files folder when there is none. */
    fun internalRoot(context: Context): File =
        File(context.getExternalFilesDirs(null).firstOrNull() ?: context.filesDir, GAMES)

    /** The internal root first, then one per mounted removable volume. */
    fun targets(context: Context): List<Target> {
        val internal = internalRoot(context)
        val removable = context.getExternalFilesDirs(null).drop(1).filterNotNull().filter {
            Environment.getExternalStorageState(it) == Environment.MEDIA_MOUNTED &&
                runCatching { Environment.isExternalStorageRemovable(it) }.getOrDefault(false)
        }
        return listOf(Target(internal, context.getString(R.string.storage_default_internal), availableBytes(internal), false)) +
            removable.map { dir ->
                val volume = context.getSystemService(StorageManager::class.java)
                val label = runCatching { volume?.getStorageVolume(dir)?.getDescription(context) }.getOrNull()
                val root = File(dir, GAMES)
                Target(root, label?.takeIf { it.isNotBlank() } ?: volumeName(root), availableBytes(root), true)
            }
    }

    /** The target new installs go to by the default storage setting; null for "ask" or when its volume is missing. */
    fun defaultTarget(context: Context): Target? = when (SessionPrefs.defaultStorage(context)) {
        "internal" -> targets(context).first()
        "external" -> folderTarget(context) ?: targets(context).firstOrNull { it.removable }
        else -> null
    }

    /** The chosen default storage folder as a target; null when none is chosen or it is gone. */
    fun folderTarget(context: Context): Target? =
        SessionPrefs.defaultStorageFolder(context).takeIf { it.isNotBlank() }?.let(::File)?.takeIf(File::isDirectory)
            ?.let { Target(it, it.name, availableBytes(it), true) }

    /** The root last chosen for store installs, or null when none was. */
    fun libraryRoot(context: Context): File? =
        SessionPrefs.storesInstallTarget(context).takeIf { it.isNotEmpty() }?.let(::File)

    fun storeDir(root: File, store: Store): File = File(root, store.id)

    /** A folder name for a game: its title with characters file systems refuse left out, else its id. */
    fun folderName(title: String, id: String): String {
        val name = title.replace(Regex("[\\\\/:*?\"<>|\\p{Cntrl}]"), " ")
            .replace(Regex("\\s+"), " ").trim().trimEnd('.').take(80).trim()
        return name.ifEmpty { id.replace(Regex("[^A-Za-z0-9._-]"), "_") }
    }

    /**
     * The folder [store]'s game [id] installs into under [root]: the one that already holds its
     * record, else one named after [title]; a name taken by another game gets the id added.
     */
    fun folderFor(context: Context, store: Store, id: String, title: String, root: File): File {
        val dir = storeDir(root, store)
        dir.listFiles { f -> f.isDirectory }?.firstOrNull { f ->
            StoreGameSidecar.read(f)?.let { it.store == store && it.id == id } == true
        }?.let { return it }
        val named = File(dir, folderName(title, id))
        val taken = StoreGameSidecar.read(named)?.let { it.store != store || it.id != id } == true
        return if (taken) File(dir, "${named.name} ${folderName("", id)}") else named
    }

    /** Every game folder in every store folder of every root. */
    fun gameFolders(context: Context): List<File> = targets(context).flatMap { target ->
        Store.entries.flatMap { store ->
            storeDir(target.root, store).listFiles { f -> f.isDirectory && !f.name.startsWith(".") }.orEmpty().toList()
        }
    }

    /** The name of the volume [file] is on, for the downloads list. */
    fun labelFor(context: Context, file: File): String {
        val targets = targets(context)
        return targets.firstOrNull { it.removable && onVolume(file, it.root) }?.label ?: targets.first().label
    }

    fun isRemovable(context: Context, file: File): Boolean =
        targets(context).any { it.removable && onVolume(file, it.root) }

    /** Free bytes where [file] is, or on its nearest existing parent; -1 when nothing can be read. */
    fun availableBytes(file: File): Long {
        var at: File? = file.absoluteFile
        while (at != null && !at.exists()) at = at.parentFile
        return at?.usableSpace ?: -1
    }

    /** True when [required] bytes do not fit in [available]; an unknown free space (-1) never refuses. */
    fun insufficientSpace(required: Long, available: Long): Boolean = available >= 0 && required > available

    /** A folder on the internal storage for [store]'s downloads of [id] before they are unpacked. */
    fun scratchDir(context: Context, store: Store, id: String): File =
        File(internalRoot(context), ".scratch/${store.id}/${id.replace(Regex("[^A-Za-z0-9._-]"), "_")}")

    /** Each removable root with the path the guest sees it at. */
    fun externalRoots(context: Context): List<Pair<File, String>> =
        targets(context).filter { it.removable }.map { it.root to GUEST_REMOVABLE + volumeName(it.root) }

    /** The bind specs ("host:guest") that show the removable roots to a guest program. */
    fun externalBindSpecs(context: Context): List<String> =
        externalRoots(context).filter { (root, _) -> root.isDirectory || root.mkdirs() }
            .map { (root, guest) -> "${root.path}:$guest" }

    /** The removable roots for the Xbox downloader, which gets the same binds as other guest programs. */
    fun externalBindSpecsForXodus(context: Context): List<String> = externalBindSpecs(context)

    /** Where the Xbox downloader, given the shared storage and [externalBindSpecsForXodus], sees [folder]. */
    fun guestPathForXodus(context: Context, folder: File): String {
        val path = folder.absolutePath
        for ((root, guest) in externalRoots(context)) {
            if (path == root.path || path.startsWith(root.path + "/")) return guest + path.removePrefix(root.path)
        }
        val shared = Environment.getExternalStorageDirectory().absolutePath
        check(path.startsWith("$shared/")) { "${folder.path} is not on a storage the Xbox downloader sees" }
        return GUEST_EXTERNAL + path.removePrefix(shared)
    }

    /** The volume folder a root is on ("/storage/ABCD-1234" for its app folder on that card). */
    private fun volumeOf(root: File): String = root.path.substringBefore("/Android/")

    private fun volumeName(root: File): String = File(volumeOf(root)).name

    private fun onVolume(file: File, root: File): Boolean {
        val volume = volumeOf(root)
        return file.absolutePath == volume || file.absolutePath.startsWith("$volume/")
    }
}
