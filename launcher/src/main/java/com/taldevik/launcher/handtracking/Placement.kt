package com.taldevik.launcher.handtracking

/**
 * How the phone is placed.
 */
enum class Placement {
    /**
     * No advice is tied to it, so the body checks decide.
     */
    UNKNOWN,

    /** Standing upright, facing the user. */
    STANDING,

    /** Lying flat, screen up. */
    FACE_UP,

    /** Lying flat, screen down. */
    FACE_DOWN,

    /** On its edge, pointing up. */
    POINTS_UP,

    /** On its edge, pointing down. */
    POINTS_DOWN,
}
