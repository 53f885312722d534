package com.taldevik.launcher.ui

import androidx.compose.animation.Crossfade
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.store.StoreState
import kotlin.ranges.coerceAtLeast

// Hero area of the Flathub store page: the icon wall, the gradient overlays and
// the text block placed above them.
@Composable
private fun FlathubHero(state: FrontEndState, ring: Int) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val p = localPalette.current
    val narrow = localNarrowPane.current
    val all = StoreState.sections.values.toList()
    // Wall icons are only shown once there are at least 8 distinct ones.
    val wall = remember(all) {
        // distinct() runs before take(48), so up to 48 unique icons are kept, and under 8 leaves
        // the list empty.
        StoreState.sections.values.flatten().mapNotNull { it.icon }.distinct().take(48)
            .takeIf { it.size >= 8 }.orEmpty()
    }
    val busy = StoreState.busy == "setup"

    BoxWithConstraints(Modifier.fillMaxSize().padding(horizontal = if (narrow) 14.dp else 22.dp, vertical = if (narrow) 10.dp else 14.dp)) {
        val shape = RoundedCornerShape(20.dp)
        // The height is the padded pane height but never less than 320dp, so on short panes the
        // card can run past the bottom.
        Box(
            Modifier.fillMaxWidth().height(maxHeight.coerceAtLeast(320.dp))
                .clip(shape).background(colors.background).border(1.dp, p.line, shape),
        ) {
            // Fades whenever wall changes, such as going from empty to filled.
            Crossfade(wall, animationSpec = Motion.tw(600), label = "flathubWall") {
                FlathubHeroWall(busy)
            }
            // Children stack in order, so the overlays sit above the wall and the text stays on
            // top.
            Box(
                Modifier.fillMaxSize().background(
                    Brush.horizontalGradient(
                        0f to colors.background.copy(alpha = 0.97f),
                        0.45f to colors.background.copy(alpha = 0.9f),
                        0.78f to colors.background.copy(alpha = 0.35f),
                        1f to colors.background.copy(alpha = 0.15f),
                    ),
                ),
            )
            Box(
                Modifier.fillMaxSize().background(
                    Brush.verticalGradient(
                        0.5f to Color.Transparent,
                        1f to colors.background.copy(alpha = 0.92f),
                    ),
                ),
            )
            Box(Modifier.fillMaxSize().drawBehind {
                // Glow centred at 16% width and 90% height, with radius 0.75 × height: a 400dp
                // card gives 300dp.
                drawRect(
                    Brush.radialGradient(
                        listOf(flathubTeal.copy(alpha = 0.22f), Color.Transparent),
                        center = Offset(size.width * 0.16f, size.height * 0.9f),
                        radius = size.height * 0.75f,
                    ),
                )
            })
            BoxWithConstraints(
                Modifier.align(Alignment.BottomStart).fillMaxWidth()
                    .padding(start = if (narrow) 20.dp else 40.dp, end = 20.dp, bottom = if (narrow) 20.dp else 36.dp),
            ) {
                FlathubHeroText(narrow, colors, state, busy, ring, context)
            }
        }
    }
}
