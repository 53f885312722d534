/*
 * Builds a standing body of 33 model-space points and projects it through the pinhole intrinsics k
 * at chosen depths. The resulting normalised marks go to BodyPose.solve, whose frame
 * PlacementAdvice.of turns into advice. Varying the depth, a vertical drop, hidden marks and the
 * phone's placement walks through each advice value. A second test projects a 21-point hand at a
 * known offset and checks that handFix recovers the palm's position.
 */
package com.taldevik.launcher.handtracking

import com.taldevik.launcher.glasses.Vec3
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The placement check's rules: body marks solved into a frame, and the advice for it. */
@RunWith(RobolectricTestRunner::class)
class PlacementAdviceTest {
    /**
     * Focal lengths are 500 px, with the principal point at the centre of a 640 by 480 image.
     */
    private val k = Intrinsics(500f, 500f, 320f, 240f, 640, 480)

    /** Camera axes (x right, y down, z away): a standing phone's up is −y. */
    private val level = CameraLevel(Vec3(0f, -1f, 0f))

    /** A standing person, hip-centred model space in metres (x right, y down, z away). */
    private val body: List<WorldPoint> = MutableList(33) { WorldPoint(0f, 0.4f, 0f) }.apply {
        // Indices 21, 22 and 25 to 32 are not set below, so they keep the default point 0.4 m
        // below the hips.
        this[0] = WorldPoint(0f, -0.60f, -0.10f)
        for ((i, x) in listOf(1 to 0.02f, 2 to 0.03f, 3 to 0.04f, 4 to -0.02f, 5 to -0.03f, 6 to -0.04f)) {
            this[i] = WorldPoint(x, -0.63f, -0.08f)
        }
        this[7] = WorldPoint(0.07f, -0.60f, 0f); this[8] = WorldPoint(-0.07f, -0.60f, 0f)
        this[9] = WorldPoint(0.02f, -0.56f, -0.09f); this[10] = WorldPoint(-0.02f, -0.56f, -0.09f)
        this[11] = WorldPoint(0.18f, -0.45f, 0f); this[12] = WorldPoint(-0.18f, -0.45f, 0f)
        this[13] = WorldPoint(0.25f, -0.20f, 0f); this[14] = WorldPoint(-0.25f, -0.20f, 0f)
        this[15] = WorldPoint(0.28f, 0f, -0.10f); this[16] = WorldPoint(-0.28f, 0f, -0.10f)
        this[17] = WorldPoint(0.29f, 0.05f, -0.10f); this[18] = WorldPoint(-0.29f, 0.05f, -0.10f)
        this[19] = WorldPoint(0.27f, 0.06f, -0.11f); this[20] = WorldPoint(-0.27f, 0.06f, -0.11f)
        this[23] = WorldPoint(0.10f, 0f, 0f); this[24] = WorldPoint(-0.10f, 0f, 0f)
    }

    /** The body's marks as the camera sees it [depth] metres away, [drop] metres below centre. */
    private fun seen(depth: Float, hidden: Set<Int> = emptySet(), drop: Float = 0f) = body.mapIndexed { i, p ->
        val z = p.z + depth
        // Each point is moved to z + depth, projected as fx·x/z + cx, and divided by the image
        // size, so marks lie in 0..1. The third value is visibility: 0 for a hidden mark, 1
        // otherwise. Example: the shoulder at x 0.18 seen at 2 m gives (500·0.18/2 + 320)/640 =
        // 0.5703.
        Landmark((k.fx * p.x / z + k.cx) / k.width, (k.fy * (p.y + drop) / z + k.cy) / k.height, if (i in hidden) 0f else 1f)
    }

    private fun advice(marks: List<Landmark>, placement: Placement = Placement.STANDING) =
        PlacementAdvice.of(placement, BodyPose.solve(marks, body, k, level))

    @Test
    fun adviceFollowsTheDistanceHandsAndPhone() {
        val frame = BodyPose.solve(seen(2f), body, k, level)
        assertNotNull(frame)
        // The body's depth is solved back from its marks.
        assertEquals(2f, frame!!.distance, 1e-3f)
        // The shoulder span is a fraction of the image width: 0.36 m at 2 m gives 500·0.36/2 = 90
        // px, and 90/640 = 0.140625.
        assertEquals(0.140625f, frame.shoulderSpan, 1e-4f)
        assertEquals(Advice.GOOD, PlacementAdvice.of(Placement.STANDING, frame))

        // At 1 m, with the body dropped 0.4 m, the advice is to move back. At 3 m it is to move
        // closer.
        assertEquals(Advice.MOVE_BACK, advice(seen(1f, drop = 0.4f)))
        assertEquals(Advice.MOVE_CLOSER, advice(seen(3f)))
        assertEquals(Advice.SHOW_HANDS, advice(seen(2f, hidden = setOf(BodyPose.LEFT_WRIST))))
        // Without the shoulders the body is not seen.
        assertEquals(Advice.NOT_SEEN, advice(seen(2f, hidden = setOf(BodyPose.LEFT_SHOULDER))))
        // A phone lying flat or on its edge is told to stand up first, whatever it sees.
        assertEquals(Advice.STAND_UP, advice(seen(2f), CameraGeometry.placement(false, Vec3(0f, 0f, 9.8f))))
        assertEquals(Advice.UPRIGHT, advice(seen(2f), Placement.POINTS_DOWN))
        assertEquals(Advice.NOT_SEEN, PlacementAdvice.of(Placement.STANDING, null))
    }

    @Test
    fun aHandFixPlacesThePalmFromItsOwnPoints() {
        // Twenty-one hand points lie on a grid five wide, 1 cm apart in x and 1.5 cm in y, with
        // depth cycling through 0, 5 and 10 mm.
        val hand = List(21) { i -> WorldPoint((i % 5) * 0.01f - 0.02f, (i / 5) * 0.015f - 0.03f, (i % 3) * 0.005f) }
        // project offsets the hand by t and writes each point's pixel x and y as a pair. Unlike
        // seen, it keeps pixels rather than fractions of the image.
        fun project(t: Vec3) = FloatArray(42).also { points ->
            hand.forEachIndexed { i, p ->
                points[i * 2] = k.fx * (p.x + t.x) / (p.z + t.z) + k.cx
                points[i * 2 + 1] = k.fy * (p.y + t.y) / (p.z + t.z) + k.cy
            }
        }
        val t = Vec3(0.1f, -0.05f, 0.6f)
        val fix = BodyPose.handFix(project(t), hand, k)!!
        val palm = listOf(0, 5, 9, 13, 17).map { hand[it] }
        // The expected palm is the mean of points 0, 5, 9, 13 and 17 plus the offset. Only x and z
        // are checked.
        assertEquals(t.x + palm.map { it.x }.average().toFloat(), fix.palm.x, 1e-4f)
        assertEquals(t.z + palm.map { it.z }.average().toFloat(), fix.palm.z, 1e-4f)
        // A hand closer than 5 cm is no fix.
        assertNull(BodyPose.handFix(project(Vec3(0f, 0f, 0.04f)), hand, k))
    }
}
