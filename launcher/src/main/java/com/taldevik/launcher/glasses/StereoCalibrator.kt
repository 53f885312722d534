/*
 * Calibrates a head-worn stereo camera pair from ChArUco board views, each paired with the head
 * tracker pose at capture time. Views are gathered through detect, which the caller adds to
 * observations. solve splits them into training and held-back sets and fits both a pinhole and a
 * fisheye model. Each fit runs per-camera intrinsics, then stereo extrinsics, then a hand-eye
 * solve for the left camera relative to the head. It keeps the model with the lower held-back
 * reprojection error. save and load round-trip the raw views as JSON so the fit can be rerun
 * later.
 */
package com.taldevik.launcher.glasses

import android.content.Context
import android.util.Log
import com.taldevik.launcher.R
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.sqrt
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject
import org.opencv.calib3d.Calib3d
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint2f
import org.opencv.core.MatOfPoint3f
import org.opencv.core.Point
import org.opencv.core.Point3
import org.opencv.core.Size
import org.opencv.objdetect.CharucoBoard
import org.opencv.objdetect.CharucoDetector
import org.opencv.objdetect.Objdetect

/**
 * Owns every Mat inside observations and the detector; close releases them, while a returned
 * StereoCalibration owns its own matrices.
 */
class StereoCalibrator(private val context: Context) : AutoCloseable {
    /**
     * A 5x7-square board with 0.03 squares and 0.022 markers has 4x6 = 24 inner corners, which the
     * id arithmetic in detect relies on.
     */
    val board = CharucoBoard(
        Size(5.0, 7.0),
        SQUARE_M,
        0.022f,
        Objdetect.getPredefinedDictionary(Objdetect.DICT_4X4_50),
    )
    /**
     * Filled by the caller from detect or by load; solve reads it but never changes it.
     */
    val observations = mutableListOf<BoardObservation>()
    private val detector = CharucoDetector(board)

    /**
     * Returns the corners seen in both images, matched by ChArUco id. Returns null when fewer than
     * 12 are shared.
     */
    fun detect(left: Mat, right: Mat, head: SpatialPose): BoardObservation? {
        val leftIds = Mat()
        val leftPoints = Mat()
        val rightIds = Mat()
        val rightPoints = Mat()
        return try {
            detector.detectBoard(left, leftPoints, leftIds)
            detector.detectBoard(right, rightPoints, rightIds)
            // Each row of the id Mat pairs with the same row of the corner Mat, so this maps id to
            // the corner's pixel coordinates.
            val first = (0 until leftIds.rows()).associate { leftIds.get(it, 0)[0].toInt() to leftPoints.get(it, 0) }
            val second = (0 until rightIds.rows()).associate { rightIds.get(it, 0)[0].toInt() to rightPoints.get(it, 0) }
            // Sorting keeps the object, left and right point lists in the same id order, row for
            // row.
            val commonIds = first.keys.intersect(second.keys).sorted()
            // Set before the threshold check, so it also reports the count for rejected frames.
            commonCorners = commonIds.size
            if (commonIds.size < 12) {
                null
            } else {
                BoardObservation(
                    // Inner corners are numbered row by row, four per row of the 5x7 board.
                    MatOfPoint3f(*commonIds.map {
                        // Example: id 9 gives column 1, row 2, so the point is (0.06, 0.09, 0).
                        val column = it % 4
                        val row = it / 4
                        Point3((column + 1) * 0.03, (row + 1) * 0.03, 0.0)
                    }.toTypedArray()),
                    MatOfPoint2f(*commonIds.map { first[it]!!.let { p -> Point(p[0], p[1]) } }.toTypedArray()),
                    MatOfPoint2f(*commonIds.map { second[it]!!.let { p -> Point(p[0], p[1]) } }.toTypedArray()),
                    head,
                )
            }
        } finally {
            // The corner values were already copied out through get, so releasing the detector
            // outputs here leaves the observation intact.
            listOf(leftIds, leftPoints, rightIds, rightPoints).forEach(Mat::release)
        }
    }

