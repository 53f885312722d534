// Stand-in for MediaPipe Tasks Vision (not served by any registry here): called members only.
package com.google.mediapipe.framework.image

import android.graphics.Bitmap

class BitmapImageBuilder(private val bitmap: Bitmap) {
    fun build(): MPImage = MPImage(bitmap.width, bitmap.height, bitmap, null)
}
