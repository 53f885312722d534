package com.taldevik.launcher

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.ui.AndroidAppsPage
import com.taldevik.launcher.ui.DualPanelPublisher
import com.taldevik.launcher.ui.FrontEndActions
import com.taldevik.launcher.ui.LIBRARY
import com.taldevik.launcher.ui.LibraryPage
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.RailLabels
import com.taldevik.launcher.ui.SETUP
import com.taldevik.launcher.ui.STORES
import com.taldevik.launcher.ui.StoresSection
import com.taldevik.launcher.ui.SetupSection
import com.taldevik.launcher.ui.attentionAmber
import com.taldevik.launcher.ui.controllerConfirm
import com.taldevik.launcher.ui.focusGlide
import com.taldevik.launcher.ui.navigationKeys
import com.taldevik.launcher.ui.railLabelIcon
import com.taldevik.launcher.ui.setupNeedsAttention

/**
 * The front end under the floods: the rail and its open section, or, while one is open, the settings
 * [page] over them.
 */
@Composable
fun FrontEndFloodContent(activity: FrontEndActivity, page: (@Composable () -> Unit)?) {
    val s = activity.frontEnd
    val actions = FrontEndActions(
        onTab = { activity.frontEnd = activity.frontEnd.copy(tab = it) },
        onGameStoresSpeedTier = { id -> activity.patchDraft { it.copy(gameStoresSpeedTier = id) } },
        onStoresSort = { key -> activity.patchDraft { it.copy(storesSort = key) } },
        patchDraft = activity::patchDraft,
        onPlay = { activity.playGame = null; activity.playStoreGame = null; activity.startSteamSession() },
        onSteamGame = { activity.playGame = it; activity.playStoreGame = null; activity.startSteamSession() },
        onStoreGame = { activity.playGame = null; activity.playStoreGame = it; activity.startSteamSession() },
        onResume = { SessionActivity.resume(activity) },
    )
    DualPanelPublisher(s, s.tab, actions.onTab, actions)
    Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
        if (page != null) {
            page()
            return@Box
        }
        Row(Modifier.fillMaxSize()) {
            Rail(navigationKeys(s), s.tab, if (setupNeedsAttention(s)) setOf(SETUP) else emptySet(), s.storeDownloadsActive, actions.onTab)
            Box(Modifier.weight(1f).fillMaxHeight()) {
                when (s.tab) {
                    SETUP -> SetupSection(activity, actions)
                    LIBRARY -> LibraryPage(activity, s, actions)
                    STORES -> StoresSection(s, actions)
                    else -> AndroidAppsPage(activity)
                }
            }
        }
    }
}

/**
 * The navigation rail: one item per section, the open one in the signal colour, an amber dot on those in [attention],
 * and on the stores the count of their [storeDownloads] still in the queue.
 */
@Composable
private fun Rail(keys: List<String>, selected: String, attention: Set<String>, storeDownloads: Int, onSelect: (String) -> Unit) {
    val palette = LocalPalette.current
    Column(
        Modifier.fillMaxHeight().width(88.dp).background(palette.surface).padding(vertical = 12.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        keys.forEach { key ->
            val (label, icon) = railLabelIcon(key)
            val on = key == selected
            val tint = if (on) palette.signal else palette.onSurfaceVariant
            Column(
                Modifier
                    .clip(RoundedCornerShape(14.dp))
                    .focusGlide(RoundedCornerShape(14.dp))
                    .clickable(role = Role.Tab) { onSelect(key) }
                    .controllerConfirm { onSelect(key) }
                    .testTag("rail-$key")
                    .padding(horizontal = 8.dp, vertical = 8.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box {
                    Icon(icon, contentDescription = if (RailLabels.shown) null else stringResource(label), Modifier.size(26.dp), tint = tint)
                    if (key in attention) {
                        Box(Modifier.align(Alignment.TopEnd).size(8.dp).clip(CircleShape).background(attentionAmber).testTag("rail-attention-$key"))
                    }
                    // Store-downloads count pill, capped at "9+".
                    val count = if (key == STORES) storeDownloads else 0
                    if (count > 0) {
                        Text(
                            if (count > 9) "9+" else count.toString(),
                            Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-6).dp)
                                .clip(RoundedCornerShape(8.dp)).background(palette.signal)
                                .padding(horizontal = 5.dp).testTag("rail-count-$key"),
                            color = palette.onSignal, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                        )
                    }
                }
                if (RailLabels.shown) Text(stringResource(label), color = tint, fontSize = 12.sp)
            }
        }
    }
}
