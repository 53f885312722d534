package com.taldevik.launcher.gpu

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Handler
import android.os.HandlerThread
import android.util.Log
import com.taldevik.launcher.glasses.Glasses
import com.taldevik.launcher.glasses.SpatialTracking
import com.taldevik.launcher.wayland.WaylandCompositor

/**
 * Reads the phone's rotation sensor (or the VITURE glasses IMU) while the Cardboard viewer
 * is open and feeds the resulting pose to the compositor, so the virtual screen stays put
 * in the room as you look around.
 *
 * With no rotation sensor we report the pose as invalid, leaving the screen head-locked.
 */
class HeadTracker(
    context: Context,
    // Whether to read the VITURE glasses IMU instead of the phone's rotation sensor.
    private val glasses: Boolean = false,
    val centerView: Boolean = false,
    // The device's current display rotation (0/1/2/3 -> 0/90/180/270).
    private val rotation: () -> Int,
) : SensorEventListener {

    private val sensors = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    /**
     * Game rotation vector is preferred; the plain rotation vector is only the fallback when the
     * device lacks it.
     */
    private val sensor: Sensor? = sensors.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR)
        ?: sensors.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR)
    private var thread: HandlerThread? = null

    /** Orientation captured "straight ahead"; the screen stays where it was when it was taken. */
    @Volatile private var reference: HeadPose.Reference? = null
    /**
     * Last screen-space pose, kept so recenter() can re-apply it without waiting for a new sensor
     * event.
     */
    @Volatile private var latest: FloatArray? = null
    /**
     * Starts true so the first pose after start() becomes the reference.
     */
    @Volatile private var recenterPending = true

    // ---- VITURE glasses source --------------------------------------------------------
    // Poses from the glasses arrive through glassesSink; `started` (guarded by
    // `glassesLock`) decides whether they still reach the compositor.
    private val glassesLock = Any()
    private var started = false
    /**
     * The pose is converted outside the lock; only the started check and compositor calls are
     * serialized against start, stop and recenter.
     */
    private val glassesSink = Glasses.PoseSink { x, y, z, w, _ ->
        val pose = HeadPose.fromGlasses(x, y, z, w)
        synchronized(glassesLock) {
            // A pose delivered after stop() is dropped, so it cannot overwrite the neutral pose
            // stop() just set.
            if (!started) return@PoseSink
            latest = pose
            if (SpatialTracking.enabled) {
                // Spatial tracking supplies both rotation and position for the view.
                SpatialTracking.session.view(centerView)?.let { v ->
                    WaylandCompositor.nativeSetCardboardSpatialPose(
                        v.rotation.matrix(), v.position.array(), SpatialTracking.session.valid(System.nanoTime())
                    )
                }
            } else {
                apply(pose)
            }
        }
    }

    val usesGlasses: Boolean get() = glasses

    /** Whether a rotation sensor exists at all. Query this before start()! */
    val available: Boolean get() = sensor != null

    /** A human-readable name for diagnostics; never throws. */
    val sensorName: String
        get() = sensor?.let { "${it.name} (${if (it.type == Sensor.TYPE_GAME_ROTATION_VECTOR) "game rotation vector" else "rotation vector"})" }
            ?: "none"

    fun start() {
        if (glasses) {
            // Just attach the compositor sink. Guarded so a double start() can't
            // attach the sink twice.
            synchronized(glassesLock) {
                if (started) return
                started = true
                recenterPending = true
            }
            // Attached after started is set, so the first delivered pose is not discarded.
            Glasses.setPoseSink(glassesSink)
            WaylandCompositor.nativeLog("cardboard", "head tracking on: VITURE glasses IMU")
            return
        }
        if (sensor == null) {
            // No rotation sensor: keep the virtual display head-locked. Worth saying so
            // the user isn't left wondering.
            WaylandCompositor.nativeLog("cardboard", "no rotation sensor: the virtual screen stays head-locked")
            WaylandCompositor.nativeSetCardboardPose(HeadPose.IDENTITY, valid = false)
            return
        }
        // A second start() on the sensor path would register the listener twice and leak a thread.
        if (thread != null) return
        recenterPending = true
        // Sensor callbacks do a little math and a JNI call; deliver them off the main thread.
        val t = HandlerThread("taldevik-headtracker").also { it.start() }
        thread = t
        // Handler(t.looper) makes callbacks run on the tracker thread, not the caller's.
        sensors.registerListener(this, sensor, SensorManager.SENSOR_DELAY_FASTEST, Handler(t.looper))
        WaylandCompositor.nativeLog("cardboard", "head tracking on: $sensorName")
    }

    fun stop() {
        if (glasses) {
            synchronized(glassesLock) {
                if (!started) return
                started = false
                // Publish and the neutral pose happen under the lock so no late glasses pose lands
                // after them.
                SpatialTracking.publish(System.nanoTime())
                WaylandCompositor.nativeSetCardboardPose(HeadPose.IDENTITY, valid = false)
            }
            Glasses.clearPoseSink(glassesSink)
            return
        }
        val t = thread ?: return
        // Unregister before quitting the looper so no event is queued to a dead thread.
        sensors.unregisterListener(this)
        t.quitSafely()
        thread = null
        // Neutral again with tracking OFF.
        WaylandCompositor.nativeSetCardboardPose(HeadPose.IDENTITY, valid = false)
    }

    /**
     * Re-capture "straight ahead" from the last reading. Re-applies the pose with the new
     * reference now, rather than waiting for the next sensor event, so a recenter tapped
     * while the head is perfectly still still takes effect.
     */
    fun recenter() {
        // With spatial tracking the session owns the reference; the local reference is not used.
        if (glasses && SpatialTracking.enabled) {
            SpatialTracking.recenter(centerView)
            return
        }
        recenterPending = true
        if (glasses) {
            synchronized(glassesLock) {
                // Only while started, so a recenter after stop() cannot push a valid pose to the
                // compositor.
                if (started) latest?.let(::apply)   // re-apply with a new reference, now
            }
        } else {
            latest?.let(::apply)
        }
    }

    override fun onSensorChanged(event: SensorEvent) {
        val q = HeadPose.quaternionFromRotationVector(event.values)
        val grav = HeadPose.fromQuaternion(q[0], q[1], q[2], q[3])
        // Rotation is read per event so turning the device takes effect immediately.
        val pose = HeadPose.toScreen(grav, rotation())
        latest = pose
        apply(pose)
    }

    private fun apply(pose: FloatArray) {
        // A pending recenter discards the old reference and takes the current pose as the new one.
        val ref = reference?.takeUnless { recenterPending }
            ?: HeadPose.recenter(pose, centerView).also {
                reference = it
                recenterPending = false
            }
        // The compositor receives the pose relative to the reference, so the reference itself maps
        // to straight ahead.
        WaylandCompositor.nativeSetCardboardPose(HeadPose.relative(ref, pose), valid = true)
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {
        // Only logged for diagnostics.
        Log.d("TaldeVik", "head tracker accuracy $accuracy")
    }
}
