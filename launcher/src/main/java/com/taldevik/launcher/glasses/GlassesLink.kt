/*
 * Abstracts a glasses connection that sends numbered messages and reports IMU presence, readiness
 * and a bad-frame count.
 */
package com.taldevik.launcher.glasses

interface GlassesLink {
    val hasImu: Boolean
    val ready: Boolean get() = true
    val badFrames: Long get() = 0L
    fun send(msgId: Int, payload: ByteArray = ByteArray(0)): Boolean
    fun close()
}
