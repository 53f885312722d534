package com.taldevik.launcher.session

import android.os.Process
import java.io.File
import java.util.Locale

/**
 * Reads the device's RAM and swap counters and the memory of this process tree
 * from `/proc`.
 */
object MemoryReadout {

    data class Device(
        val totalKb: Long,
        val availableKb: Long,
        val swapTotalKb: Long,
        val swapFreeKb: Long,
    ) {
        /**
         * Clamped because the two counters come from one read but are not guaranteed consistent;
         * used is never negative.
         */
        val usedKb: Long get() = (totalKb - availableKb).coerceAtLeast(0)
        val swapUsedKb: Long get() = (swapTotalKb - swapFreeKb).coerceAtLeast(0)
    }

    /**
     * [gameKb] is memory belonging to processes running inside the game's WINE
     * prefix; [taldevikKb] is everything else in the process tree under the
     * root; [gpuKb] is KGSL GPU memory (null when it is not readable).
     */
    data class Split(val gameKb: Long, val taldevikKb: Long, val gpuKb: Long?)

    fun parseMeminfo(text: String): Device? {
        fun field(name: String): Long? {
            // The (?m) flag anchors ^ at each line start, so a name cannot match in the middle of
            // another line.
            val match = Regex("""(?m)^$name:\s+(\d+) kB""").find(text) ?: return null
            return match.groupValues[1].toLongOrNull()
        }
        val total = field("MemTotal") ?: return null
        val avail = field("MemAvailable") ?: return null
        /**
         * Devices without swap report 0/0, and usedKb then derives as 0.
         */
        return Device(total, avail, field("SwapTotal") ?: 0, field("SwapFree") ?: 0)
    }

    fun availableMb(): Long? =
        try { parseMeminfo(File("/proc/meminfo").readText())?.let { it.availableKb / 1024 } } catch (_: Throwable) { null }

    fun device(): Device? =
        try { parseMeminfo(File("/proc/meminfo").readText()) } catch (_: Throwable) { null }

    /** Walks the process tree under [root] (this process by default). */
    fun split(root: Int = Process.myPid()): Split {
        // pid -> ppid for the whole device.
        val parentOf = HashMap<Int, Int>()
        for (entry in File("/proc").listFiles().orEmpty()) {
            val pid = entry.name.toIntOrNull() ?: continue
            parentOf(pid)?.let { parentOf[pid] = it }
        }
        // This maps each parent to its children. Pids whose parent could not be read are left out,
        // so their subtrees are not walked.
        val childrenOf = parentOf.entries.groupBy({ it.value }, { it.key })
        var gameKb = 0L
        var taldevikKb = 0L
        val queue = ArrayDeque(listOf(root))
        val visited = HashSet<Int>()
        while (queue.isNotEmpty()) {
            val pid = queue.removeFirst()
            // A pid listed under two parents, or reused between the scan and the walk, is counted
            // only once.
            if (!visited.add(pid)) continue
            // A process that exits during the walk has no status; it adds nothing, but its
            // children are still queued.
            val status = try { File("/proc/$pid/status").readText() } catch (_: Throwable) { null }
            if (status != null) {
                val residentKb = residentKb(status)
                // The root is always counted as taldevik, even when its own environment carries
                // WINEPREFIX.
                val inGame = pid != root &&
                    (try { inWinePrefix(File("/proc/$pid/environ").readBytes()) } catch (_: Throwable) { false })
                if (inGame) {
                    gameKb += residentKb
                } else {
                    taldevikKb += residentKb
                }
            }
            childrenOf[pid]?.let { queue.addAll(it) }
        }
        return Split(gameKb, taldevikKb, gpuKb())
    }

    /** Parent pid from `/proc/<pid>/stat`; null when it cannot be read or parsed. */
    private fun parentOf(pid: Int): Int? {
        val stat = try { File("/proc/$pid/stat").readText() } catch (_: Throwable) { null } ?: return null
        // The comm field may itself contain ')', so anchor on the last one.
        val close = stat.lastIndexOf(')')
        if (close < 0) return null
        // Skips the ')' and the space after it. For "12 (a b) S 1 ..." the tail is "S 1 ...", and
        // field 1 is the ppid, 1.
        val start = close + 2
        if (start >= stat.length) return null
        // stat layout after the command: state(0) ppid(1) pgrp(2) ...
        return stat.substring(start).split(' ').getOrNull(1)?.toIntOrNull()
    }

    /** Driver-owned GPU buffers in kB; null when the counters are not readable. */
    private fun gpuKb(): Long? =
        try {
            File("/sys/class/kgsl/kgsl/page_alloc")
                .readText().trim().split(Regex("""\s+"""))[0].toLong() / 1024
        } catch (_: Throwable) {
            null
        }

    /**
     * Resident memory of a process from its `/proc/<pid>/status`: anonymous plus
     * shared (RssAnon + RssShmem). File-backed RSS is not counted.
     */
    fun residentKb(status: String): Long {
        fun field(name: String): Long =
            Regex("""(?m)^$name:\s+(\d+) kB""").find(status)?.groupValues?.get(1)?.toLongOrNull() ?: 0
        return field("RssAnon") + field("RssShmem")
    }

    /** True when [environ] (a NUL-separated /proc/<pid>/environ blob) has WINEPREFIX. */
    fun inWinePrefix(environ: ByteArray): Boolean {
        val marker = "WINEPREFIX=".toByteArray()
        var start = 0
        // The range includes environ.size so that a last entry with no trailing NUL is still
        // checked.
        for (i in 0..environ.size) {
            if (i == environ.size || environ[i] == 0.toByte()) {
                // Only a prefix match at an entry start counts, so a value that merely contains
                // "WINEPREFIX=" is ignored.
                if (i - start >= marker.size &&
                    (0 until marker.size).all { environ[start + it] == marker[it] }
                ) return true
                start = i + 1
            }
        }
        return false
    }

    /**
     * Used memory not attributed to the game, TaldeVik or the GPU, never below zero.
     */
    fun androidKb(device: Device, split: Split): Long =
        (device.usedKb - split.gameKb - split.taldevikKb - (split.gpuKb ?: 0)).coerceAtLeast(0)

    /**
     * Locale.US keeps a '.' decimal separator. For example 1,572,864 kB gives "1.5".
     */
    fun gb(kb: Long): String = String.format(Locale.US, "%.1f", kb / 1024.0 / 1024.0)
}
