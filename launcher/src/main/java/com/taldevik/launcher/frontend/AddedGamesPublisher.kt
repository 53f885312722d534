/*
 * Runs game and art publishing jobs off the caller's thread on a single daemon worker, so nothing
 * queued keeps the process alive and jobs never overlap. An exception from one job is logged by
 * its class name only and does not stop later jobs.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import java.util.concurrent.Executors

/**
 * Hands added games and their art to the running Steam client. The work is slow (it waits on the
 * guest), so it runs on one background thread, in the order it was asked for.
 */
object AddedGamesPublisher {
    private const val TAG = "AddedGamesPublisher"

    private val worker = Executors.newSingleThreadExecutor { Thread(it, "added-games-publisher").apply { isDaemon = true } }

    /** Runs [block] on the publisher thread after the work already queued; a failure is logged. */
    @Suppress("UNUSED_PARAMETER")
    fun later(context: Context, block: () -> Unit) {
        worker.execute {
            try {
                block()
            } catch (e: Exception) {
                Log.w(TAG, "publishing failed: ${e.javaClass.simpleName}")
            }
        }
    }
}
