package com.taldevik.launcher.glasses

import kotlin.math.abs

class CameraClock {
    private val offsets = ArrayDeque<Long>()
    private var lastSource = 0L
    private var lastReceipt = 0L

    /**
     * Returns null until at least 16 consistent samples exist; a non-positive time resets all
     * state.
     */
    fun map(source: Long, receipt: Long): Long? {
        if (source <= 0L || receipt <= 0L) {
            offsets.clear()
            lastSource = 0L
            lastReceipt = 0L
            return null
        }

        val offset = receipt - source
        // After a gap in source time, a jump against the smallest known offset means the clocks were remapped.
        val offsetStep = lastSource
            .takeIf { it > 0L && source - it > 200_000_000L }
            ?.let { offsets.minOrNull() }
        val remapped = offsetStep != null && abs(offset - offsetStep) > 20_000_000L
        // A non-increasing source or receipt time, or a remap, discards the history so old offsets
        // never mix with the new mapping.
        if (source <= lastSource || receipt <= lastReceipt || remapped) offsets.clear()
        lastSource = source
        lastReceipt = receipt
        offsets.addLast(offset)
        while (offsets.size > 64) offsets.removeFirst()
        if (offsets.size < 16) return null

        // Map with the minimum offset only while the offsets up to the 90th percentile stay close to it.
        val sorted = offsets.sorted()
        // With 16 samples the index is 14, so one outlier above the minimum is tolerated.
        return if (sorted[sorted.size * 90 / 100] - sorted.first() > 20_000_000L) null
        else source + sorted.first()
    }
}
