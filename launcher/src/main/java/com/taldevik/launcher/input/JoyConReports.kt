package com.taldevik.launcher.input

/**
 * Turns buffered Joy-Con accel/gyro readings into motion samples.
 *
 *  - [add] buffers one accel/gyro reading; the first one after a flush stamps
 *    the batch with its arrival time.
 *  - [flush] puts the buffered readings in oldest-first order, drops readings
 *    that repeat the one before them, and returns the rest with an equal dt
 *    spanning the interval since the previous flush, capped at [MAX_STEP_S].
 */
class JoyConReports {
    /** One accel/gyro sample and the time step it covers, in seconds. */
    class Sample(val accel: FloatArray, val gyro: FloatArray, val dt: Float)

    private val pending = ArrayList<FloatArray>(SAMPLES_PER_REPORT + 1)
    private var pendingAt = 0L

    // Carried across flushes to recognise repeated samples and to work out the
    // order of the samples within a batch.
    private var previousSample: FloatArray? = null
    private var previousFirst: FloatArray? = null
    private var previousLast: FloatArray? = null
    private var previousAt = 0L

    // Non-negative: samples arrive newest-first, so the buffered order is reversed.
    // Negative: oldest-first, as buffered. Starts out assuming newest-first.
    private var order = NEWEST_FIRST_START

    val size: Int get() = pending.size

    /** Buffers one accel/gyro reading; the first one after a flush stamps the batch's arrival time. */
    fun add(accel: FloatArray, gyro: FloatArray, arrivalNs: Long) {
        // Only the first reading's time counts, so readings added later in the same batch do not
        // move its stamp.
        if (pending.isEmpty()) pendingAt = arrivalNs
        // Copies the values, so callers may reuse their arrays after this returns.
        pending += floatArrayOf(accel[0], accel[1], accel[2], gyro[0], gyro[1], gyro[2])
    }

    /**
     * Drains the buffered samples as evenly spaced sub-steps over the interval
     * since the previous flush, then clears the buffer.
     */
    fun flush(): List<Sample> {
        // Leaves every carried value untouched, so an empty flush does not count as an interval.
        if (pending.isEmpty()) return emptyList()

        val first = pending.first()
        val last = pending.last()
        // Vote on the sample order: a sample repeated across consecutive batches
        // shows which end of the batch is the newest.
        if (pending.size > 1) {
            // The previous batch's first sample reappearing at this batch's end means the newest
            // sample sits first, so the vote moves toward reversing.
            if (previousFirst?.contentEquals(last) == true) {
                order = (order + 1).coerceAtMost(ORDER_LIMIT)
            } else if (previousLast?.contentEquals(first) == true) {
                order = (order - 1).coerceAtLeast(-ORDER_LIMIT)
            }
        }

        // asReversed is a view over pending, so every use of ordered must finish before
        // pending.clear().
        val ordered = if (order >= 0) pending.asReversed() else pending

        // Skip samples identical to the one before them, including the last
        // sample of the previous flush.
        val fresh = ArrayList<FloatArray>(ordered.size)
        var scrub = previousSample
        for (sample in ordered) {
            if (scrub == null || !scrub.contentEquals(sample)) fresh += sample
            scrub = sample
        }
        // If every sample was a repeat, still emit the newest one.
        val slots = fresh.ifEmpty { listOf(ordered.last()) }

        // The batch spans the interval since the previous flush, split evenly over
        // its samples and capped per step. The first flush has no interval.
        val dt = if (previousAt == 0L) 0f
        else ((pendingAt - previousAt).coerceAtLeast(0L).toFloat() * 1e-9f / slots.size)
            .coerceAtMost(MAX_STEP_S)

        val samples = slots.map {
            Sample(it.copyOfRange(0, 3), it.copyOfRange(3, 6), dt)
        }
        previousFirst = first
        previousLast = last
        // Kept even when it was a repeat, so the next batch is compared against the newest reading
        // actually received.
        previousSample = ordered.last()
        previousAt = pendingAt
        pending.clear()
        return samples
    }

    companion object {
        const val SAMPLES_PER_REPORT = 3

        // Bound on the sample-order vote in either direction.
        private const val ORDER_LIMIT = 20

        // Longest sub-step handed out, in seconds.
        private const val MAX_STEP_S = 0.05f
        /**
         * Starting at 2 means two opposing votes are needed before the batch is read oldest-first.
         */
        private const val NEWEST_FIRST_START = 2
    }
}
