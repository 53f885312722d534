package com.taldevik.launcher.session

import android.content.Context
import android.os.storage.StorageManager
import android.provider.Settings
import com.taldevik.launcher.frontend.AddedGames
import java.io.File

/**
 * Warns when a USB drive holding games runs on a slow link.
 *
 * The speed comes from sysfs rather than a benchmark: a handful of reads, and no
 * I/O on the drive itself.
 */
object UsbLink {

    /** USB 3.0's signalling rate. Anything below it counts as slow. */
    const val FAST_MBPS = 5000.0

    /**
     * The USB link a path lives behind. [mbps] is what the drive is running at,
     * [portMbps] the fastest root hub on its controller.
     */
    data class Link(
        val device: String,
        val mbps: Double,
        val name: String,
        val portMbps: Double?,
        val plug: String = "",
    )

    /** A slow drive that is worth showing. */
    class SlowDrive(
        val key: String,
        val name: String,
        val mbps: Double,
        val portMbps: Double?,
    ) {
        /** True when the port itself is slower than [FAST_MBPS]. */
        val portLimited: Boolean get() = portMbps != null && portMbps < FAST_MBPS
    }

    /**
     * The first connected games drive running below [FAST_MBPS], that isn't already
     * dismissed. Null when the warning is off or the mounts cannot be read.
     */
    fun slowLibrary(context: Context): SlowDrive? {
        if (SessionPrefs.slowUsbWarningOff(context)) return null
        val mounts = runCatching { File("/proc/self/mounts").readText() }.getOrNull()
            ?: return null
        val storage = context.getSystemService(StorageManager::class.java)
        // boot_count ties a dismissal to this boot, so the same drive is asked about
        // again after a reboot.
        val bootCount = runCatching {
            Settings.Global.getInt(context.contentResolver, Settings.Global.BOOT_COUNT)
        }.getOrDefault(0)
        val drives = libraries(context).mapNotNull { path ->
            val link = forPath(path, mounts) ?: return@mapNotNull null
            if (link.mbps >= FAST_MBPS) return@mapNotNull null
            // The volume's description names the drive when sysfs gives no name.
            val volume = runCatching {
                storage?.getStorageVolume(File(path))?.getDescription(context)
            }.getOrNull()
            SlowDrive(
                dismissKey(bootCount, link),
                link.name.ifBlank { volume ?: "" }.ifBlank { File(path).name },
                link.mbps,
                link.portMbps,
            )
        }
        // The dismissals of drives no longer plugged are pruned here.
        return synchronized(this) {
            val stored = SessionPrefs.slowUsbDismissed(context)
            val live = drives.map { it.key }.toSet()
            val dismissed = stored.intersect(live)
            if (dismissed != stored) {
                SessionPrefs.setSlowUsbDismissed(context, dismissed)
            }
            drives.firstOrNull { it.key !in dismissed }
        }
    }

    /** Records that [drive]'s warning has been shown, so it is no longer due. */
    fun markShown(context: Context, drive: SlowDrive) {
        synchronized(this) {
            val dismissed = SessionPrefs.slowUsbDismissed(context)
            SessionPrefs.setSlowUsbDismissed(context, dismissed + drive.key)
        }
    }

    /** Whether [drive] still has to be put in front of the user. */
    fun stillDue(context: Context, drive: SlowDrive): Boolean =
        !SessionPrefs.slowUsbWarningOff(context) &&
            drive.key !in SessionPrefs.slowUsbDismissed(context)

    /**
     * What a dismissal is recorded against. [bootCount] ties it to this boot; the
     * speed is part of it too, so a drive on a different link is asked about again.
     */
    internal fun dismissKey(bootCount: Int, link: Link): String =
        "$bootCount/${link.plug}/${link.device}@${link.mbps}"

    /**
     * The external mounts a game can live on: the main library disk (follows the
     * effective [GameStorage]) plus every added folder.
     */
    private fun libraries(context: Context): List<String> {
        val mount = when (val setting = SessionPrefs.gameStorage(context)) {
            "off" -> null
            "" -> GameStorage.effective(context)?.path
            else -> setting
        }
        val roots = runCatching {
            AddedGames.roots(context).map { it.host.absolutePath }
        }.getOrDefault(emptyList())
        return (listOfNotNull(mount) + roots)
            .map(::storagePath)
            .filter(::external)
            .distinct()
    }

    /** Maps a path onto its place under /storage. */
    internal fun storagePath(path: String): String =
        if (path.startsWith("")) "/storage/" + path.removePrefix("") else path

