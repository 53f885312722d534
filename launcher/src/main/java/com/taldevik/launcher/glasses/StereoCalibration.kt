/*
 * Holds a stereo camera pair's intrinsics, distortion coefficients and relative pose as OpenCV
 * matrices, and uses them to undistort frames and to triangulate matched 2D points into 3D
 * vectors. Construction builds both projection matrices once. The undistortion maps for each side
 * are built on the first undistort call for that side and reused afterwards. Point triangulation
 * first undistorts pixel coordinates back into each camera's own pixel frame, then triangulates
 * with the projection matrices and passes each homogeneous result to
 * StereoPointValidation.reconstruct, which may yield null for a point. The instance owns every
 * matrix it holds, and close releases them all.
 */
package com.taldevik.launcher.glasses

import java.io.File
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import org.json.JSONArray
import org.json.JSONObject
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.TermCriteria
import org.opencv.imgproc.Imgproc

class StereoCalibration(
    val identity: String,
    val width: Int,
    val height: Int,
    val fisheye: Boolean,
    val k1: Mat,
    val d1: Mat,
    val k2: Mat,
    val d2: Mat,
    val r: Mat,
    val t: Mat,
    val cameraToHead: SpatialPose,
    val error: Double,
    var verified: Boolean = false,
    val bundledBase: Boolean = false
) : AutoCloseable {
    /**
     * 3x4 projection matrices for the left (p1) and right (p2) camera, filled in init and read by
     * triangulatePoints.
     */
    private val p1: Mat = Mat.zeros(3, 4, CvType.CV_64F)
    private val p2: Mat = Mat.zeros(3, 4, CvType.CV_64F)
    /**
     * Index 0 is the left camera and 1 the right, each holding the pair of remap tables. They stay
     * empty until the first undistort for that side, and they are then built for that first
     * frame's size.
     */
    private val undistortionMaps = Array(2) { arrayOf(Mat(), Mat()) }

    /**
     * Tracking is allowed either after verification or when the calibration came from the bundled
     * base profile.
     */
    val readyForTracking: Boolean
        get() = verified || bundledBase

    /**
     * Reports the bundled label only while unverified; once verified, the source is "device" even
     * for a bundled base.
     */
    val source: String
        get() = if (bundledBase && !verified) "luma-ultra-base" else "device"

    init {
        // Projection matrices: left camera at the origin, right camera at [R|t].
        val identityPose = Mat.eye(3, 4, CvType.CV_64F)
        // [R|t] is assembled with r in columns 0..2 and t in column 3, so r must be 3x3 and t 3x1.
        val rightPose = Mat.zeros(3, 4, CvType.CV_64F)
        r.copyTo(rightPose.colRange(0, 3))
        t.copyTo(rightPose.col(3))
        val zeroDistortion = Mat()
        // With beta 0 the empty third operand is ignored, giving P1 = K1·[I|0] and P2 = K2·[R|t],
        // both in pixel units.
        Core.gemm(k1, identityPose, 1.0, zeroDistortion, 0.0, p1)
        Core.gemm(k2, rightPose, 1.0, zeroDistortion, 0.0, p2)
        identityPose.release()
        rightPose.release()
        zeroDistortion.release()
    }

    /**
     * Removes lens distortion from a whole frame of the chosen camera, with the output in that
     * camera's original pixel frame.
     */
    fun undistort(src: Mat, dst: Mat, right: Boolean) {
        val cameraMatrix = if (right) k2 else k1
        val distortion = if (right) d2 else d1
        val maps = undistortionMaps[if (right) 1 else 0]
        if (maps[0].empty()) {
            // An identity rectification and the original camera matrix as the new one mean only
            // distortion is removed, with no rotation or rescaling.
            val identity = Mat.eye(3, 3, CvType.CV_64F)
            try {
                if (fisheye) {
                    Calib3d.fisheye_initUndistortRectifyMap(
                        cameraMatrix,
                        distortion,
                        identity,
                        cameraMatrix,
                        src.size(),
                        CvType.CV_16SC2,
                        maps[0],
                        maps[1]
                    )
                } else {
                    Calib3d.initUndistortRectifyMap(
                        cameraMatrix,
                        distortion,
                        identity,
                        cameraMatrix,
                        src.size(),
                        CvType.CV_16SC2,
                        maps[0],
                        maps[1]
                    )
                }
            } finally {
                identity.release()
            }
        }
        // Bilinear sampling through the cached maps; dst takes src's size.
        Imgproc.remap(src, dst, maps[0], maps[1], Imgproc.INTER_LINEAR)
    }

    /**
     * All-or-nothing: if any point is rejected the whole result is null, so indices stay aligned
     * with the inputs.
     */
    fun triangulateRaw(left: List<Point>, right: List<Point>): List<SpatialVector>? {
        val points = triangulateLandmarksRaw(left, right) ?: return null
        return if (points.all { it != null }) points.filterNotNull() else null
    }

    fun triangulateLandmarksRaw(left: List<Point>, right: List<Point>): List<SpatialVector?>? {
        // Mismatched lengths or no points give null rather than an OpenCV error.
        if (left.size != right.size || left.isEmpty()) return null
        val matLeft = MatOfPoint2f(*left.toTypedArray())
        val matRight = MatOfPoint2f(*right.toTypedArray())
        try {
            return triangulateRawPoints(matLeft, matRight)
        } finally {
            matLeft.release()
            matRight.release()
        }
    }

    /**
     * Takes raw distorted pixel points in a Mat form that undistortPoints accepts, and applies the
     * same all-or-nothing rule.
     */
    fun triangulateRaw(left: Mat, right: Mat): List<SpatialVector>? {
        val points = triangulateRawPoints(left, right) ?: return null
        return if (points.all { it != null }) points.filterNotNull() else null
    }

    private fun triangulateRawPoints(left: Mat, right: Mat): List<SpatialVector?>? {
        val undistortedLeft = MatOfPoint2f()
        val undistortedRight = MatOfPoint2f()
        val identity = Mat.eye(3, 3, CvType.CV_64F)
        try {
            if (fisheye) {
                // Passing K back as the new projection keeps undistorted points in pixels, which
                // p1 and p2 need because they already include K.
                Calib3d.fisheye_undistortPoints(left, undistortedLeft, k1, d1, identity, k1)
                Calib3d.fisheye_undistortPoints(right, undistortedRight, k2, d2, identity, k2)
            } else {
                // The pinhole path iterates until 50 steps or a change below 1e-8, whichever comes
                // first.
                val criteria = TermCriteria(
                    TermCriteria.COUNT + TermCriteria.EPS,
                    UNDISTORT_MAX_ITERATIONS,
                    UNDISTORT_EPSILON
                )
                Calib3d.undistortPointsIter(left, undistortedLeft, k1, d1, identity, k1, criteria)
                Calib3d.undistortPointsIter(right, undistortedRight, k2, d2, identity, k2, criteria)
            }
            return triangulatePoints(undistortedLeft.toList(), undistortedRight.toList())
        } finally {
            undistortedLeft.release()
            undistortedRight.release()
            identity.release()
        }
    }

    /**
     * Expects points that are already undistorted; the pixels go straight into triangulation.
     */
    fun triangulate(left: List<Point>, right: List<Point>): List<SpatialVector>? =
        triangulatePoints(left, right)?.takeIf { points -> points.all { it != null } }?.filterNotNull()

    private fun triangulatePoints(left: List<Point>, right: List<Point>): List<SpatialVector?>? {
        if (left.size != right.size || left.isEmpty()) return null
        // A 2xN layout with x in row 0 and y in row 1, as triangulatePoints expects.
        val pointsLeft = Mat(2, left.size, CvType.CV_64F)
        val pointsRight = Mat(2, right.size, CvType.CV_64F)
        val homogeneous = Mat()
        try {
            pointsLeft.put(0, 0, *left.map { it.x }.toDoubleArray())
            pointsLeft.put(1, 0, *left.map { it.y }.toDoubleArray())
            pointsRight.put(0, 0, *right.map { it.x }.toDoubleArray())
            pointsRight.put(1, 0, *right.map { it.y }.toDoubleArray())
            // homogeneous becomes 4xN, with one column (X, Y, Z, W) per point.
            Calib3d.triangulatePoints(p1, p2, pointsLeft, pointsRight, homogeneous)
            // Both projections are flattened row-major into 12 values and passed with each point's
            // observed pixels.
            val projection1 = DoubleArray(12)
            val projection2 = DoubleArray(12)
            p1.get(0, 0, projection1)
            p2.get(0, 0, projection2)
            return left.indices.map { index ->
                val coordinates = DoubleArray(4) { row -> homogeneous.get(row, index)[0] }
                StereoPointValidation.reconstruct(
                    homogeneous = coordinates,
                    left = doubleArrayOf(left[index].x, left[index].y),
                    right = doubleArrayOf(right[index].x, right[index].y),
                    p1 = projection1,
                    p2 = projection2
                )
            }
        } finally {
            pointsLeft.release()
            pointsRight.release()
            homogeneous.release()
        }
    }

    /**
     * Flattens row by row, so a 3x3 matrix becomes nine values: row 0, then row 1, then row 2.
     */
    private fun saveMat(mat: Mat): JSONArray = JSONArray(
        buildList {
            for (row in 0 until mat.rows()) {
                for (column in 0 until mat.cols()) add(mat.get(row, column)[0])
            }
        }
    )

    /**
     * Writes format version 1 with the scalars, each matrix as rows, cols and flat data, and the
     * head pose. bundledBase is not among the stored fields.
     */
    fun save(file: File) {
        val json = JSONObject()
            .put("version", 1)
            .put("identity", identity)
            .put("width", width)
            .put("height", height)
            .put("fisheye", fisheye)
            .put("error", error)
            .put("verified", verified)
        listOf("k1" to k1, "d1" to d1, "k2" to k2, "d2" to d2, "r" to r, "t" to t).forEach { (name, mat) ->
            json.put(
                name,
                JSONObject()
                    .put("rows", mat.rows())
                    .put("cols", mat.cols())
                    .put("data", saveMat(mat))
            )
        }
        // Stored as seven numbers: position x, y, z, then the rotation quaternion as w, x, y, z.
        val position = cameraToHead.position
        val rotation = cameraToHead.rotation
        json.put(
            "cameraToHead",
            JSONArray(
                listOf(
                    position.x,
                    position.y,
                    position.z,
                    rotation.w,
                    rotation.x,
                    rotation.y,
                    rotation.z
                )
            )
        )
        file.parentFile?.mkdirs()
        // The JSON goes to a sibling ".tmp" file first and is then moved over the target,
        // replacing any existing file.
        val temp = File(file.parentFile, "${file.name}.tmp")
        temp.writeText(json.toString())
        Files.move(
            temp.toPath(),
            file.toPath(),
            StandardCopyOption.REPLACE_EXISTING
        )
    }

    /**
     * Releases the calibration matrices, the projections and any built remap tables. The instance
     * must not be used afterwards.
     */
    override fun close() {
        listOf(k1, d1, k2, d2, r, t, p1, p2).plus(
            undistortionMaps.flatMap { it.toList() }
        ).forEach { it.release() }
    }

    companion object {
        private const val UNDISTORT_MAX_ITERATIONS = 50
        private const val UNDISTORT_EPSILON = 1e-8

        /**
         * Any failure, whether reading, parsing or building matrices, yields null, just as a null
         * result from parse does.
         */
        fun load(file: File, identity: String, width: Int, height: Int): StereoCalibration? =
            runCatching {
                StereoCalibrationProfile.parse(file.readText(), identity, width, height)?.let(::fromProfile)
            }.getOrNull()

        /**
         * Expects at least six matrices in the order k1, d1, k2, d2, r, t; fewer makes the
         * indexing throw.
         */
        fun fromProfile(profile: StereoCalibrationProfile): StereoCalibration {
            val matrices = ArrayList<Mat>(profile.matrices.size)
            try {
                profile.matrices.forEach { stored ->
                    val mat = Mat(stored.rows, stored.columns, CvType.CV_64F)
                    // Each Mat is tracked before it is filled, so a failing put still gets it
                    // released.
                    matrices += mat
                    mat.put(0, 0, *stored.values)
                }
                return StereoCalibration(
                    identity = profile.identity,
                    width = profile.width,
                    height = profile.height,
                    fisheye = profile.fisheye,
                    k1 = matrices[0],
                    d1 = matrices[1],
                    k2 = matrices[2],
                    d2 = matrices[3],
                    r = matrices[4],
                    t = matrices[5],
                    cameraToHead = profile.cameraToHead,
                    error = profile.error,
                    verified = profile.verified,
                    bundledBase = profile.bundledBase
                )
            } catch (error: Exception) {
                // Frees every Mat created so far before rethrowing, so a failed build leaks no
                // native memory from this list.
                matrices.forEach(Mat::release)
                throw error
            }
        }
    }
}
