/*
 * Wraps SessionAchievementsPanel, adding a transparent color, true, and a callback that sets open
 * to false.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.graphics.Color

/**
 * Because remember has no keys, it keeps the first lambda, which captures the first open passed
 * in.
 */
@Composable
internal fun StoreAchievementsCardBody(
  label: String,
  state: AchievementsState,
  title: String,
  open: MutableState<Boolean>,
) =
  SessionAchievementsPanel(
    label,
    state,
    title,
    Color.Transparent,
    true,
    remember { { open.value = false } }
  )
