package com.taldevik.launcher.glasses

/**
 * One IMU sample as the glasses send it, in the sensor's own axes: acceleration in m/s², angular
 * rate in degrees per second, and the device clock in microseconds.
 */
class RayNeoSensorSample(val accelMps2: FloatArray, val gyroDps: FloatArray, val timeUs: Long)
