package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3
import kotlin.math.atan2
import kotlin.math.hypot

/**
 * Geometry over MediaPipe's pose + hand landmarks: landmark indices, which
 * wrist belongs to which hand, and how image and world points relate.
 */
object BodyPose {
    /**
     * Solve one frame: hand positions relative to the eyes in the level frame
     * (x right, y up, z back toward the camera), plus heading and framing
     * metrics. Returns null with too few landmarks, an invalid level, or no
     * sane body translation.
     */
    fun solve(
        image: List<Landmark>,
        world: List<WorldPoint>,
        k: Intrinsics,
        level: CameraLevel,
        fixes: Array<HandFix?>? = null,
        held: FloatArray? = null,
    ): BodyFrame? {
        // Indices up to RIGHT_HIP (24) are read directly, so both lists need at least 25 entries;
        // an invalid level returns before any solve.
        if (image.size <= RIGHT_HIP || world.size <= RIGHT_HIP || !level.valid) return null
        val t = translation(image, world, k) ?: return null

        fun visible(i: Int): Boolean =
            image[i].visibility >= MIN_VISIBILITY && image[i].x in 0f..1f && image[i].y in 0f..1f

        // Camera-space point from its image position and its world depth behind the body translation.
        fun at(i: Int): Vec3 {
            val z = world[i].z + t.z
            val u = image[i].x * k.width
            val v = image[i].y * k.height
            // Pinhole back-projection at depth z: a point fx·0.1 px right of cx at z = 2 m lands
            // 0.2 m right.
            return Vec3((u - k.cx) / k.fx * z, (v - k.cy) / k.fy * z, z)
        }

        val eyesSeen = visible(LEFT_EYE) && visible(RIGHT_EYE)
        val shouldersSeen = visible(LEFT_SHOULDER) && visible(RIGHT_SHOULDER)
        val hands = arrayOfNulls<Vec3>(2)
        val estimated = BooleanArray(2)
        val joints = arrayOfNulls<FloatArray>(2)
        if (fixes == null) {
            val head = if (eyesSeen) (at(LEFT_EYE) + at(RIGHT_EYE)) * 0.5f else null
            if (head != null) {
                for (i in 0 until 2) {
                    // Only the wrist's visibility gates a hand; pinky and index are averaged
                    // unchecked.
                    if (visible(WRISTS[i])) {
                        hands[i] = level.level(
                            (at(WRISTS[i]) + at(PINKIES[i]) + at(INDEXES[i])) * (1f / 3f) - head,
                        )
                    }
                }
            }
        } else {
            // With fixes the head comes from its own face solve, matching the palms from their own
            // hand solves.
            val head = if (eyesSeen) eyes(image, world, k) else null
            if (head != null) {
                for (i in 0 until 2) {
                    val fix = fixes.getOrNull(i)
                    if (fix != null) {
                        hands[i] = level.level(fix.palm - head)
                        joints[i] = handJoints(fix.world, level)
                    } else if (held != null) {
                        // No fix: place the hand along its image ray at the held depth.
                        val depth = held.getOrNull(i)?.takeIf { it.isFinite() && it > 0f }
                        // A missing, non-finite or non-positive held depth leaves the hand null
                        // and not marked estimated.
                        if (depth != null && visible(WRISTS[i])) {
                            // Image centroid of wrist, pinky and index in pixels, projected at the
                            // held depth, not the body depth.
                            val u = (image[WRISTS[i]].x + image[PINKIES[i]].x + image[INDEXES[i]].x) / 3f * k.width
                            val v = (image[WRISTS[i]].y + image[PINKIES[i]].y + image[INDEXES[i]].y) / 3f * k.height
                            hands[i] = level.level(
                                Vec3((u - k.cx) / k.fx * depth, (v - k.cy) / k.fy * depth, depth) - head,
                            )
                            estimated[i] = true
                        }
                    }
                }
            }
        }
        val faceYaw = if (visible(NOSE) && visible(LEFT_EAR) && visible(RIGHT_EAR)) {
            val n = world[NOSE]
            val l = world[LEFT_EAR]
            val r = world[RIGHT_EAR]
            val d = level.level(Vec3(n.x - (l.x + r.x) / 2f, n.y - (l.y + r.y) / 2f, n.z - (l.z + r.z) / 2f))
            // Under 2 cm of horizontal nose offset the heading is too noisy and is dropped. Yaw is
            // 0 with the nose along level -z and grows as it turns toward -x.
            if (hypot(d.x, d.z) > 0.02f) atan2(-d.x, -d.z) else null
        } else {
            null
        }
        val shoulderSpan = if (shouldersSeen) {
            hypot(
                image[LEFT_SHOULDER].x - image[RIGHT_SHOULDER].x,
                (image[LEFT_SHOULDER].y - image[RIGHT_SHOULDER].y) * k.height / k.width,
            )
        } else {
            0f
        }
        var edgeRoom = 1f
        for (j in EDGE_JOINTS) {
            // Only visibility is checked, so a visible joint past the frame edge gives negative
            // room.
            if (image[j].visibility < MIN_VISIBILITY) continue
            edgeRoom = minOf(edgeRoom, image[j].x, 1f - image[j].x, image[j].y, 1f - image[j].y)
        }
        // Distance is the body translation depth, not the head or hand depth.
        return BodyFrame(hands, faceYaw, t.z, shoulderSpan, eyesSeen && shouldersSeen, estimated, edgeRoom, joints)
    }

