package com.taldevik.launcher.glasses

import java.util.concurrent.Callable
import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.Future

/**
 * Runs right-eye work on a dedicated daemon worker thread.
 */
internal class StereoInferenceRunner(
) : AutoCloseable {
    /**
     * One worker thread keeps right-eye calls serialized; daemon status lets the process exit even
     * if close is never called.
     */
    private val worker = Executors.newSingleThreadExecutor { work ->
        Thread(work, "viture-right-hand").apply { isDaemon = true }
    }

    fun <T> onRight(action: () -> T): T {
        val right = worker.submit(Callable { action() })
        return right.completed()
    }

    /**
     * Submits the right inspection to the worker, then runs the left one on the calling thread.
     * If the left one fails, the right one is still awaited and its failure is suppressed.
     */
    fun <T> pair(left: () -> T, right: () -> T): Pair<T, T> {
        // The right inspection starts before the left one so both eyes run concurrently.
        val pendingRight = worker.submit(Callable { right() })
        val leftResult = try {
            left()
        } catch (cancel: Throwable) {
            try {
                pendingRight.completed()
            } catch (failure: Throwable) {
                // The identity check avoids suppressing an exception into itself, which would
                // throw.
                if (failure !== cancel) cancel.addSuppressed(failure)
            }
            throw cancel
        }
        return leftResult to pendingRight.completed()
    }

    /**
     * Lets queued work finish; it does not interrupt a running task.
     */
    override fun close() = worker.shutdown()

    /**
     * Waits through interrupts so the result is never abandoned while the task may still run, then
     * restores the interrupt flag.
     */
    private fun <T> Future<T>.completed(): T {
        var interrupted = false
        try {
            while (true) {
                try {
                    return get()
                } catch (interruption: InterruptedException) {
                    interrupted = true
                } catch (e: ExecutionException) {
                    // Unwraps the task's own exception so callers see the original failure rather
                    // than the executor wrapper.
                    throw e.cause ?: e
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt()
        }
    }
}
