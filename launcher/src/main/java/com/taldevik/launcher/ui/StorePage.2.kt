package com.taldevik.launcher.ui

import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.key
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState

@Composable
private fun UpdatesMode(cards: HashMap<String, Rect>, onOpen: (String) -> Unit) {
    val ctx = LocalContext.current
    // Keeps the order of the installed list. Only installed apps whose id appears in the updates
    // set are kept.
    val apps = StoreState.installed.filter { StoreState.updates.contains(it.id) }
    Rise(1) {
        ModeHeader(
            stringResource(R.string.store_tab_count, stringResource(R.string.store_updates), apps.size),
            "",
            {},
            "",
        ) {
            if (apps.isEmpty()) {
                Text(stringResource(R.string.store_no_updates), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            } else {
                DeckButton(stringResource(R.string.store_update_all), { hint = it }) {
                    // Starts one update per listed app. The toast count is the same list size,
                    // taken when the button is clicked.
                    apps.forEach { StoreRepo.update(ctx, it.id) }
                    StoreToast.show(ctx, ctx.getString(R.string.toast_updating_n, apps.size))
                }
            }
        }
    }
    Rise(2) {
        CardGrid(
            apps.map { app ->
                CardApp(app.id, app.name, app.icon ?: StoreState.details[app.id]?.icon ?: FlathubApi.iconUrl(app.id), app.summary)
            },
            cards,
            onOpen,
        )
    }
}

// ─── Horizontal shelves ──────────────────────────────────────────────────────

@Composable
private fun Shelf(
    title: String,
    apps: List<CardApp>?,
    wide: Boolean,
    cards: HashMap<String, Rect>,
    onOpen: (String) -> Unit,
) {
    Column(Modifier.fillMaxWidth()) {
        Text(
            title,
            color = MaterialTheme.colorScheme.onBackground,
            fontSize = 16.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.padding(top = 14.dp, bottom = 6.dp),
        )
        when {
            // Null means the section is still loading. An empty list shows only the title, with no
            // row.
            apps == null -> Text(stringResource(R.string.store_section_loading), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 13.sp)
            apps.isEmpty() -> {}
            else -> BoxWithConstraints(Modifier.fillMaxWidth()) {
                // Card width is derived from the width available to the shelf.
                val cardWidth = cardSize(maxWidth)
                val scroll = rememberScrollState()
                // edgeFade comes before horizontalScroll, so it applies to the fixed viewport
                // rather than scrolling with the cards.
                Row(
                    Modifier
                        .fillMaxWidth()
                        .edgeFade(scroll)
                        .horizontalScroll(scroll)
                        .padding(vertical = 2.dp),
                    horizontalArrangement = Arrangement.spacedBy(10.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // At most 18 cards are shown. When wide is set, only the first card is wide.
                    // Keying by id ties each card's state to its app.
                    apps.take(18).forEachIndexed { i, app ->
                        key(app.id) { AppCard(app, cardWidth, wide && i == 0, cards) { onOpen(app.id) } }
                    }
                }
            }
        }
    }
}