    /**
     * Camera-space palm of a hand from a PnP solve over its 21 points, with the
     * image-space palm center and the larger side of its image bounding box.
     * Null without a sane distance.
     */
    fun handFix(points: FloatArray, world: List<WorldPoint>, k: Intrinsics): HandFix? {
        // 21 points take 42 floats as x,y pairs.
        if (world.size < HAND_POINTS || points.size < HAND_POINTS * 2) return null
        val t = Pnp.translation(
            HAND_POINTS, k, { points[it * 2] }, { points[it * 2 + 1] }, { world[it] },
        ) ?: return null
        // The negated test also rejects NaN depths.
        if (!(t.z > MIN_HAND_DISTANCE && t.z < MAX_DISTANCE)) return null
        var sx = 0f; var sy = 0f; var cwx = 0f; var cwy = 0f; var cwz = 0f
        for (i in PALM) {
            sx += points[i * 2]; sy += points[i * 2 + 1]
            cwx += world[i].x; cwy += world[i].y; cwz += world[i].z
        }
        // Image palm center is the mean of the five PALM points; the box below spans all 21.
        val pxo = sx / PALM.size; val pyo = sy / PALM.size
        var maxX = -Float.MAX_VALUE; var minX = Float.MAX_VALUE; var maxY = -Float.MAX_VALUE; var minY = Float.MAX_VALUE
        for (i in 0 until HAND_POINTS) {
            minX = minOf(minX, points[i * 2]); maxX = maxOf(maxX, points[i * 2]); minY = minOf(minY, points[i * 2 + 1]); maxY = maxOf(maxY, points[i * 2 + 1])
        }
        return HandFix(
            Vec3(t.x + cwx / PALM.size, t.y + cwy / PALM.size, t.z + cwz / PALM.size),
            pxo, pyo, maxOf(maxX - minX, maxY - minY), points, world,
        )
    }

    private const val MIN_HAND_DISTANCE = 0.05f // a hand legitimately sits this close

    fun eyes(image: List<Landmark>, world: List<WorldPoint>, k: Intrinsics): Vec3? {
        val ok = HEAD.filter { image[it].visibility >= MIN_VISIBILITY }
        if (ok.size < MIN_HEAD_POINTS) return null
        val t = Pnp.translation(
            ok.size, k,
            px = { image[ok[it]].x * k.width },
            py = { image[ok[it]].y * k.height },
            worlds = { world[ok[it]] },
        ) ?: return null
        // Same depth bounds and NaN rejection as the body translation.
        if (!(t.z > MIN_DISTANCE && t.z < MAX_DISTANCE)) return null
        // Between the eyes, in camera space.
        return Vec3(
            t.x + (world[LEFT_EYE].x + world[RIGHT_EYE].x) / 2f,
            t.y + (world[LEFT_EYE].y + world[RIGHT_EYE].y) / 2f,
            t.z + (world[LEFT_EYE].z + world[RIGHT_EYE].z) / 2f,
        )
    }

