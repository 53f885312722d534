// Stand-in for MediaPipe Tasks Vision (com.google.mediapipe:tasks-vision), which no registry here
// serves: only the members the launcher calls. Images are kept as given; nothing is inferred.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap
import java.nio.ByteBuffer

/** An image handed to a MediaPipe task. */
class MPImage internal constructor(
    val width: Int,
    val height: Int,
    internal val bitmap: Bitmap?,
    internal val buffer: ByteBuffer?,
) : AutoCloseable {
    /**
     * Nothing is released here, unlike MediaPipe's MPImage, which frees its image containers on
     * close.
     */
    override fun close() = Unit

    companion object {
        const val IMAGE_FORMAT_RGBA = 1
        const val IMAGE_FORMAT_RGB = 2
    }
}
