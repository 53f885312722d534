/*
 * Error signalling a stopped menu display; the controller retries once before failing.
 */
package com.taldevik.launcher.glasses

internal class GlassesMenuDisplayStopped : IllegalStateException(
    "The glasses menu display stopped",
)
