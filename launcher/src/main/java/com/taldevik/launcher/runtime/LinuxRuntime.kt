/*
 * Locates the guest's folders in the app's private storage and in the proot pack, and assembles
 * proot command lines. prootPrefix gives the executable and base options, and binds lists the host
 * folders and makes their mount points. commandWithBinds joins both with the program and records
 * the binds, so lastBinds gives later helpers the same list. It also finds the host sensor files
 * for CPU and GPU temperature and for GPU load.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.core.AddonPack
import java.io.File

/**
 * The Linux guest: its root filesystem in the app's files, and the proot command lines that run
 * programs inside it with the host folders it needs bound in.
 */
object LinuxRuntime {
    /**
     * File names inside the proot pack, found through AddonPack.PROOT.
     */
    private const val PROOT = "libproot.so"
    private const val PROOT_LOADER = "libproot-loader.so"
    /** Where [sessionRoot] appears inside the guest. */
    private const val GUEST_SESSION = "/run/taldevik"
    private const val GUEST_EXTERNAL = "/sdcard"
    private const val GUEST_STEAM = "/root/.local/share/Steam"
    /**
     * The x64 Steam root sits under a home of its own in the guest, apart from the main Steam
     * root.
     */
    private const val GUEST_STEAM_X64 = "/root/.taldevik-x64/.local/share/Steam"
    /**
     * Each thermal_zoneN folder has a type file and a temp file. thermalZones sorts them by N as a
     * number, so thermal_zone10 follows thermal_zone2, and it skips zones whose type cannot be
     * read.
     */
    private const val THERMAL = "/sys/class/thermal"

    /** Host folders bound into the guest, as proot `host:guest` specs. */
    data class Binds(val specs: List<String>)

    /**
     * Set by every commandWithBinds call, from any thread; empty until the first one.
     */
    @Volatile private var last: List<String> = emptyList()

    /** The guest's root filesystem. */
    fun rootDir(context: Context): File = File(context.filesDir, "rootfs")

    /** Whether the root filesystem is in place; the installer moves it there only once complete. */
    fun isInstalled(context: Context): Boolean = rootDir(context).isDirectory

    /** The running session's shared folder, seen in the guest at [GUEST_SESSION]. */
    fun sessionRoot(context: Context): File = File(context.filesDir, "session")

    /** Logs of the runtime's tools and sessions. */
    fun logDir(context: Context): File = File(context.filesDir, "logs")

    /** The proot loader, handed to proot in PROOT_LOADER. */
    fun prootLoader(context: Context): File = AddonPack.PROOT.file(context, PROOT_LOADER)

    /** proot's scratch folder, handed to proot in PROOT_TMP_DIR. */
    fun prootTempDir(context: Context): File = File(context.cacheDir, "proot-tmp").apply { mkdirs() }

    /** LD_LIBRARY_PATH for proot itself: its pack folder, or "" while the pack is missing. */
    fun prootLibraryPath(context: Context): String =
        if (AddonPack.PROOT.installed(context)) AddonPack.PROOT.dir(context).path else ""

    /**
     * proot, its executable first, set up to run in [root] from [cwd] with the host's /dev, /proc
     * and /sys; with [asRoot] the guest sees uid 0. Callers append binds and the command.
     */
    fun prootPrefix(context: Context, root: File, cwd: String, asRoot: Boolean): MutableList<String> =
        mutableListOf(AddonPack.PROOT.file(context, PROOT).path, "--kill-on-exit").apply {
            if (asRoot) add("-0")
            // -r sets the guest root, and -w sets the starting folder inside it.
            addAll(listOf("-r", root.path, "-w", cwd))
            // Each of these host folders is bound at the same path, so guest programs see the
            // device's devices, processes and sensors.
            for (dir in listOf("/dev", "/proc", "/sys")) { add("-b"); add(dir) }
        }

    /**
     * The folders a guest program gets: the session folder, [external] storage, the Steam roots
     * kept outside the root filesystem (when given) and [extra] specs. Their mount points are
     * created in the root filesystem.
     */
    fun binds(
        context: Context,
        steamRoot: File?,
        x64SteamRoot: File?,
        external: File,
        extra: List<String>,
    ): Binds {
        // The order is session, external storage, whichever Steam roots are given, then extras;
        // with neither Steam root and no extras, the list holds two specs.
        val specs = buildList {
            add("${sessionRoot(context).path}:$GUEST_SESSION")
            add("${external.path}:$GUEST_EXTERNAL")
            steamRoot?.let { add("${it.path}:$GUEST_STEAM") }
            x64SteamRoot?.let { add("${it.path}:$GUEST_STEAM_X64") }
            addAll(extra)
        }
        val root = rootDir(context)
        // Only the session folder is created on the host side; the other host folders are used as
        // they are.
        sessionRoot(context).mkdirs()
        // The guest side of each spec, after its first colon, becomes a folder in the root
        // filesystem, e.g. "/sdcard" gives rootfs/sdcard.
        for (spec in specs) File(root, spec.substringAfter(':').removePrefix("/")).mkdirs()
        return Binds(specs)
    }

    /** The full proot command running [command] as root in [root] with [binds]; remembered for [lastBinds]. */
    fun commandWithBinds(context: Context, root: File, binds: Binds, command: List<String>): List<String> {
        // Recorded before the list is built, whether or not the caller starts the command.
        last = binds.specs
        // Every command runs from /root with uid 0.
        return prootPrefix(context, root, "/root", true).apply {
            for (spec in binds.specs) { add("-b"); add(spec) }
            addAll(command)
        }
    }

    /** [commandWithBinds] in the installed root with the standard [binds]. */
    fun command(
        context: Context,
        steamRoot: File?,
        x64SteamRoot: File?,
        external: File,
        command: List<String>,
    ): List<String> = commandWithBinds(
        context, rootDir(context), binds(context, steamRoot, x64SteamRoot, external, emptyList()), command,
    )

    /** The bind specs of the last command built, so later helpers see the same folders. */
    fun lastBinds(context: Context): List<String> = last

    /** Thermal zones of the CPU: those whose type names the CPU and that have a temperature. */
    fun cpuTempZones(): List<File> = thermalZones().filter { (type, dir) ->
        type.contains("cpu", ignoreCase = true) && File(dir, "temp").canRead()
    }.map { it.second }

    /** A readable GPU busy-percentage node (Adreno, then Mali), or null. */
    fun gpuLoadSource(): String? = listOf(
        "/sys/class/kgsl/kgsl-3d0/gpu_busy_percentage",
        "/sys/class/misc/mali0/device/utilization",
    ).firstOrNull { File(it).canRead() }

    /** The temperature node (millidegrees) of the first GPU thermal zone, or null. */
    fun gpuTempSource(): String? = thermalZones()
        .firstOrNull { (type, dir) -> type.contains("gpu", ignoreCase = true) && File(dir, "temp").canRead() }
        ?.let { File(it.second, "temp").path }

    /** (type, folder) of each thermal zone, in zone order. */
    private fun thermalZones(): List<Pair<String, File>> =
        (File(THERMAL).listFiles { f -> f.name.startsWith("thermal_zone") } ?: emptyArray())
            .sortedBy { it.name.removePrefix("thermal_zone").toIntOrNull() ?: Int.MAX_VALUE }
            .mapNotNull { dir -> runCatching { File(dir, "type").readText().trim() }.getOrNull()?.let { it to dir } }
}
