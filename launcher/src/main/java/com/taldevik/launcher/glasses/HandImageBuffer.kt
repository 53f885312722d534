/*
 * Builds MediaPipe images from grayscale frames by copying each luminance byte into three
 * channels, either from a raw byte array or from a Bitmap. Both public image overloads fill the
 * shared rgb array, and the private overload copies it into a direct ByteBuffer that is handed to
 * ByteBufferImageBuilder. The arrays and the buffer are reused across calls and only reallocated
 * when the pixel count changes.
 */
package com.taldevik.launcher.glasses

import android.graphics.Bitmap
import com.google.mediapipe.framework.image.ByteBufferImageBuilder
import com.google.mediapipe.framework.image.MPImage
import java.nio.ByteBuffer

class HandImageBuffer {
    companion object {
        // The camera's luminance is copied into all three RGB channels.
        const val PREPROCESSING = "raw-grayscale-rgb"
    }

    private var pixels = ByteBuffer.allocateDirect(0)
    private var source = IntArray(0)
    private var rgb = ByteArray(0)

    /**
     * The buffer is resized together with rgb, so put in the private image always fits exactly.
     */
    private fun allocateRgb(count: Int) {
        if (rgb.size != count * 3) {
            rgb = ByteArray(count * 3)
            pixels = ByteBuffer.allocateDirect(rgb.size)
        }
    }

    fun image(grayscale: ByteArray, width: Int, height: Int): MPImage {
        // The product is taken in Long so that large dimensions cannot overflow Int; a mismatch
        // throws IllegalArgumentException.
        require(width > 0 && height > 0 && width.toLong() * height == grayscale.size.toLong())
        allocateRgb(grayscale.size)
        var offset = 0
        grayscale.forEach { byte ->
            rgb[offset++] = byte
            rgb[offset++] = byte
            rgb[offset++] = byte
        }
        return image(width, height)
    }

    fun image(grayscale: Bitmap): MPImage {
        val pixelCount = grayscale.width * grayscale.height
        if (source.size != pixelCount) source = IntArray(pixelCount)
        allocateRgb(pixelCount)
        grayscale.getPixels(source, 0, grayscale.width, 0, 0, grayscale.width, grayscale.height)
        var offset = 0
        source.forEach { pixel ->
            val byte = (pixel ushr 16).toByte()
            rgb[offset++] = byte
            rgb[offset++] = byte
            rgb[offset++] = byte
        }
        return image(grayscale.width, grayscale.height)
    }

    private fun image(width: Int, height: Int): MPImage {
        // clear sets the position to zero, put fills the whole buffer, and rewind returns to the
        // start so the builder reads from byte 0.
        pixels.clear()
        pixels.put(rgb)
        pixels.rewind()
        // Image format 2: three bytes per pixel.
        return ByteBufferImageBuilder(pixels, width, height, 2).build()
    }
}
