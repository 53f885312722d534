package com.taldevik.launcher.hud

import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

/**
 * What the HUD shows, read straight off kernel files (/proc, /sys) or the
 * session's copies of them, and off the gpu-mem feed in the root filesystem.
 */
class MangoReadings(
    /** Session directory holding copies of kernel files such as `proc-stat`. */
    private val sessionDir: File,
    /** Root filesystem, for the gpu-mem feed. */
    private val rootDir: File,
) {
    /** Previous cumulative jiffies per source, for deltas. */
    private val cpuTimes = HashMap<String, LongArray>()
    /** Last percentage per source, reused when no time has passed. */
    private val cpuPercents = HashMap<String, Int>()

    class Cpu(val percent: Int, val perCore: IntArray)
    class Memory(val usedBytes: Long, val totalBytes: Long, val swapUsedBytes: Long, val swapTotalBytes: Long)
    class Battery(val percent: Int?, val watts: Float, val charging: Boolean)

    /** Overall and per-core usage from /proc/stat; null when it cannot be read. */
    @JvmOverloads
    fun cpu(stat: File = statFile()): Cpu? {
        val lines = runCatching { stat.readLines() }.getOrNull() ?: return null
        var overall: Int? = null
        val perCore = mutableListOf<Int>()
        for (line in lines) {
            // Only the leading cpu and cpuN lines are read; the first line that does not start
            // with "cpu" ends the scan.
            if (!line.startsWith("cpu")) break // the cpu lines come first
            val fields = line.split(WHITESPACE)
            // A line needs a name plus ten counters; shorter lines are skipped rather than read
            // with made-up zeros.
            if (fields.size < 11) continue
            val t = LongArray(10) { fields[it + 1].toLongOrNull() ?: 0L }
            val pct = cpuPercent(fields[0], t)
            if (fields[0] == "cpu") overall = pct else perCore += pct
        }
        // Without the aggregate "cpu" line the per-core values alone are not returned.
        val total = overall ?: return null
        return Cpu(total, perCore.toIntArray())
    }

    private fun statFile(): File {
        val session = File(sessionDir, "proc-stat")
        // /proc/stat is used when it can be read; the session copy is used only when /proc/stat
        // cannot be read and the copy exists.
        return if (File("/proc/stat").canRead() || !session.isFile) File("/proc/stat") else session
    }

    private fun cpuPercent(key: String, t: LongArray): Int {
        // user nice system idle iowait irq softirq steal guest guest_nice; user and nice
        // already include guest time, so it is split out. Busy excludes idle+iowait.
        val user = t[0] - t[8]
        val nice = t[1] - t[9]
        val system = t[2] + t[5] + t[6]
        val idle = t[3] + t[4]
        val guest = t[8] + t[9]
        val steal = t[7]
        // Index 5 is the total, which includes idle and iowait; indexes 0 to 4 are the busy parts
        // summed below. For example, 30 busy jiffies out of 120 total gives 25.
        val cur = longArrayOf(user, nice, system, steal, guest, user + nice + system + idle + steal + guest)
        // On a key's first sample the previous values are all zero, so the first percentage is the
        // average since boot.
        val prev = cpuTimes.put(key, cur) ?: LongArray(6)
        // Jiffy counters only grow, so a drop (a counter reset or a core coming back online)
        // counts as no time passed instead of a negative delta.
        fun period(i: Int) = if (cur[i] > prev[i]) cur[i] - prev[i] else 0L
        val dTotal = period(5).toFloat()
        // No time has passed since the last read, e.g. two reads within one tick, so the last
        // value stands instead of dividing by zero.
        if (dTotal == 0f) return cpuPercents[key] ?: 0
        val busy = period(1) * 100f / dTotal + period(0) * 100f / dTotal + period(2) * 100f / dTotal +
            (period(3) + period(4)) * 100f / dTotal
        return busy.coerceIn(0f, 100f).toInt().also { cpuPercents[key] = it }
    }

    /** Average over all CPU temperature zones. Null when nothing answers. */
    fun cpuTempC(): Int? {
        var sum = 0f
        var n = 0
        for (dir in LinuxRuntime.cpuTempZones()) {
            val milli = readLong(File(dir, "temp")) ?: continue
            sum += milli / 1000f
            n++
        }
        // Zone values are in millidegrees; the average is taken over the zones that could be read.
        return if (n == 0) null else (sum / n).toInt()
    }

    /** The session's fresh kgsl feed first, else the runtime's load source. */
    fun gpuPercent(): Int? {
        val perf = fresh(File(sessionDir, "sys/kgsl-3d0/perf_now"))
            ?: LinuxRuntime.gpuLoadSource()?.let { File(it) }
            ?: return null
        return leadingNumber(perf)?.toInt()?.coerceIn(0, 100)
    }

    /** GPU clock in MHz from the session feed or the first readable kgsl node. */
    fun gpuClockMhz(): Int? {
        val hz = fresh(File(sessionDir, "sys/kgsl-3d0/cur_freq"))
            ?: listOf(
                "/sys/class/kgsl/kgsl-3d0/devfreq/cur_freq",
                "/sys/class/kgsl/kgsl-3d0/gpuclk"
            ).map(::File).firstOrNull(File::canRead)
            ?: return null
        // Nodes report Hz, and the integer division makes 585,000,000 into 585. Readings below 1
        // MHz become null.
        return leadingNumber(hz)?.let { (it / 1_000_000).toInt() }?.takeIf { it > 0 }
    }

    /**
     * A feed file counts only if it was written within maxAgeMs, so a stopped writer's last value
     * is not shown.
     */
    private fun fresh(file: File, maxAgeMs: Long = FEED_FRESH_MS): File? =
        file.takeIf { it.isFile && System.currentTimeMillis() - it.lastModified() < maxAgeMs }

    fun gpuTempC(): Int? =
        LinuxRuntime.gpuTempSource()
            ?.let { readLong(File(it)) }
            ?.let { it / 1000.0 }?.toInt()

    fun memory(): Memory? {
        val fields = HashMap<String, Long>()
        runCatching {
            File("/proc/meminfo").forEachLine { line ->
                val colon = line.indexOf(':')
                if (colon <= 0) return@forEachLine
                // Values in /proc/meminfo are in kB, so the results are multiplied by 1024.
                val kb = line.substring(colon + 1).trim().split(WHITESPACE).firstOrNull()?.toLongOrNull() ?: return@forEachLine
                fields[line.substring(0, colon)] = kb
            }
        }
        val total = fields["MemTotal"] ?: return null
        // Without MemAvailable, used memory cannot be worked out, so nothing is returned.
        val avail = fields["MemAvailable"] ?: return null
        val swapTotal = fields["SwapTotal"] ?: 0L
        val swapFree = fields["SwapFree"] ?: 0L
        return Memory(
            (total - avail) * 1024,
            total * 1024,
            (swapTotal - swapFree) * 1024,
            swapTotal * 1024
        )
    }

    /** GPU memory in bytes as written to the gpu-mem feed; null when the feed
     *  is missing or stale. */
    fun vramBytes(): Long? =
        fresh(File(rootDir, VRAM_FILE), VRAM_FRESH_MS)?.let(::readLong)

    fun battery(): Battery? {
        val bats = File(sessionDir, "sys/power_supply").listFiles { f -> f.name.contains("BAT") }
            ?.sortedBy { it.name } ?: return null
        if (bats.isEmpty()) return null
        var charge = 0f
        var full = 0f
        var watts = 0f
        var charging = false
        for (b in bats) {
            // "Full" and "Unknown" count as charging too, and then the reported watts are 0.
            when (runCatching { File(b, "status").readLines().firstOrNull() }.getOrNull()) {
                "Charging", "Full", "Unknown" -> charging = true
            }
            val now = File(b, "charge_now").takeIf(File::exists) ?: File(b, "energy_now")
            val max = File(b, "charge_full").takeIf(File::exists) ?: File(b, "energy_full")
            if (now.exists()) {
                charge += (readFloat(now) ?: 0f) / 1_000_000f
                full += (readFloat(max) ?: 0f) / 1_000_000f
            } else {
                charge += (readFloat(File(b, "capacity")) ?: 0f) / 100f
                // In capacity mode each battery adds up to 1, so the full value is the battery
                // count. For example, two batteries at 80 and 60 give 1.4 / 2, which is 70
                // percent.
                full = bats.size.toFloat()
            }
            // Once a battery reports charging, the later batteries add no power.
            if (!charging) {
                val pwr = File(b, "power_now")
                watts += if (pwr.exists()) Math.abs(readFloat(pwr) ?: 0f) / 1_000_000f
                else Math.abs(
                    (readFloat(File(b, "current_now")) ?: 0f) *
                        (readFloat(File(b, "voltage_now")) ?: 0f)
                ) / 1_000_000_000_000f
            }
        }
        val pct = if (full > 0f) Math.round(charge / full * 100f) else null
        return Battery(pct, if (charging) 0f else watts, charging)
    }

    companion object {
        private const val KGSL = "/sys/class/kgsl/kgsl-3d0"

        /** Feed files older than this are ignored. */
        private const val FEED_FRESH_MS = 10_000L

        /** The gpu-mem feed, relative to the root filesystem. */
        const val VRAM_FILE = "run/taldevik-hud/gpu-mem"

        /** Freshness limit for the gpu-mem feed. */
        private const val VRAM_FRESH_MS = 15_000L

        private val WHITESPACE = Regex("\\s+")

        private fun readLong(file: File): Long? =
            runCatching { file.readText().trim().toLong() }.getOrNull()

        private fun readFloat(file: File): Float? =
            runCatching { file.readLines().first().trim().toFloat() }.getOrNull()

        /** The decimal number at the start of the first line, e.g. "42 1000" -> 42;
         *  null when the line does not start with one. */
        fun leadingNumber(file: File): Double? = runCatching {
            Regex("^\\s*-?\\d+(\\.\\d+)?").find(file.readLines().first())?.value?.trim()?.toDouble()
        }.getOrNull()
    }
}
