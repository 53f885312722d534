/*
 * Composables for the itch Browse tab: a filter bar and an infinite-scroll footer, drawn with one
 * shared chip style. Every filter tap reads the current ItchBrowseState.query, copies it with one
 * field changed and passes the result to ItchBrowseState.choose. The footer asks
 * ItchBrowseState.more for further pages and picks what to show from the loading, failed and ended
 * flags. The only state kept here is whether the tag dialog is open.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.itch.ItchBrowse
import com.taldevik.launcher.stores.itch.ItchBrowseState

/**
 * The Browse tab's filter bar: horizontally scrolling rows of sort, price and
 * platform chips, plus removable tag chips and a chip that opens a dialog to
 * add a tag.
 */
@Composable
fun ItchBrowseBar() {
    // Read here, in composition, because click lambdas cannot read LocalContext themselves.
    val context = LocalContext.current
    // One snapshot per composition; each click copies it, so a tap changes only its own field and
    // leaves the other filters as they were.
    val query = ItchBrowseState.query
    // Held with remember, so it survives recomposition but resets if the bar leaves the
    // composition.
    var pickingTag by remember { mutableStateOf(false) }

    Column(
        modifier = Modifier.fillMaxWidth().padding(top = 6.dp, bottom = 8.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        ChipRow {
            ItchBrowse.sorts.forEach { sort ->
                BrowseChip(sortLabel(sort), query.sort == sort) {
                    ItchBrowseState.choose(context, query.copy(sort = sort))
                }
            }
        }
        ChipRow {
            ItchBrowse.prices.forEach { price ->
                BrowseChip(priceLabel(price), query.price == price) {
                    ItchBrowseState.choose(context, query.copy(price = price))
                }
            }
        }
        ChipRow {
            // "Any" counts as selected exactly when the platform set is empty, and tapping it
            // clears every platform.
            BrowseChip(stringResource(R.string.stores_itch_platform_any), query.platforms.isEmpty()) {
                ItchBrowseState.choose(context, query.copy(platforms = emptySet()))
            }
            ItchBrowse.platformNames.forEach { platform ->
                val on = platform in query.platforms
                BrowseChip(platformLabel(platform), on) {
                    ItchBrowseState.choose(
                        context,
                        query.copy(platforms = if (on) query.platforms - platform else query.platforms + platform),
                    )
                }
            }
        }
        ChipRow {
            // Each chosen tag is drawn as a selected chip marked ✕, and tapping it removes that
            // slug from the query.
            query.tags.forEach { slug ->
                BrowseChip("$slug  ✕", selected = true) {
                    ItchBrowseState.choose(context, query.copy(tags = query.tags - slug))
                }
            }
            // This chip changes no filter; it only opens the dialog below.
            BrowseChip(stringResource(R.string.stores_itch_tag_add), selected = false) {
                pickingTag = true
            }
        }
    }

    // The dialog is outside the Column, so it is not one of the chip rows.
    if (pickingTag) {
        TextEntryDialog(
            title = stringResource(R.string.stores_itch_tag_title),
            initial = "",
            number = false,
            confirm = stringResource(R.string.common_ok),
            onSubmit = { typed ->
                ItchBrowse.tagSlug(typed).takeIf { it.isNotEmpty() }?.let { slug ->
                    ItchBrowseState.choose(context, query.copy(tags = (query.tags + slug).distinct()))
                }
            },
            onDismiss = { pickingTag = false },
            tag = "itch-tag",
        )
    }
}

/**
 * Infinite scroll for the Browse tab: composing this sentinel requests the
 * next page. Loading shows a progress line; a failed page shows a "Retry"
 * chip; otherwise, while more results remain, a "Load more" chip is shown.
 */
@Composable
fun ItchLoadMore() {
    val context = LocalContext.current
    // Counting results keeps the manual "Load more" chip hidden until at least one result is
    // present.
    val resultCount = ItchBrowseState.items.size
    // Fetch the next page once when the sentinel enters the composition.
    LaunchedEffect(Unit) {
        ItchBrowseState.more(context)
    }
    when {
        // Branch order matters: while a page is loading, only the progress line is shown, even if
        // failed is also set.
        ItchBrowseState.loading -> LinearProgressIndicator(
            modifier = Modifier.fillMaxWidth().padding(vertical = 12.dp),
        )
        ItchBrowseState.failed -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            BrowseChip(stringResource(R.string.stores_dl_retry), selected = false) {
                // retry = true lets the retry run after a failure; the other two calls to more()
                // pass no retry.
                ItchBrowseState.more(context, retry = true)
            }
        }
        // If the results have ended or there are none, nothing is drawn.
        !ItchBrowseState.ended && resultCount > 0 -> Box(
            modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            contentAlignment = Alignment.Center,
        ) {
            // Tappable fallback for fetching the next page by hand.
            BrowseChip(stringResource(R.string.stores_itch_load_more), selected = false) {
                ItchBrowseState.more(context)
            }
        }
        else -> Unit
    }
}

