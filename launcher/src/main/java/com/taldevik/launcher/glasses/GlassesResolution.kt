package com.taldevik.launcher.glasses

/** A display resolution the glasses can be switched to. */
data class GlassesResolution(val width: Int, val height: Int) {
    /**
     * For example, 1920 by 1080 gives "1920x1080".
     */
    val key get() = "${width}x$height"
}
