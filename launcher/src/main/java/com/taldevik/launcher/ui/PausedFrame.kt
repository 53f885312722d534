package com.taldevik.launcher.ui

import android.graphics.Rect
import androidx.compose.ui.graphics.ImageBitmap

/** A captured frame image together with its on-screen bounds. */
class PausedFrame(val image: ImageBitmap, val bounds: Rect)
