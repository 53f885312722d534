// Stand-in for MediaPipe Tasks Vision (not served by any registry here): called members only.
package com.google.mediapipe.framework.image

import java.nio.ByteBuffer

class ByteBufferImageBuilder(
    private val buffer: ByteBuffer,
    private val width: Int,
    private val height: Int,
    private val imageFormat: Int,
) {
    /**
     * The image format is dropped here, while MediaPipe's builder keeps it with the image.
     */
    fun build(): MPImage = MPImage(width, height, null, buffer)
}