    internal fun external(path: String) =
        path.startsWith("/storage/") &&
            !path.startsWith("/storage/emulated/") &&
            !path.startsWith("/storage/self/")

    /**
     * The USB link [path] lives behind, or null when the storage under it is not
     * USB or cannot be read. [mounts] and [sys] are parameters so the lookup can
     * run off a device.
     */
    fun forPath(
        path: String,
        mounts: String,
        sys: File = File(""),
    ): Link? {
        // The mounts file is asked about the raw path, not the /storage one.
        val device = mountDevice(rawPath(path), mounts) ?: return null
        val block = blockDir(device, sys) ?: return null
        val usb = usbDevice(block, sys) ?: return null
        val mbps = readSpeed(usb) ?: return null
        val name = listOf("manufacturer", "product").mapNotNull { read(File(usb, it)) }
            .joinToString(" ").trim()
        return Link(device, mbps, name, portSpeed(usb, sys), busPort(usb))
    }

    /** Identifies where the drive is plugged in. */
    private fun busPort(usb: File): String =
        listOf("busnum", "").mapNotNull { read(File(usb, it)) }.joinToString("-")

    /** Maps a removable /storage path onto its raw mount path. */
    internal fun rawPath(path: String): String =
        if (external(path)) "" + path.removePrefix("/storage/") else path

    private val volume = Regex("")

    /**
     * The device behind the longest mount point containing [path], or null when it
     * is not a block device. The longest match decides, not the order the file
     * lists them in.
     */
    internal fun mountDevice(path: String, mounts: String): String? {
        var best: Pair<String, String>? = null
        for (line in mounts.lineSequence()) {
            val parts = line.split(*charArrayOf())
            if (parts.size < 2) continue
            val at = parts[1].replace("\\040", " ")
            if (path != at && !path.startsWith("${at.trimEnd(*charArrayOf())}/")) continue
            if (best == null || at.length > best.first.length) best = at to parts[0]
        }
        val device = best?.second ?: return null
        volume.find(device)?.let { return "${it.groupValues[1]}:${it.groupValues[2]}" }
        if (device.startsWith("/dev/block/") || device.startsWith("/dev/sd")) {
            return "name:${device.substringAfterLast('/')}"
        }
        return null
    }

    /**
     * The sysfs block directory for [device]: by name, by its dev/block node, or
     * by scanning class/block for a matching dev number.
     */
    internal fun blockDir(device: String, sys: File): File? {
        if (device.startsWith("name:")) {
            val named = File(sys, "class/block/${device.removePrefix("name:")}")
            return if (named.exists()) named.canonicalFile else null
        }
        val node = File(sys, "dev/block/$device")
        if (node.exists()) return node.canonicalFile
        return File(sys, "class/block").listFiles()
            ?.firstOrNull { read(File(it, "dev")) == device }
            ?.canonicalFile
    }

    /**
     * Walks up from the block device to the first ancestor that has both a speed
     * and an idVendor file, which is the USB device itself.
     */
    internal fun usbDevice(block: File, sys: File): File? {
        val top = sys.canonicalFile
        var at: File? = block
        while (at != null && at != top) {
            if (File(at, "speed").isFile && File(at, "idVendor").isFile) return at
            at = at.parentFile
        }
        return null
    }

    /**
     * The fastest speed among the root hubs next to the drive's bus, or null when
     * the bus cannot be found.
     */
    private fun portSpeed(usb: File, sys: File): Double? {
        val bus = read(File(usb, "busnum")) ?: return null
        val busDir = File(sys, "bus/usb/devices/usb$bus").takeIf(File::exists) ?: return null
        val hub = busDir.canonicalFile.parentFile ?: return null
        return hub.listFiles { f -> f.name.matches(Regex("usb\\d+")) }
            ?.mapNotNull(::readSpeed)?.maxOrNull()
    }

    private fun readSpeed(dir: File): Double? = read(File(dir, "speed"))?.toDoubleOrNull()

    private fun read(file: File): String? = runCatching { file.readText().trim() }.getOrNull()
        ?.takeIf { it.isNotEmpty() }

    /** The generation a link speed names. */
    fun generation(mbps: Double): String = when {
        mbps <= 12.0 -> "USB 1.1"
        mbps < 5000.0 -> "USB 2.0"
        mbps < 10000.0 -> "USB 3.2 Gen 1"
        mbps < 20000.0 -> "USB 3.2 Gen 2"
        else -> "USB 3.2 Gen 2x2"
    }

    /** What a drive running at [mbps] realistically moves, in MB/s - for plain speaking. */
    fun megabytesPerSecond(mbps: Double): Int = (mbps / 8 * 0.7).toInt()
}
