package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState

@Composable
private fun InterruptedRow(item: CatalogItem) {
    // The context is read here because LocalContext cannot be read inside the non-composable click
    // lambdas below.
    val ctx = LocalContext.current
    // The wide image is preferred and the tall one is the fallback. The title seeds the colour
    // backdrop, so an item without art keeps the same colour on every recomposition.
    ArtStrip(imageUrl = item.imageUrl ?: item.tallImageUrl, seed = item.title) {
        // With weight(fill = false) a long title shrinks and ellipsizes instead of pushing the
        // chip and actions out of the row.
        Text(
            item.title, color = Color.White, fontSize = 13.sp,
            fontWeight = FontWeight.Bold, maxLines = 1, softWrap = false,
            overflow = TextOverflow.Ellipsis, modifier = Modifier.weight(1f, fill = false)
        )
        SourceChip(item.store.id, true)
        Text(
            stringResource(R.string.stores_dl_interrupted), color = Color(0xFFFFC24D),
            fontSize = 12.sp, softWrap = false, maxLines = 1
        )
        // Takes up the leftover width so the actions sit at the right edge.
        Spacer(Modifier.weight(1f))
        RoundAction(
            Icons.Filled.PlayArrow, stringResource(R.string.stores_dl_resume),
            primary = true, onClick = { StoresState.requestInstall(ctx, item) })
        CancelAction { StoresState.clearUnfinished(ctx, item) }
    }
}

/** Wide artwork banner: shows the given image when there is one, otherwise a
 *  colour backdrop derived from the seed. The content sits over a dark left
 *  scrim so it stays legible on any artwork/colour. */
@Composable
private fun ArtStrip(
    imageUrl: String?,
    seed: String?,
    content: @Composable RowScope.() -> Unit
) {
    val c = LocalPalette.current
    // The clip comes before the background and children so the image and backdrop follow the
    // rounded corners.
    Box(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 60.dp)
            .clip(shape12)
            .background(Color(0xFF101318))
            .border(1.dp, c.line, shape12),
        contentAlignment = Alignment.TopStart
    ) {
        // An empty URL is treated like null and gets the colour backdrop.
        if (!imageUrl.isNullOrEmpty()) {
            AsyncImage(
                model = imageUrl, contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.matchParentSize()
            )
        } else {
            Spacer(Modifier.matchParentSize().background(artBrush(hueOf(seed))))
        }
        // Dark left scrim so the foreground content stays legible.
        Spacer(
            Modifier.matchParentSize().background(
                Brush.horizontalGradient(
                    0f to Color.Black.copy(.92f),
                    .5f to Color.Black.copy(.72f),
                    1f to Color.Black.copy(.20f)
                )
            )
        )
        // Box draws children in order, so the Row is declared last to sit above the image and
        // scrim.
        Row(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 14.dp, vertical = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = content
        )
    }
}
