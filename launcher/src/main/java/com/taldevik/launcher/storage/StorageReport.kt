/*
 * Holds the figures from one storage scan: device totals, per-category byte counts and lists of
 * games, tools, leftovers, logs, components and flatpak apps. The getters below derive their
 * values from those fields on every read and store nothing.
 */
package com.taldevik.launcher.storage

import java.io.File

/** Full result of one scan. */
class StorageReport(
    val at: Long,
    val total: Long,
    val free: Long,
    val buckets: Map<Bucket, Long>,
    /** everything under prefixes/ */
    val prefixes: Long,
    val shaders: Long,
    val workshop: Long,
    val flatpak: Long,
    val games: List<GameUsage>,
    val tools: List<ToolUsage>,
    val leftovers: List<Leftover>,
    val logs: List<File>,
    val logBytes: Long,
    val components: List<ComponentUsage>,
    val flatpakApps: List<FlatpakUsage>,
    val flatpakRuntimes: Long,
    val otherPrefixes: Long,
    val leftoversChecked: Boolean,
) {
    /**
     * Sum over every bucket; an empty map gives 0.
     */
    val taldevik: Long get() = buckets.values.sum()
    val installedShaders: Long get() = games.sumOf { it.shaders }
    val unusedTools: List<ToolUsage> get() = tools.filter { it.state == ToolState.UNUSED }
    /**
     * Counts the games whose internal flag is false.
     */
    val gamesOnSd: Int get() = games.count { !it.internal }
    val unusedComponents: List<ComponentUsage> get() = components.filter { !it.inUse }

    /** flatpak bytes not attributed to apps or runtimes, never negative */
    val flatpakCache: Long
        get() = (flatpak - flatpakApps.sumOf { it.bytes } - flatpakRuntimes).coerceAtLeast(0)
}
