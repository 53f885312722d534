package com.taldevik.launcher.core

import java.io.File

/**
 * Kernel and swap prerequisites for the ZRAM+KSM memory management.
 * The parsers are pure and JVM-testable; the launcher reads /proc/meminfo at runtime.
 */
object ZramSupport {

    /** Needs a 5.4 or later kernel and some swap. */
    fun supported(): Boolean =
        kernelAtLeast(System.getProperty("os.version").orEmpty(), major = 5, minor = 4) &&
            swapTotalKb() > 0

    /**
     * `6.1.134-android14`: only the leading major.minor matters. Anything
     * unreadable counts as too old.
     */
    fun kernelAtLeast(release: String, major: Int, minor: Int): Boolean {
        // Anchored at the start, so "android14" text later in the string is never read as a
        // version.
        val found = Regex("""^(\d+)\.(\d+)""").find(release) ?: return false
        val (ma, mi) = found.destructured
        val gotMajor = ma.toInt()
        val gotMinor = mi.toInt()
        // For 5.4: "5.10" passes (10 >= 4), "4.19" fails, "6.1" passes by major alone.
        return gotMajor > major || (gotMajor == major && gotMinor >= minor)
    }

    /**
     * `SwapTotal:   4194300 kB`. Zero covers both no swap and an unreadable
     * file, either way there is nothing for ZRAM to back.
     */
    fun swapTotalKb(
        meminfo: List<String> = runCatching { File("/proc/meminfo").readLines() }.getOrDefault(emptyList()),
    ): Long {
        // Without a SwapTotal line, such as from an empty or unreadable file, swap reads as zero.
        val line = meminfo.firstOrNull { it.startsWith("SwapTotal:") } ?: return 0
        // "   4194300 kB" trims to "4194300 kB" and the number before the space gives 4194300.
        return line.substringAfter(':').trim().substringBefore(' ').toLongOrNull() ?: 0
    }
}
