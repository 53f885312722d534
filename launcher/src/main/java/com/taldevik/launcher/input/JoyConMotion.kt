package com.taldevik.launcher.input

import com.taldevik.launcher.glasses.Quaternion
import com.taldevik.launcher.glasses.Vec3
import kotlin.math.exp

/**
 * Turns an accelerometer stream into a motion state: a leaky inertial reading, a fading velocity
 * and displacement, and rest gates.
 *
 * Gravity is removed by rotating the acceleration into the world frame and subtracting the gravity
 * estimate from its vertical axis.
 */
internal class JoyConMotion {
    /** True once a Joy-Con stays still long enough to have come to rest. */
    var resting = false
        private set

    private var calmFor = 0f
    private var stillFor = 0f
    private var movingFor = 0f
    private var gravity = Float.NaN
    private var average = Vec3(0f, 0f, 0f)

    /** Leaky integral of the world-frame acceleration with gravity removed. */
    var inertial = Vec3(0f, 0f, 0f)
        private set

    /** Point velocity, fading while the controller is still. */
    var velocity = Vec3(0f, 0f, 0f)
        private set

    /** Displacement accumulated from the integrated velocity. */
    var displacement = Vec3(0f, 0f, 0f)
        private set

    fun update(rotation: Quaternion, accel: Vec3, rate: Vec3, calibrated: Boolean, dt: Float) {
        if (dt <= 0f) return
        // The first sample seeds both the gravity estimate and the running average, so the first
        // step sees no spurious offset.
        if (gravity.isNaN()) {
            gravity = accel.length()
            average = accel
        }
        // A calibrated accelerometer reads true g, so the nominal constant replaces the learned
        // magnitude.
        if (calibrated) gravity = GRAVITY
        average += (accel - average) * (dt / AVERAGE_SECONDS).coerceAtMost(1f)

        val isolated = rotation.rotate(accel)
        // Gravity is removed only from world y; a wrong attitude therefore leaks a gravity
        // component into x and z.
        val linear = Vec3(isolated.x, isolated.y - gravity, isolated.z)

        // Slowly leak the integrated acceleration so it stays bounded.
        val leak = exp(-dt / INERTIAL_SECONDS)
        // With a 30 s time constant the integral forgets old input; a constant input a settles at
        // about 30·a.
        inertial = (inertial * leak) + (linear * dt)

        // Two timers decide rest.
        calmFor = if (rate.length() < CALM_RATE && (accel - average).length() < CALM_ACCEL) calmFor + dt else 0f
        // With low rotation, stillness needs either small linear acceleration or a calm period
        // long enough for the mode; calibrated mode waits 2 s because its fixed gravity never
        // adapts.
        stillFor = if (rate.length() < CALM_RATE && (linear.length() < STILL_ACCEL ||
                calmFor >= (if (calibrated) CALIBRATED_CALM_SECONDS else UNCALIBRATED_CALM_SECONDS))
        ) stillFor + dt else 0f
        resting = calmFor >= RESTING_SECONDS && rate.length() < RESTING_RATE

        if (stillFor >= STILL_SECONDS) {
            movingFor = 0f
            // A 0.05 s time constant brings velocity to near zero within a few frames of rest, so
            // displacement stops growing.
            velocity = velocity * exp(-dt / SETTLE_SECONDS)
            // Without calibration the gravity magnitude is learned only at rest, so movement does
            // not bias it.
            if (!calibrated) gravity += (accel.length() - gravity) * (dt / GRAVITY_SECONDS).coerceAtMost(1f)
        } else {
            movingFor += dt
            // The leak drops from 20 s to 0.2 s once motion lasts 1 s, which makes integration
            // drift die out during long movement.
            val velocityLeak = if (movingFor < FREE_SECONDS) LEAK_SECONDS else LONG_MOVE_LEAK_SECONDS
            // Short throws retain their speed; longer movement is damped so velocity does not diverge.
            velocity = (velocity * exp(-dt / velocityLeak)) + (linear * dt)
        }
        displacement += velocity * dt
    }

    private companion object {
        const val GRAVITY = 9.80665f
        const val CALM_RATE = 0.2f
        const val CALM_ACCEL = 0.25f
        const val CALIBRATED_CALM_SECONDS = 2.0f
        const val UNCALIBRATED_CALM_SECONDS = 0.5f
        const val AVERAGE_SECONDS = 0.1f
        const val GRAVITY_SECONDS = 0.5f
        const val STILL_ACCEL = 0.12f
        const val STILL_SECONDS = 0.2f
        const val RESTING_RATE = 0.05f
        const val RESTING_SECONDS = 0.3f
        const val INERTIAL_SECONDS = 30f
        const val LEAK_SECONDS = 20f
        const val FREE_SECONDS = 1f
        const val LONG_MOVE_LEAK_SECONDS = 0.2f
        const val SETTLE_SECONDS = 0.05f
    }
}
