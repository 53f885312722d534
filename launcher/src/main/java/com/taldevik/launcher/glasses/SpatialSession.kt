/*
 * Tracks head-pose samples for one connection generation and derives two reference frames from
 * them: a floor-level, yaw-only VR origin and a full-pose screen origin. accept filters samples by
 * generation and time, flags large tracking jumps, and keeps usable samples in a bounded history
 * that poseAt searches. recenter and setFloor re-anchor the origins. A recenter requested while
 * tracking is stale or has jumped is queued until accept sees the head held still. Hand poses are
 * rebased onto the VR origin, and each trigger and grip has an eligibility flag whose loss bumps
 * an 8-bit epoch.
 */
package com.taldevik.launcher.glasses

class SpatialSession {
    var generation: Long = 0
        private set

    /**
     * Bumped by reset, setFloor, and whenever applyRecenter replaces the VR origin. A screen-only
     * recenter without a pending jump leaves it unchanged.
     */
    var originGeneration = 0L
        private set
    /**
     * Bumped by reset and once per detected tracking jump; isCurrentTrackingFrame compares
     * callers' frame against it.
     */
    var trackingFrameGeneration = 0L
        private set
    /**
     * While true, accept stores nothing as stable and poseAt, valid and setHands refuse; cleared
     * only by setFloor or applyRecenter.
     */
    var needsRecenter = false
        private set
    val recenterPending: Boolean
        get() = pendingRecenter != null
    private var head: SpatialSample? = null
    private var lastStable: SpatialSample? = null
    private var vrOrigin: SpatialPose? = null
    private var screenOrigin: SpatialPose? = null
    private val history = ArrayDeque<SpatialSample>()
    /**
     * Null means no queued recenter; otherwise holds the screen flag of the recenter waiting for
     * the head to settle.
     */
    private var pendingRecenter: Boolean? = null
    /**
     * First sample of the current still period; a queued recenter is applied once the head stays
     * near it for 250 ms.
     */
    private var recoveryAnchor: SpatialSample? = null
    private var hands = arrayOf(SpatialHand(), SpatialHand())
    /**
     * Slot hand*2 is the trigger and hand*2+1 is the grip, for two hands.
     */
    private val gestureEpochs = IntArray(2 * 2)
    private val gestureEligible = BooleanArray(2 * 2)
    /**
     * Hand data timestamped at or before this time cannot make inputs eligible.
     */
    private var inputsAfterNs = 0L
    private var height = 1.6f

    @Synchronized
    fun reset(connection: Long, eyeHeight: Float, requireSetup: Boolean = false) {
        generation = connection
        // Non-finite input falls back to 1.6; finite input is clamped, so 3.0 becomes 2.5.
        height = eyeHeight.takeIf { it.isFinite() }?.coerceIn(0.5f, 2.5f) ?: 1.6f
        originGeneration += 1
        trackingFrameGeneration += 1
        head = null
        lastStable = null
        vrOrigin = null
        screenOrigin = null
        history.clear()
        pendingRecenter = null
        recoveryAnchor = null
        hands = arrayOf(SpatialHand(), SpatialHand())
        needsRecenter = requireSetup
        gestureEpochs.fill(0)
        gestureEligible.fill(false)
        inputsAfterNs = 0
    }

