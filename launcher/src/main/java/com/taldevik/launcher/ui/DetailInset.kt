package com.taldevik.launcher.ui

import androidx.compose.ui.unit.Dp

/** Horizontal + top inset of the game detail pane. */
class DetailInset(
  val horizontal: Dp,
  val top: Dp,
)
