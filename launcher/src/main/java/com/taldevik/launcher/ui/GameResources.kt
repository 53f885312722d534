/*
 * Builds outbound links for a game title and shows them as a wrapping row of clickable chips.
 * gameResources URL-encodes the title into search links and adds two app-id links only for
 * Steam-client games with a positive id. GameResourcesRow keeps that list per title and game and
 * draws one ResourceLink per entry. Each chip takes its hot state from rememberHot on the same
 * interaction source its hover and click modifiers use, and opens its URL with openUrl on click or
 * controller confirm.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.frontend.Library
import java.net.URLEncoder

/**
 * Outbound links for a game, searched by [title]. [game] adds Steam-specific resources when it
 * comes from the Steam client and has a positive app id.
 */
internal fun gameResources(title: String, game: Library.SteamGame?): List<GameResource> {
    // A blank or whitespace-only title yields no links, so GameResourcesRow draws nothing.
    if (title.isBlank()) return emptyList()
    // URLEncoder applies form encoding, which writes spaces as "+" and a literal plus as "%2B", so
    // this replace touches only spaces. For example, "Half-Life 2" becomes "Half-Life%202".
    val query = URLEncoder.encode(title.trim(), "UTF-8").replace("+", "%20")
    // appId stays null for a null game, a game not from the Steam client, or an id of zero or
    // less, and that null turns off both id-based links below.
    val appId = game?.takeIf { Library.fromSteamClient(it) && it.appId > 0 }?.appId
    return buildList {
        add(
            GameResource(
                R.string.game_resource_pcgw,
                "https://www.pcgamingwiki.com/w/index.php?search=$query",
            ),
        )
        add(
            GameResource(
                R.string.game_resource_guides,
                "https://gamefaqs.gamespot.com/search?game=$query",
            ),
        )
        // The id-based links go between the guides link and the web search, so the order is wiki,
        // guides, ProtonDB, Steam Cloud, search: five entries with an id, three without.
        if (appId != null) {
            add(
                GameResource(
                    R.string.game_resource_protondb,
                    "https://www.protondb.com/app/$appId",
                    R.string.game_resource_protondb_detail,
                ),
            )
            add(
                GameResource(
                    R.string.game_resource_steam_cloud,
                    "https://store.steampowered.com/account/remotestorageapp/?appid=$appId",
                    R.string.game_resource_steam_cloud_detail,
                ),
            )
        }
        add(
            GameResource(
                R.string.game_resource_search,
                "https://www.google.com/search?q=$query",
            ),
        )
    }
}

/**
 * A wrapping row of link chips, one per [gameResources] entry; shows nothing when there are none.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun GameResourcesRow(title: String, game: Library.SteamGame?, modifier: Modifier = Modifier) {
    // The list is rebuilt only when title or game changes by equality, not on every recomposition.
    val resources = remember(title, game) { gameResources(title, game) }
    if (resources.isEmpty()) return

    // With no item cap per row, wrapping depends only on width, and chips sit 10 dp apart.
    FlowRow(
        modifier = modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalArrangement = Arrangement.Top,
        maxItemsInEachRow = Int.MAX_VALUE,
    ) {
        resources.forEach { ResourceLink(it) }
    }
}

@Composable
private fun ResourceLink(resource: GameResource) {
    val context = LocalContext.current
    val p = LocalPalette.current
    // This one source feeds rememberHot, hoverable and clickable, so hover and press states drive
    // the chip's colors.
    val source = remember { MutableInteractionSource() }
    val hot = rememberHot(source)
    val g = LocalGlass.current
    // The 99 dp radius on a chip at least 44 dp tall rounds the ends fully when glass is present;
    // without glass, corners are 8 dp.
    val shape = RoundedCornerShape(if (g != null) 99.dp else 8.dp)
    val label = stringResource(resource.label)
    val detail = resource.detail?.let { stringResource(it) }
    // listOfNotNull drops a missing detail, so the spoken text is either "label. browser note" or
    // "label. detail. browser note".
    val description = listOfNotNull(label, detail, stringResource(R.string.game_resources_browser))
        .joinToString(". ")
    // The click lambda is kept per context and resource, so clickable and controllerConfirm share
    // the same instance across recompositions.
    val open = remember(context, resource) { { openUrl(context, resource.url) } }
    val color = if (hot) p.signal else p.onSurfaceVariant

    Row(
        modifier = Modifier
            .paneItem("resource:${resource.label}")
            .heightIn(min = 44.dp)
            .clip(shape)
            .background(
                color =
                    if (hot) {
                        p.signal.copy(alpha = 0.14f)
                    } else if (g == null) {
                        Color.Transparent
                    } else {
                        // Glass chips get a faint white fill when idle; plain chips stay
                        // transparent.
                        Color.White.copy(alpha = 0.07f)
                    },
            )
            .glideBorder(
                active = hot,
                shape = shape,
                color = p.signal,
                idleBorderColor = if (g != null) Color.White.copy(alpha = 0.12f) else Color.Transparent,
            )
            .semantics { contentDescription = description }
            .hoverable(source)
            .clickable(
                interactionSource = source,
                indication = LocalIndication.current,
                role = Role.Button,
                onClick = open,
            )
            .controllerConfirm(onClick = open)
            .padding(horizontal = if (g != null) 14.dp else 8.dp),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // An idle glass chip uses the theme's onBackground for its label; otherwise the label
        // follows the hover-dependent color.
        Text(
            text = label,
            color = if (g != null && !hot) MaterialTheme.colorScheme.onBackground else color,
            fontSize = if (g != null) 13.sp else 12.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
        // The icon has no description because the row's semantics already describe the whole chip.
        Icon(
            Icons.AutoMirrored.Filled.OpenInNew,
            contentDescription = null,
            modifier = Modifier.size(11.dp),
            tint = color.copy(alpha = 0.65f),
        )
    }
}