    @Synchronized
    fun accept(sample: SpatialSample): Boolean {
        // Equal timestamps are rejected as well, and the first sample after reset must have timeNs
        // above zero.
        if (sample.generation != generation || sample.timeNs <= (head?.timeNs ?: 0L)) return false
        val previous = head
        // A gap over 100 ms since the previous head drops hands and gesture eligibility.
        previous?.let { if (sample.timeNs - it.timeNs > 100_000_000L) invalidateHeadInputs(sample.timeNs) }
        val stableSample = sample.copy(
            pose = sample.pose.copy(rotation = sample.pose.rotation.normalized() ?: SpatialRotation()),
            valid = sample.valid && sample.pose.position.finite() && sample.pose.rotation.normalized() != null
        )
        head = stableSample
        // Invalid samples still become head so later timestamps must exceed them, but they break
        // any still period.
        if (!stableSample.valid) {
            recoveryAnchor = null
            invalidateHeadInputs(stableSample.timeNs)
            return false
        }
        // Jumps are measured against the last accepted sample, not head, so a jump hidden behind
        // invalid samples is still caught; needsRecenter guards against bumping the frame
        // generation twice.
        val oldStable = lastStable
        val newRotation = stableSample.pose.rotation
        // |dot| below cos(22.5°) means the head turned by more than 45° in one step
        if (oldStable != null &&
            (stableSample.pose.position.minus(oldStable.pose.position).length() > 0.5f ||
             kotlin.math.abs(
                 newRotation.x * oldStable.pose.rotation.x + newRotation.y * oldStable.pose.rotation.y +
                     newRotation.z * oldStable.pose.rotation.z + newRotation.w * oldStable.pose.rotation.w
             ) < 0.9238795f) &&
            !needsRecenter
        ) {
            needsRecenter = true
            trackingFrameGeneration += 1
        }
        // Example at 10 ms intervals: the anchor is set at t0, and the first still sample at or
        // after t0+250 ms applies the recenter.
        pendingRecenter?.let { screen ->
            val anchor = recoveryAnchor
            val stable = stableSample.pose
            val start = anchor?.pose
            val startRotation = start?.rotation ?: stable.rotation
            // The anchor restarts unless the head has stayed still and continuously tracked
            if (anchor == null ||
                previous == null ||
                !previous.valid ||
                stableSample.timeNs - previous.timeNs > 100_000_000L ||
                stable.position.minus(start?.position ?: stable.position).length() > 0.05f ||
                kotlin.math.abs(
                    stable.rotation.x * startRotation.x + stable.rotation.y * startRotation.y +
                        stable.rotation.z * startRotation.z + stable.rotation.w * startRotation.w
                ) < 0.9961947f
            ) {
                // Restart when there is no anchor, the previous sample was invalid or over 100 ms
                // old, or the head moved more than 0.05 or rotated past the threshold.
                recoveryAnchor = stableSample
            } else if (stableSample.timeNs - anchor.timeNs >= 250_000_000L) {
                applyRecenter(screen, stableSample)
            }
        }
        // applyRecenter clears both flags, so the sample that completes a queued recenter
        // continues and is stored below.
        if (needsRecenter || recenterPending) {
            invalidateHeadInputs(stableSample.timeNs)
            return false
        }
        lastStable = stableSample; history.addLast(stableSample)
        // History keeps at most the 512 newest accepted samples.
        while (history.size > 512) history.removeFirst()
        // The first accepted sample creates whichever origins are still missing, with the VR
        // origin dropped by height.
        if (vrOrigin == null) vrOrigin = SpatialPose(
            stableSample.pose.position.minus(SpatialVector(y = height)),
            stableSample.pose.rotation.yaw()
        )
        if (screenOrigin == null) screenOrigin = stableSample.pose
        return true
    }

    @Synchronized
    fun setFloor(eyeHeight: Float, now: Long = System.nanoTime()) {
        if (!eyeHeight.isFinite()) return
        // Height is stored even when the freshness check below returns early, so later origin
        // creation uses it.
        height = eyeHeight.coerceIn(0.5f, 2.5f)
        // A head timestamped after now counts as stale, as does one older than 100 ms.
        val current = head?.takeIf { it.valid && now - it.timeNs in 0..100_000_000L }?.pose ?: return
        vrOrigin = SpatialPose(
            current.position.minus(SpatialVector(y = height)),
            current.rotation.yaw()
        )
        // After a jump the old screen origin and history belong to the broken frame, so both are
        // replaced.
        if (needsRecenter) {
            history.clear()
            screenOrigin = current
        }
        lastStable = head
        needsRecenter = false
        pendingRecenter = null
        recoveryAnchor = null
        originGeneration += 1
        invalidateHeadInputs(now)
    }

    @Synchronized
    fun recenter(screen: Boolean, now: Long = System.nanoTime()) {
        val current = head?.takeIf { it.valid && now - it.timeNs in 0..100_000_000L }
        if (current == null || needsRecenter || recenterPending) {
            // A repeated request keeps the existing anchor, but the latest screen flag wins.
            if (pendingRecenter == null) recoveryAnchor = null
            pendingRecenter = screen
            invalidateHeadInputs(now)
            return
        }
        applyRecenter(screen, current)
    }

    /**
     * Runs under the caller's lock; used directly by recenter and by accept when a queued recenter
     * completes.
     */
    private fun applyRecenter(screen: Boolean, current: SpatialSample) {
        val pose = current.pose
        if (vrOrigin == null) {
            vrOrigin = SpatialPose(
                pose.position.minus(SpatialVector(y = height)),
                pose.rotation.yaw()
            )
        }
        if (screenOrigin == null) screenOrigin = pose
        // After a jump both origins are rebuilt from the current pose before the requested one is
        // applied.
        if (needsRecenter) {
            vrOrigin = SpatialPose(
                pose.position.minus(SpatialVector(y = height)),
                pose.rotation.yaw()
            )
            screenOrigin = pose
            originGeneration += 1
            history.clear()
        }
        if (screen) {
            screenOrigin = pose
        } else {
            // Keeps the floor height and moves only x, z and yaw; with floor y 0 and head at (1,
            // 1.6, 2) the origin becomes (1, 0, 2).
            val currentFloor = vrOrigin?.position?.y ?: (pose.position.y - height)
            vrOrigin = SpatialPose(
                SpatialVector(pose.position.x, currentFloor, pose.position.z),
                pose.rotation.yaw()
            )
            originGeneration += 1
        }
        lastStable = current
        needsRecenter = false
        pendingRecenter = null
        recoveryAnchor = null
        invalidateHeadInputs(current.timeNs)
    }

