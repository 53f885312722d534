/*
 * Renders the body of the achievements side panel: a header with the title, an optional subtitle
 * and a done/total count, then either a progress bar, tab strip and scrolling list, or a single
 * note when the list is null or empty. The selected tab index lives in the caller-owned pick
 * state, which both the tab strip and the controller bumpers write. The shown items come from
 * kinds at that index, with the full list used when the index has no tab. Each tab change re-runs
 * the request for focus on the first shown item.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibilityScope
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.ColorScheme
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreAchievements

/**
 * floating picks a rounded, bordered card inset by 12dp; otherwise the panel is a flush, nearly
 * opaque sheet. kinds pairs a tab title string resource with that tab's achievements.
 */
@Composable
internal fun AnimatedVisibilityScope.SessionAchievementsPanelBody(
    floating: Boolean,
    boxScope: BoxWithConstraintsScope,
    pal: Palette,
    onClose: () -> Unit,
    kinds: List<Pair<Int, List<StoreAchievements.Achievement>>>,
    short: Boolean,
    pick: MutableIntState,
    state: AchievementsState,
    label: String,
    colors: ColorScheme,
    title: String?,
) {
    // Both variants cap the width at the smaller of 420dp and 92% of the available width, so a
    // 400dp-wide box gives a 368dp panel.
    val panel = if (floating) {
        Modifier
            .padding(12.dp)
            .fillMaxHeight()
            .width(minOf(420.dp, boxScope.maxWidth * 0.92f))
            .clip(RoundedCornerShape(20.dp))
            .background(pal.background)
            .border(1.dp, pal.line2, RoundedCornerShape(20.dp))
    } else {
        Modifier
            .fillMaxHeight()
            .width(minOf(420.dp, boxScope.maxWidth * 0.92f))
            .background(pal.background.copy(alpha = 0.97f))
    }
    // Bumpers are attached only when kinds is non-empty, because both handlers take the index
    // modulo kinds.size. They wrap around: with 3 tabs, left from 0 gives (0 - 1 + 3) % 3 = 2, and
    // right from 2 gives 0. The padding comes after the background, so it insets the content
    // inside the panel.
    Column(
        modifier = panel
            .blockTouches()
            .controllerBack(onClose)
            .then(
                if (kinds.isEmpty()) Modifier
                else Modifier.bumpers(
                    onLeft = { pick.intValue = (pick.intValue - 1 + kinds.size) % kinds.size },
                    onRight = { pick.intValue = (pick.intValue + 1) % kinds.size }
                )
            )
            .padding(if (short) 12.dp else 16.dp)
    ) {
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
            Column(Modifier.weight(1f)) {
                Text(
                    stringResource(R.string.achievements_title), color = colors.onBackground, fontSize = if (short) 18.sp else 20.sp,
                    fontWeight = FontWeight.Bold
                )
                title?.let {
                    Text(
                        it,
                        color = colors.onSurfaceVariant, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis
                    )
                }
            }
            // The trophy and the done/total count appear only for a non-empty list, and the trophy
            // also needs state.all.
            state.list?.takeIf { it.isNotEmpty() }?.let { list ->
                if (state.all) Trophy(20.dp, Modifier.padding(end = 6.dp))
                Text(stringResource(R.string.achievements_count_short, state.done, list.size), color = pal.signal, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            }
        }
        val list = state.list
        if (!list.isNullOrEmpty()) {
            // Progress is done divided by the list size, so 7 of 28 gives 0.25. The list is
            // non-empty in this branch, so the size is never zero.
            LinearProgressIndicator(
                progress = { state.done.toFloat() / list.size }, modifier = Modifier
                    .padding(top = if (short) 6.dp else 10.dp)
                    .fillMaxWidth()
                    .height(4.dp)
                    .clip(RoundedCornerShape(2.dp)), color = pal.signal, trackColor = pal.line
            )
            // Tab labels carry the item count of each tab.
            if (kinds.isNotEmpty()) {
                // The tab whose title resource is stores_tab_all gets its count appended after a
                // separator. Every other title resource is formatted with the count as an
                // argument.
                TabStrip(
                    items = kinds.map { (titleRes, items) ->
                        if (titleRes == R.string.stores_tab_all) "${stringResource(titleRes)} · ${items.size}"
                        else stringResource(titleRes, items.size)
                    },
                    selected = pick.intValue, onSelect = { pick.intValue = it },
                    modifier = Modifier.padding(top = if (short) 8.dp else 12.dp)
                )
            }
            // Focus target for the first achievement of the shown tab.
            val firstAchievementFocus = remember { FocusRequester() }
            // If pick is out of range, including when kinds is empty, the full list is shown
            // instead.
            val shown = kinds.getOrNull(pick.intValue)?.second ?: list
            LazyColumn(
                Modifier
                    .weight(1f)
                    .padding(top = 6.dp), contentPadding = PaddingValues(vertical = 6.dp), verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                // The last argument tells achievementItems whether the first tab is selected.
                achievementItems(shown, short, firstAchievementFocus, pick.intValue == 0)
            }
            // Keying on pick.intValue makes the focus request run again on every tab switch.
            // list.isNotEmpty() is always true inside this branch.
            LaunchedEffect(list.isNotEmpty(), pick.intValue) {
                requestInitialFocus(firstAchievementFocus)
            }
        } else {
            // When achievementsNote returns null, orEmpty still lays out a Text, with no
            // characters.
            Text(
                achievementsNote(state, label).orEmpty(),
                modifier = Modifier.padding(top = 14.dp), color = colors.onSurfaceVariant, fontSize = 13.sp
            )
        }
    }
}