    /** Nose, eyes, ears, shoulders and hips: the points the body translation is solved from. */
    private val ANCHORS = intArrayOf(NOSE, LEFT_EYE, RIGHT_EYE, LEFT_EAR, RIGHT_EAR, LEFT_SHOULDER, RIGHT_SHOULDER, LEFT_HIP, RIGHT_HIP)
    /**
     * Indexed 0 left, 1 right, matching BodyFrame.hands.
     */
    private val WRISTS = intArrayOf(LEFT_WRIST, RIGHT_WRIST)
    private val PINKIES = intArrayOf(LEFT_PINKY, RIGHT_PINKY)
    private val INDEXES = intArrayOf(LEFT_INDEX, RIGHT_INDEX)
    /** Face points 0..10: nose, eyes, ears and mouth. */
    private val HEAD = (NOSE..RIGHT_MOUTH).toList()
    // Hand wrist and knuckle points (0,5,9,13,17), averaged as the palm center.
    private val PALM = intArrayOf(0, 5, 9, 13, 17)
    /** Elbows and wrists measured for room to the frame edge. */
    private val EDGE_JOINTS = intArrayOf(LEFT_ELBOW, RIGHT_ELBOW, LEFT_WRIST, RIGHT_WRIST)

    // MediaPipe indices used here (PoseLandmarker BlazePose topology).
    const val NOSE = 0
    const val LEFT_EYE = 2
    const val RIGHT_EYE = 5
    const val LEFT_EAR = 7
    const val RIGHT_EAR = 8
    const val LEFT_SHOULDER = 11
    const val RIGHT_SHOULDER = 12
    const val LEFT_ELBOW = 13
    const val RIGHT_ELBOW = 14
    const val LEFT_WRIST = 15
    const val RIGHT_WRIST = 16
    const val LEFT_PINKY = 17
    const val RIGHT_PINKY = 18
    const val LEFT_INDEX = 19
    const val RIGHT_INDEX = 20
    const val LEFT_HIP = 23
    const val RIGHT_HIP = 24
    /** MediaPipe mouth_right, the last face landmark. */
    const val RIGHT_MOUTH = 10
    const val MIN_VISIBILITY = 0.6f
    /** Landmarks per MediaPipe hand. */
    const val HAND_POINTS = 21
    /** Accepted solved depth range in meters. */
    private const val MAX_DISTANCE = 6f
    private const val MIN_DISTANCE = 0.2f

    /** Fewer visible anchors than this give no body translation. */
    private const val MIN_ANCHORS = 4

    /** Fewer visible face points than this give no eye position. */
    private const val MIN_HEAD_POINTS = 4

    /**
     * Camera-space body translation from the visible anchors, or null when too
     * few are visible or the depth is outside the accepted range.
     */
    private fun translation(image: List<Landmark>, world: List<WorldPoint>, k: Intrinsics): Vec3? {
        val ok = ANCHORS.filter { image[it].visibility >= MIN_VISIBILITY }
        if (ok.size < MIN_ANCHORS) return null
        val t = Pnp.translation(
            ok.size, k,
            px = { image[ok[it]].x * k.width },
            py = { image[ok[it]].y * k.height },
            worlds = { world[ok[it]] },
        ) ?: return null
        if (!(t.z > MIN_DISTANCE && t.z < MAX_DISTANCE)) return null
        return t
    }

    /**
     * A hand's 21 world joints, centered on the palm and rotated into the level
     * frame, as 63 floats (x,y,z stride 3). Null with fewer than 21 joints.
     */
    fun handJoints(world: List<WorldPoint>, level: CameraLevel): FloatArray? {
        if (world.size < HAND_POINTS) return null
        // Centered on the five-point palm mean so joints are palm-relative; rotation only, no
        // scaling.
        var cx = 0f; var cy = 0f; var cz = 0f
        for (i in PALM) {
            cx += world[i].x; cy += world[i].y; cz += world[i].z
        }
        val n = PALM.size.toFloat()
        val out = FloatArray(HAND_POINTS * 3)
        for (i in 0 until HAND_POINTS) {
            val v = level.level(Vec3(world[i].x - cx / n, world[i].y - cy / n, world[i].z - cz / n))
            out[i * 3] = v.x; out[i * 3 + 1] = v.y; out[i * 3 + 2] = v.z
        }
        return out
    }
}
