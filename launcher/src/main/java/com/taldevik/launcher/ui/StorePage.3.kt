package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.unit.dp

// Lays out the apps in rows sized to the available width and draws each one with AppCard.
@Composable
private fun CardGrid(
    apps: List<CardApp>,
    cards: HashMap<String, Rect>,
    onOpen: (String) -> Unit,
) {
    BoxWithConstraints(Modifier.fillMaxWidth().padding(top = 10.dp)) {
        val card = cardSize(maxWidth)
        // n cards need n-1 gaps, so adding one gap to the width gives n = (width + gap) / (card +
        // gap); 330dp with 100dp cards gives 340/110, so 3 columns. The floor of 1 keeps chunked
        // from failing on 0 when a card is wider than the space.
        val cols = ((maxWidth + 10.dp) / (card + 10.dp)).toInt().coerceAtLeast(1)
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // The last row may hold fewer than cols apps.
            apps.chunked(cols).forEachIndexed { rowIndex, row ->
                Row(horizontalArrangement = Arrangement.spacedBy(10.dp)) {
                    row.forEachIndexed { i, a ->
                        key(a.id) {
                            // Only the very first card of the grid gets the flag.
                            val isFirst = i == 0 && rowIndex == 0
                            AppCard(a, card, isFirst, cards) { onOpen(a.id) }
                        }
                    }
                }
            }
        }
    }
}