    /**
     * Checks view count and rotation variety before fitting, then returns the better of the two
     * lens models. Throws IllegalStateException when neither fits or the best error exceeds 2
     * pixels.
     */
    fun solve(identity: String, width: Int, height: Int): StereoCalibration {
        require(observations.size >= CAPTURE_COUNT) { context.getString(R.string.spatial_need_views) }
        val base = observations.first().head.rotation
        // Each head rotation is expressed relative to the first view, and only its x, y, z part is
        // kept.
        val orientations = observations.map { base.inverse() * it.head.rotation }.map {
            SpatialVector(it.x, it.y, it.z)
        }
        // Passes only if some pair of those vectors has a cross product longer than 0.02, so views
        // turned about one axis alone, or not turned at all, are rejected.
        require(orientations.any { a -> orientations.any { b -> a.cross(b).length() > 0.02f } }) {
            context.getString(R.string.spatial_need_rotation)
        }
        // Every fifth view is held back to measure the result.
        val train = observations.filterIndexed { index, _ -> index % 5 != 0 }
        // Index 0 is always held, so held is never empty; with 24 views, indices 0, 5, 10, 15 and
        // 20 are held and 19 train.
        val held = observations.filterIndexed { index, _ -> index % 5 == 0 }
        val calibrations = mutableListOf<StereoCalibration>()
        val failures = mutableListOf<Pair<String, Exception>>()
        // Pinhole is tried first, then fisheye. A failure of one model is logged and does not stop
        // the other.
        listOf(false, true).forEach { fisheye ->
            try {
                calibrations += fit(identity, width, height, fisheye, train, held)
            } catch (error: Exception) {
                val lens = if (fisheye) "Fisheye" else "Pinhole"
                Log.w("StereoCalibration", "$lens calibration failed", error)
                failures += lens to error
            }
        }
        // When both fail, the message prefers the alignment failure with the smallest deviation.
        // Otherwise it joins each model's first error line, such as "Pinhole: ... Fisheye: ...".
        val selected = calibrations.minByOrNull { it.error } ?: throw IllegalStateException(
            context.getString(
                R.string.spatial_calibration_error,
                failures
                    .mapNotNull { it.second as? CalibrationAlignmentException }
                    .minByOrNull { it.deviation }
                    ?.message
                    ?: failures.joinToString(" ") { (lens, error) -> "$lens: ${error.message?.substringBefore('\n') ?: error.javaClass.simpleName}" },
            )
        )
        // Identity comparison closes only the losing calibration, never the returned one.
        calibrations.filter { it !== selected }.forEach(StereoCalibration::close)
        // The winner is closed before throwing, so no native matrices stay live on this path.
        if (selected.error > 2.0) {
            selected.close()
            throw IllegalStateException(context.getString(R.string.spatial_reprojection_error, selected.error))
        }
        return selected
    }

