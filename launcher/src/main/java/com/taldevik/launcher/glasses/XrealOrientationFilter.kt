package com.taldevik.launcher.glasses

class XrealOrientationFilter {
    private val fusion = ImuFusion()

    // Negate the Y and Z axes of both sensors before fusing.
    fun update(sample: XrealProtocol.Sample) = fusion.update(
        sample.timeNs,
        Vec3(sample.accel.x, -sample.accel.y, -sample.accel.z),
        Vec3(sample.gyro.x, -sample.gyro.y, -sample.gyro.z),
    )
}
