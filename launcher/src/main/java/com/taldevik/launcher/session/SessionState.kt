/*
 * Holds the running session's description as volatile fields, so any thread reads the latest value
 * of each field. Fields are set one at a time, and no group of them is updated atomically.
 */
package com.taldevik.launcher.session

/**
 * What the running session is, as the session host last published it. Read from any thread.
 */
object SessionState {
    /** Changes with every session start; null before the first one. */
    @Volatile var sessionId: String? = null

    /**
     * Gates SessionPaths.current, SessionService.resume and launchGame.
     */
    @Volatile var running: Boolean = false

    /** Set once the session was asked to stop, while it is still winding down. */
    @Volatile var stopRequested: Boolean = false

    /** True while the session is paused in the background. */
    @Volatile var suspended: Boolean = false

    /** "steam" for the Steam client, "run" for a single program. */
    @Volatile var mode: String? = null

    /** The guest program of a "run" session. */
    @Volatile var program: String? = null

    /** The game the session plays, by its low 32-bit app id; null when none. */
    @Volatile var gameId: String? = null

    /** The refresh rate of the screen the session is shown on; 0 while unknown. */
    @Volatile var refreshHz: Double = 0.0
}
