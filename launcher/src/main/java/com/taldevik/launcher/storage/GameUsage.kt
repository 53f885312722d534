package com.taldevik.launcher.storage

import java.io.File

/** A game's storage usage. */
class GameUsage(
    val appId: Int,
    val name: String,
    val art: File?,
    val library: String,
    // True when the game is on internal storage.
    val internal: Boolean,
    val lastPlayed: Long,
    val game: Long,           // game files
    val prefix: Long,         // prefix
    val shaders: Long,        // shader cache
    val workshop: Long,       // workshop content
    val shaderDir: File?,     // the shader cache dir
    val x64: Boolean = false,
    // The game's prefix dir, when known.
    val prefixDir: File? = null,
) {
    /**
     * Everything except the game files, e.g. prefix 2 + shaders 1 + workshop 3 = 6 bytes.
     */
    val data: Long get() = prefix + shaders + workshop
    /**
     * Game files plus data, e.g. game 10 + data 6 = 16.
     */
    val total: Long get() = game + data
}