    /**
     * Fits one lens model and validates it on the held views. Every require here throws
     * IllegalArgumentException, which solve records as a failure of this model.
     */
    private fun fit(
        identity: String,
        width: Int,
        height: Int,
        fisheye: Boolean,
        train: List<BoardObservation>,
        held: List<BoardObservation>,
    ): StereoCalibration {
        val leftCamera = Mat.eye(3, 3, CvType.CV_64F)
        val rightCamera = Mat.eye(3, 3, CvType.CV_64F)
        // The fisheye model uses four distortion coefficients and the pinhole model five; both
        // start at zero from an identity camera.
        val leftDistortion = Mat.zeros(if (fisheye) 4 else 5, 1, CvType.CV_64F)
        val rightDistortion = leftDistortion.clone()
        val rotation = Mat()
        val translation = Mat()
        val objects = train.map { it.objects }
        val size = Size(width.toDouble(), height.toDouble())
        try {
            // Only the camera matrix and distortion are kept; per-view board poses from the solver
            // are released at once.
            fun intrinsic(camera: Mat, distortion: Mat, image: List<Mat>) {
                val rotations = mutableListOf<Mat>()
                val translations = mutableListOf<Mat>()
                try {
                    if (fisheye) {
                        Calib3d.fisheye_calibrate(objects, image, size, camera, distortion, rotations, translations, 10)
                    } else {
                        Calib3d.calibrateCamera(objects, image, size, camera, distortion, rotations, translations)
                    }
                } finally {
                    (rotations + translations).forEach(Mat::release)
                }
            }
            intrinsic(leftCamera, leftDistortion, train.map { it.left })
            intrinsic(rightCamera, rightDistortion, train.map { it.right })
            stereoGeometry(objects, train.map { it.left }, train.map { it.right }, leftCamera, leftDistortion, rightCamera, rightDistortion, size, fisheye, rotation, translation)
            // The baseline is measured in board units, the same scale as the 0.03 square size;
            // outside 0.02 to 0.3 the fit is rejected.
            require(Core.norm(translation) in 0.02..0.3) { context.getString(R.string.spatial_bad_baseline) }

            val headRotations = mutableListOf<Mat>()
            val headTranslations = mutableListOf<Mat>()
            val boardRotations = mutableListOf<Mat>()
            val boardTranslations = mutableListOf<Mat>()
            val eyeRotation = Mat()
            val eyeTranslation = Mat()
            try {
                // Builds matching lists for the hand-eye solve: head pose per view and board pose
                // in the left camera, as a rotation matrix plus translation.
                train.forEach { item ->
                    val boardRotation = Mat()
                    val boardTranslationLocal = Mat()
                    val boardRotationMatrix = Mat()
                    boardPose(item.objects, item.left, leftCamera, leftDistortion, fisheye, boardRotation, boardTranslationLocal)
                    Calib3d.Rodrigues(boardRotation, boardRotationMatrix)
                    boardRotation.release()
                    boardRotations += boardRotationMatrix
                    boardTranslations += boardTranslationLocal
                    headRotations += matrix(item.head.rotation)
                    headTranslations += vector(item.head.position)
                }
                // Solves the left camera's pose relative to the head tracker.
                Calib3d.calibrateHandEye(headRotations, headTranslations, boardRotations, boardTranslations, eyeRotation, eyeTranslation, Calib3d.CALIB_HAND_EYE_PARK)
                // checkRange fails on NaN or infinite entries, and an offset of 0.3 or more from
                // the head is also rejected.
                require(
                    Core.checkRange(eyeRotation) &&
                        Core.checkRange(eyeTranslation) &&
                        Core.norm(eyeTranslation) < 0.3,
                ) { context.getString(R.string.spatial_need_orientations) }
                val eyeToHead = pose(eyeRotation, eyeTranslation)
                // A proper rotation has determinant 1; a reflection or degenerate result fails
                // this check.
                require(abs(Core.determinant(eyeRotation) - 1.0) < 0.01) {
                    context.getString(R.string.spatial_bad_rotation)
                }
                // A fixed board seen from the held-back views must land at the same world pose.
                val alignedPoses = held.map { item ->
                    val leftRotation = Mat()
                    val board = Mat()
                    val boardMatrix = Mat()
                    try {
                        boardPose(item.objects, item.left, leftCamera, leftDistortion, fisheye, leftRotation, board)
                        Calib3d.Rodrigues(leftRotation, boardMatrix)
                        // Chains world-from-head, head-from-camera and camera-from-board, which
                        // yields the board's pose in world space for this view.
                        item.head * eyeToHead * pose(boardMatrix, board)
                    } finally {
                        listOf(leftRotation, board, boardMatrix).forEach(Mat::release)
                    }
                }
                // Centroid of the board positions. held is never empty, so reduce and the division
                // have values.
                val headCenter = alignedPoses.map { it.position }.reduce { sum, value -> sum + value } * (1f / alignedPoses.size)
                val deviation = alignedPoses.maxOf { (it.position - headCenter).length() }
                // Any held view placing the board 0.05 or more from the centroid fails the fit,
                // carrying the deviation so solve can report the closest one.
                if (deviation >= 0.05f) throw CalibrationAlignmentException(context, deviation)
                val direction = alignedPoses.first().rotation
                require(alignedPoses.all {
                    val delta = direction.inverse() * it.rotation
                    // |w| > cos(4°) means the relative rotation is under 8 degrees; abs accepts
                    // both signs of the same quaternion.
                    abs(delta.w) > cos(Math.toRadians(8.0) / 2)
                }) {
                    context.getString(R.string.spatial_bad_alignment)
                }

                // The calibration error is the mean RMS over held views only, so training views
                // never score the model.
                val errors = held.map { item ->
                    reprojection(item, leftCamera, leftDistortion, rightCamera, rightDistortion, rotation, translation, fisheye)
                }.average()
                require(errors.isFinite())
                return StereoCalibration(identity, width, height, fisheye, leftCamera, leftDistortion, rightCamera, rightDistortion, rotation, translation, eyeToHead, errors)
            } finally {
                (headRotations + headTranslations + boardRotations + boardTranslations + listOf(eyeRotation, eyeTranslation)).forEach(Mat::release)
            }
        } catch (exception: Exception) {
            // On any failure the matrices that would have moved into StereoCalibration are
            // released; on success they are handed over instead.
            listOf(leftCamera, rightCamera, leftDistortion, rightDistortion, rotation, translation).forEach(Mat::release)
            throw exception
        }
    }