    @Synchronized
    fun view(screen: Boolean): SpatialPose? {
        val pose = lastStable?.pose ?: return null
        val origin = if (screen) screenOrigin else vrOrigin
        return origin?.inverse()?.times(pose)
    }

    @Synchronized
    fun latest(): SpatialSample? = head

    @Synchronized
    fun poseAt(time: Long, connection: Long): SpatialPose? {
        if (connection != generation || needsRecenter || recenterPending) return null
        // Linear scan for the nearest stored sample; returns null if none lies within 12 ms of
        // time.
        return history.minByOrNull { kotlin.math.abs(it.timeNs - time) }
            ?.takeIf { kotlin.math.abs(it.timeNs - time) <= 12_000_000L }?.pose
    }

    @Synchronized
    fun valid(now: Long): Boolean = !needsRecenter && !recenterPending &&
        head?.valid == true && now - head!!.timeNs in 0..100_000_000L

    @Synchronized
    internal fun isCurrentTrackingFrame(
        connection: Long,
        frame: Long,
        clock: () -> Long = System::nanoTime,
    ): Boolean = connection == generation && frame == trackingFrameGeneration && valid(clock())

    @Synchronized
    fun setHands(connection: Long, left: SpatialHand, right: SpatialHand) {
        if (connection != generation || needsRecenter || recenterPending) return
        // An out-of-order update or a gap over 200 ms ends that hand's current gestures, bumping
        // their epochs if they were eligible.
        arrayOf(left, right).forEachIndexed { index, hand ->
            if (hands[index].timeNs > 0 &&
                (hand.timeNs < hands[index].timeNs || hand.timeNs - hands[index].timeNs > 200_000_000L)
            ) invalidateInputs(index)
            updateInputs(index, hand, head?.valid == true && usableHand(hand) && hand.timeNs > inputsAfterNs)
        }
        hands = arrayOf(left, right)
    }

    @Synchronized
    fun hand(index: Int, now: Long): SpatialHand {
        val hand = hands[index]
        val rebased = vrOrigin
        val value = rebased != null && usableHand(hand) && valid(now) && now - hand.timeNs in 0..200_000_000L
        updateInputs(index, hand, value && hand.timeNs > inputsAfterNs)
        return rebased?.let {
            hand.copy(
                pose = it.inverse().times(hand.pose),
                valid = value,
                triggerValid = hand.triggerValid && gestureEligible[index * 2],
                gripValid = hand.gripValid && gestureEligible[index * 2 + 1],
            )
        } ?: SpatialHand()
    }

    @Synchronized
    fun inputEpochs(): Int = gestureEpochs.foldIndexed(0) { index, packed, epoch ->
        packed or (epoch shl (index * 8))
    }

    /**
     * Requires a near-unit rotation: the squared norm must lie strictly between 0.99 and 1.01.
     */
    private fun usableHand(hand: SpatialHand): Boolean {
        val rotation = hand.pose.rotation
        val squared = rotation.x * rotation.x + rotation.y * rotation.y +
            rotation.z * rotation.z + rotation.w * rotation.w
        return hand.valid && hand.timeNs > 0L && hand.pose.position.finite() &&
            squared > 0.99f && squared < 1.01f
    }

    private fun updateInputs(index: Int, hand: SpatialHand, valid: Boolean) {
        val first = index * 2
        updateInput(first, valid && hand.triggerValid && hand.trigger.isFinite() && hand.trigger in 0f..1f)
        updateInput(first + 1, valid && hand.gripValid)
    }

    private fun updateInput(index: Int, eligible: Boolean) {
        // The epoch advances only on an eligible-to-ineligible transition and wraps from 255 to 0.
        if (gestureEligible[index] && !eligible) gestureEpochs[index] = gestureEpochs[index].inc() and 0xff
        gestureEligible[index] = eligible
    }

    private fun invalidateInputs(index: Int? = null) {
        if (index == null) gestureEligible.indices.forEach { updateInput(it, false) }
        else {
            updateInput(index * 2, false)
            updateInput(index * 2 + 1, false)
        }
    }

    private fun invalidateHeadInputs(time: Long) {
        // maxOf keeps the cutoff from moving backwards when called with an older time.
        inputsAfterNs = maxOf(inputsAfterNs, time)
        hands = arrayOf(SpatialHand(), SpatialHand())
        invalidateInputs()
    }
}
