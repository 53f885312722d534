package com.taldevik.launcher.ui

import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.addPathNodes
import androidx.compose.ui.unit.dp

/** The Collections glyph: three filled shapes on a 24×24 viewport. */
val CollectionsIcon: ImageVector = ImageVector.Builder(
  "Collections", 24.dp, 24.dp, 24f, 24f
).apply {
  // Each path is filled solid black in list order on the 24×24 viewport, so later shapes draw over
  // earlier ones where they overlap.
  listOf(
    "M2.65,4.6H7.33V22H2.65Z",                         // left bookmark
    "M8.32,2H13V22H8.32Z",                             // middle bookmark
    "M13.9,5.4H18.5L21.4,22H16.8Z",                    // right bookmark
  ).forEach { addPath(addPathNodes(it), fill = SolidColor(Color.Black)) }
}.build()