    /**
     * Solves the board pose in one camera as a Rodrigues vector rv and translation tv. A false
     * result from either solver throws through require.
     */
    private fun boardPose(objects: Mat, pixels: Mat, k: Mat, d: Mat, fish: Boolean, rv: Mat, tv: Mat) {
        require(
            if (fish) {
                Calib3d.fisheye_solvePnP(objects, pixels, k, d, rv, tv)
            } else {
                val world = MatOfPoint3f(objects)
                val image = MatOfPoint2f(pixels)
                val distortion = MatOfDouble(d)
                try {
                    Calib3d.solvePnP(world, image, k, distortion, rv, tv)
                } finally {
                    world.release()
                    image.release()
                    distortion.release()
                }
            }
        )
    }

    // Projects the board into the right camera through the stereo extrinsics and returns the RMS pixel error.
    private fun reprojection(item: BoardObservation, k1: Mat, d1: Mat, k2: Mat, d2: Mat, r: Mat, t: Mat, fish: Boolean): Double {
        val leftRotation = Mat()
        val leftTranslation = Mat()
        val leftMatrix = Mat()
        val rightMatrix = Mat()
        val rightTranslation = Mat()
        val rightRotation = Mat()
        val empty = Mat()
        val projection = MatOfPoint2f()
        val object3 = MatOfPoint3f(item.objects)
        val distortion = MatOfDouble(d2)
        try {
            boardPose(item.objects, item.left, k1, d1, fish, leftRotation, leftTranslation)
            Calib3d.Rodrigues(leftRotation, leftMatrix)
            // beta is 0, so the empty third operand is ignored and this is R * R_left.
            Core.gemm(r, leftMatrix, 1.0, empty, 0.0, rightMatrix)
            // The right camera's board translation is R * t_left + T.
            Core.gemm(r, leftTranslation, 1.0, t, 1.0, rightTranslation)
            Calib3d.Rodrigues(rightMatrix, rightRotation)
            if (fish) Calib3d.fisheye_projectPoints(item.objects, projection, rightRotation, rightTranslation, k2, d2)
            else Calib3d.projectPoints(object3, rightRotation, rightTranslation, k2, distortion, projection)
            // The L2 norm over all corners divided by sqrt(n) is the RMS. Example: 16 corners with
            // norm 8 give 8 / 4 = 2 pixels.
            return Core.norm(projection, item.right, Core.NORM_L2) / sqrt(item.right.rows().toDouble())
        } finally {
            listOf(leftRotation, leftTranslation, leftMatrix, rightMatrix, rightTranslation, rightRotation, empty, projection, object3, distortion).forEach(Mat::release)
        }
    }

    /**
     * Releases captured views and the detector; head poses hold no native memory.
     */
    override fun close() {
        observations.forEach { listOf(it.objects, it.left, it.right).forEach(Mat::release) }
        observations.clear()
        detector.clear()
    }

    /**
     * Corner count shared by both images in the latest detect call, exposed for capture feedback.
     */
    var commonCorners = 0
        private set

    /**
     * Stores the raw views rather than a fit, so load plus solve can reproduce the result. Head
     * pose is written as position x, y, z then rotation w, x, y, z.
     */
    @Throws(IOException::class, JSONException::class)
    fun save(file: File, identity: String, width: Int, height: Int) {
        fun points(value: Mat) = JSONArray((0 until value.rows()).map { row ->
            JSONArray(value.get(row, 0).toList())
        })
        // Mat.get(row, 0) yields three values per object point and two per image point, written as
        // nested arrays.
        val data = JSONArray(observations.map { item ->
            JSONObject()
                .put("objects", points(item.objects))
                .put("left", points(item.left))
                .put("right", points(item.right))
                .put("head", JSONArray(listOf(item.head.position.x, item.head.position.y, item.head.position.z, item.head.rotation.w, item.head.rotation.x, item.head.rotation.y, item.head.rotation.z)))
        })
        val text = JSONObject()
            .put("version", 1)
            .put("identity", identity)
            .put("width", width)
            .put("height", height)
            .put("views", data)
            .toString()
        file.parentFile?.mkdirs()
        // The full text goes to a .tmp sibling first, so the target is replaced only after writing
        // finishes.
        val temporary = File(file.parentFile, "${file.name}.tmp")
        temporary.writeText(text)
        Files.move(temporary.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING)
    }

