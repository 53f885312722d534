package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** Suspends until the frame state holds a non-null frame and returns it. */
private suspend fun awaitPausedFrame(currentFrame: State<PausedFrame?>): PausedFrame? =
  snapshotFlow { currentFrame.value }.first { it != null }