/**
 * Each row scrolls sideways, so chips wider than the screen stay reachable. selectableGroup groups
 * the chips as one set for accessibility.
 */
@Composable
private fun ChipRow(content: @Composable () -> Unit) {
    Row(
        modifier = Modifier.fillMaxWidth().horizontalScroll(rememberScrollState()).selectableGroup(),
        horizontalArrangement = Arrangement.spacedBy(6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) { content() }
}

/**
 * A tap, a selectable click and a controller confirm all call the same onClick.
 */
@Composable
private fun BrowseChip(label: String, selected: Boolean, onClick: () -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    val shape = RoundedCornerShape(8.dp)
    val interaction = remember { MutableInteractionSource() }
    // One interaction source feeds both hoverable and selectable, and rememberHot reads it for the
    // highlight.
    val hot = interaction.rememberHot()
    Text(
        text = label,
        color = when {
            // Selected wins over hot, so a selected chip keeps its signal colours while
            // highlighted and only gains the border.
            selected -> palette.onSignal
            hot -> scheme.onBackground
            else -> scheme.onSurfaceVariant
        },
        fontSize = 13.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
        modifier = Modifier
            .clip(shape)
            .background(if (selected) palette.signal else scheme.surfaceVariant)
            .glideBorder(hot, shape, palette.signal)
            .hoverable(interaction)
            .selectable(selected, interaction, LocalIndication.current, role = Role.Tab, onClick = onClick)
            .controllerConfirm(onClick = onClick)
            .padding(horizontal = 12.dp, vertical = 7.dp),
    )
}

/**
 * Maps a sort key to its label. Any key not listed falls through to the popular label.
 */
@Composable
private fun sortLabel(sort: String): String = stringResource(
    when (sort) {
        "top-sellers" -> R.string.stores_itch_sort_top_sellers
        "top-rated" -> R.string.stores_itch_sort_top_rated
        "newest" -> R.string.stores_itch_sort_new
        "new-and-popular" -> R.string.stores_itch_sort_new_popular
        else -> R.string.stores_itch_sort_popular
    },
)

/**
 * Maps a platform key to its label. Any key not listed gets the mobile-web label.
 */
@Composable
private fun platformLabel(platform: String): String = stringResource(
    when (platform) {
        "android" -> R.string.stores_itch_platform_android
        "web" -> R.string.stores_itch_platform_web
        "linux" -> R.string.stores_itch_platform_linux
        "windows" -> R.string.stores_itch_platform_windows
        "osx" -> R.string.stores_itch_platform_macos
        "ios" -> R.string.stores_itch_platform_ios
        else -> R.string.stores_itch_platform_mobile_web
    },
)

/**
 * Maps a price key to its label. Any key not listed, including one for no price filter, gets the
 * "any price" label.
 */
@Composable
private fun priceLabel(price: String): String = stringResource(
    when (price) {
        "store" -> R.string.stores_itch_price_paid
        "free" -> R.string.stores_itch_price_free
        "on-sale" -> R.string.stores_itch_price_sale
        "5-dollars-or-less" -> R.string.stores_itch_price_under_5
        "15-dollars-or-less" -> R.string.stores_itch_price_under_15
        else -> R.string.stores_itch_price_any
    },
)
