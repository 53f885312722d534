package com.taldevik.launcher.handtracking

import android.content.Context
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CameraMetadata
import android.os.Build

/**
 * Reads the device's cameras and chooses one for measurement.
 */
object TrackingCameras {
	const val REAR = "rear"
	const val FRONT = "front"

	/** The highest frame rate a range may reach and still be chosen. */
	private const val MAX_FPS = 30

	/**
	 * Every camera the device offers, self-reported. A camera whose characteristics cannot be
	 * read at all is omitted.
	 */
	fun list(context: Context): List<TrackingCamera> {
		val manager = context.getSystemService(CameraManager::class.java) ?: return emptyList()
		// A failure to list cameras yields an empty list rather than an exception, so callers see
		// the same result as on a device with no cameras.
		val ids = runCatching { manager.cameraIdList.toList() }.getOrDefault(emptyList())
		return ids.mapNotNull { id ->
			runCatching { describe(id, manager.getCameraCharacteristics(id)) }.getOrNull()
		}
	}

	private fun describe(id: String, c: CameraCharacteristics): TrackingCamera? {
		val facing = c.get(CameraCharacteristics.LENS_FACING) ?: return null
		// External cameras are skipped, and so are cameras without the backward-compatible
		// capability, so every camera returned supports ordinary capture requests.
		if (facing == CameraCharacteristics.LENS_FACING_EXTERNAL) return null
		val capabilities = c.get(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES)
		if (capabilities?.contains(CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE) != true) return null

		val array = c.get(CameraCharacteristics.SENSOR_INFO_ACTIVE_ARRAY_SIZE) ?: return null
		val pixels = c.get(CameraCharacteristics.SENSOR_INFO_PIXEL_ARRAY_SIZE) ?: return null
		val physical = c.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE) ?: return null
		val focals = c.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS) ?: return null
		val focalMm = focals.firstOrNull() ?: return null

		// A reported calibrated focal length above 1 wins; otherwise it is derived from the
		// lens focal length and the sensor's pixel and physical widths.
		val calibrated = c.get(CameraCharacteristics.LENS_INTRINSIC_CALIBRATION)
			?.getOrNull(0)?.takeIf { it > 1f }
		// Pixel width over physical width gives pixels per millimetre, so a 4 mm lens on a 4000
		// px, 6 mm wide sensor gives about 2667 px.
		val resolvedFocal = calibrated ?: (focalMm * pixels.width / physical.width)

		val minZoom = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			// Below Android R no zoom ratio range is reported, so a ratio of 1 is assumed.
			c.get(CameraCharacteristics.CONTROL_ZOOM_RATIO_RANGE)?.lower ?: 1f
		} else 1f

		// True only when sensor timestamps share the realtime clock's timebase.
		val deviceTime =
			c.get(CameraCharacteristics.SENSOR_INFO_TIMESTAMP_SOURCE) ==
				CameraMetadata.SENSOR_INFO_TIMESTAMP_SOURCE_REALTIME

		val range = steadyFps(
			c.get(CameraCharacteristics.CONTROL_AE_AVAILABLE_TARGET_FPS_RANGES)
				?.map { it.lower to it.upper } ?: emptyList()
		)

		return TrackingCamera(
			id = id,
			front = facing == CameraCharacteristics.LENS_FACING_FRONT,
			orientation = c.get(CameraCharacteristics.SENSOR_ORIENTATION) ?: 0,
			focalPixels = resolvedFocal,
			activeWidth = array.width(),
			activeHeight = array.height(),
			minZoom = minZoom,
			realtime = deviceTime,
			fps = range,
		)
	}

	/**
	 * The range measurement records: capped at [MAX_FPS], then the highest floor, and among
	 * equal floors the lowest ceiling. Null when no range qualifies.
	 */
	fun steadyFps(ranges: List<Pair<Int, Int>>): Pair<Int, Int>? = ranges
		.filter { it.second <= MAX_FPS }
		.maxWithOrNull(compareBy<Pair<Int, Int>> { it.first }.thenByDescending { it.second })

	/** Whether the device offers a front or a rear measurement camera. */
	fun sides(cameras: List<TrackingCamera>): Set<String> = cameras.map {
		if (it.front) FRONT else REAR
	}.toSet()

	/**
	 * The camera measurement uses.
	 *
	 * Cameras on [side] are taken when there are any, otherwise all cameras. With no side
	 * given, rear cameras are preferred when one exists. Among the candidates the widest
	 * delivered field of view wins, then the largest active array.
	 */
	fun pick(cameras: List<TrackingCamera>, side: String?): TrackingCamera? {
		// An unknown side string selects only rear cameras, because it is compared against FRONT
		// alone.
		var face = cameras.filter { side == null || it.front == (side == FRONT) }
			.ifEmpty { cameras }
		if (side == null) {
			// The rear preference applies only when no side was asked for, and it falls back to
			// front cameras when there is no rear one.
			face = face.filter { !it.front }.ifEmpty { face }
		}
		// The field of view is clamped so a fish-eye lens does not outrank a wide lens.
		val CEILING_DEG = 100f
		val widest = face.maxWithOrNull(
			compareBy<TrackingCamera> { minOf(widest(it), CEILING_DEG) }
				.thenBy { it.activeWidth.toLong() * it.activeHeight }
		)
		return widest
	}

	/** The field of view a camera delivers once its zoom ratio is applied. */
	internal fun widest(camera: TrackingCamera): Float = Math.toDegrees(
		2.0 * Math.atan(
			Math.tan(Math.toRadians(camera.fovDegrees / 2.0)) / camera.zoom()
		)
	).toFloat()
}