    companion object {
        /**
         * Minimum view count for solve. load accepts fewer, so a restored set may still need more
         * captures.
         */
        private const val CAPTURE_COUNT = 24
        private const val SQUARE_M = 0.03f

        /**
         * Returns null when the file is absent, unreadable, malformed, or recorded for another
         * identity or resolution. Partly built views are released before returning null.
         */
        fun load(context: Context, file: File, identity: String, width: Int, height: Int): StereoCalibrator? {
            if (!file.isFile) return null
            val output = StereoCalibrator(context)
            return try {
                val value = JSONObject(file.readText())
                require(value.getInt("version") == 1 && value.getString("identity") == identity && value.getInt("width") == width && value.getInt("height") == height)
                val data = value.getJSONArray("views")
                // Bounds the view count to 1..1000 before any Mat is allocated.
                require(data.length() in 1..1000)
                for (index in 0 until data.length()) {
                    val item = CalibrationObservationData.parse(data.getJSONObject(index))
                    output.observations += BoardObservation(
                        MatOfPoint3f(*item.objects.map { Point3(it[0], it[1], it[2]) }.toTypedArray()),
                        MatOfPoint2f(*item.left.map { Point(it[0], it[1]) }.toTypedArray()),
                        MatOfPoint2f(*item.right.map { Point(it[0], it[1]) }.toTypedArray()),
                        item.head,
                    )
                }
                output
            } catch (error: Exception) {
                // Releases the views parsed before the failure.
                output.close()
                Log.w("StereoCalibration", "Saved captures could not be restored", error)
                null
            }
        }

        /**
         * Solves only the rotation r and translation t from left to right camera, because
         * CALIB_FIX_INTRINSIC holds both camera matrices fixed.
         */
        internal fun stereoGeometry(
            objects: List<Mat>,
            left: List<Mat>,
            right: List<Mat>,
            k1: Mat,
            d1: Mat,
            k2: Mat,
            d2: Mat,
            size: Size,
            fish: Boolean,
            r: Mat,
            t: Mat,
        ) {
            val essential = Mat()
            val fundamental = Mat()
            val identity = Mat.eye(3, 3, CvType.CV_64F)
            val zeroDistortion = Mat.zeros(5, 1, CvType.CV_64F)
            val undistorted = mutableListOf<Mat>()
            // Fisheye points are undistorted into pinhole coordinates so the pinhole stereo solver can use them.
            fun images(points: List<Mat>, camera: Mat, distortion: Mat): List<Mat> {
                // Pinhole points pass through unchanged and are not released here, since the
                // caller owns them.
                if (!fish) return points
                return points.map { source ->
                    Mat().also { corrected ->
                        undistorted += corrected
                        // Using the camera matrix as the new projection keeps the corrected points
                        // in pixels, so zero distortion is passed to stereoCalibrate.
                        Calib3d.fisheye_undistortPoints(source, corrected, camera, distortion, identity, camera)
                    }
                }
            }
            try {
                Calib3d.stereoCalibrate(
                    objects,
                    images(left, k1, d1),
                    images(right, k2, d2),
                    k1,
                    if (fish) zeroDistortion else d1,
                    k2,
                    if (fish) zeroDistortion else d2,
                    size,
                    r,
                    t,
                    essential,
                    fundamental,
                    Calib3d.CALIB_FIX_INTRINSIC,
                )
            } finally {
                (undistorted + listOf(essential, fundamental, identity, zeroDistortion)).forEach(Mat::release)
            }
        }

        /**
         * put fills the Mat row by row, so q.matrix() is read as nine row-major values.
         */
        fun matrix(q: SpatialRotation): Mat = Mat(3, 3, CvType.CV_64F).also {
            it.put(0, 0, *q.matrix().map(Float::toDouble).toDoubleArray())
        }

        fun vector(p: SpatialVector): Mat = Mat(3, 1, CvType.CV_64F).also {
            it.put(0, 0, p.x.toDouble(), p.y.toDouble(), p.z.toDouble())
        }

        /**
         * Translation comes from t's first column. Rotation is built from r's three columns as
         * basis vectors.
         */
        fun pose(r: Mat, t: Mat): SpatialPose {
            return SpatialPose(
                SpatialVector(
                    t.get(0, 0)[0].toFloat(),
                    t.get(1, 0)[0].toFloat(),
                    t.get(2, 0)[0].toFloat(),
                ),
                SpatialRotation.fromBasis(column(r, 0), column(r, 1), column(r, 2)),
            )
        }

        /**
         * Reads column c of a 3x3 double matrix as a float vector.
         */
        private fun column(r: Mat, c: Int) = SpatialVector(r.get(0, c)[0].toFloat(), r.get(1, c)[0].toFloat(), r.get(2, c)[0].toFloat())
    }
}
