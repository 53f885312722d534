package com.taldevik.launcher.ui

import androidx.compose.runtime.State
import androidx.compose.runtime.snapshotFlow
import kotlinx.coroutines.flow.first

/** The current frame, awaiting one if it hasn't arrived yet. */
private suspend fun awaitPausedFrameOnce(currentFrame: State<PausedFrame?>): PausedFrame? =
  snapshotFlow { currentFrame.value }.first { it != null }
