/*
 * Shows a game's store facts (developer and publisher credits, a release label, a Metacritic score
 * and HowLongToBeat run times) in hero, inline, capsule and plain-row layouts. rememberGameScores
 * seeds two Lookup states from GameFacts' peek calls, then fetches both values concurrently and
 * turns each result into Found or None. HeroScores, StoreGameFacts, CapsuleScores and
 * StoreDetailRows all read the GameScores it returns. The first three route each score slot
 * through Looked, so Pending draws a pulsing Placeholder, Found draws the value and None fades the
 * slot away. Stats become links only through linkSurface, and only when a URL exists; hltbRuns and
 * hltbTime turn run lengths in seconds into labelled text.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.fadeOut
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ExperimentalLayoutApi
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.OpenInNew
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.tooling.preview.Preview
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.taldevik.launcher.R
import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Corner shape for the hero stat tiles built by HeroStat.
 */
private val StatShape = RoundedCornerShape(12.dp)

/**
 * The radius is far larger than half the height of these short capsule rows, and Compose clamps
 * it, so the ends come out fully round.
 */
private val CapsuleStatShape = RoundedCornerShape(99.dp)

/**
 * Corner shape for the inline score links drawn by LineLink.
 */
private val LinkShape = RoundedCornerShape(10.dp)

/**
 * Shared by HeroStat's value box and the full-size MetacriticBadge, so a badge and an hours line
 * in neighbouring hero tiles sit at the same height.
 */
internal val BadgeHeight = 32.dp

/**
 * Returns the live scores for a title and recomposes the caller as each lookup settles.
 * remember(title) recreates both states when the title changes, and LaunchedEffect(title) cancels
 * the old fetches and starts new ones. A null title yields None for both slots and starts no
 * fetch. Both fetches still run when the peek calls already returned a value, and their results
 * overwrite that value.
 */
@Composable
fun rememberGameScores(title: String?): GameScores {
    // The fetches get the application context, not the composition's context.
    val app = LocalContext.current.applicationContext
    // Starts from GameFacts.peekMetacritic when it returns a value. Otherwise it starts at Pending
    // for a real title, which shows a placeholder until the fetch ends.
    val metacritic =
        remember(title) {
            mutableStateOf(
                title?.let { GameFacts.peekMetacritic(it) } ?: if (title == null) Lookup.None
                                                               else Lookup.Pending
            )
        }
    // Seeded like the Metacritic state above, but from the HowLongToBeat peek call.
    val howLong =
        remember(title) {
            mutableStateOf(
                title?.let { GameFacts.peekHltb(it) } ?: if (title == null) Lookup.None
                                                         else Lookup.Pending
            )
        }

    LaunchedEffect(title) {
        // A null title leaves both states at None and starts no network work.
        val name = title ?: return@LaunchedEffect
        // The two lookups run in separate child coroutines, so a slow Metacritic fetch never
        // delays the HowLongToBeat result, or the other way round.
        launch {
            // A null result becomes None, which hides the slot instead of leaving the placeholder
            // pulsing.
            // The lookups block on the network, so they run on the IO dispatcher.
            val v = withContext(Dispatchers.IO) { GameFacts.metacritic(app, name) }
            metacritic.value = v?.let { Lookup.Found(it) } ?: Lookup.None
        }
        // Same pattern for the run-time lookup, on its own coroutine.
        launch {
            val v = withContext(Dispatchers.IO) { GameFacts.hltb(app, name) }
            howLong.value = v?.let { Lookup.Found(it) } ?: Lookup.None
        }
    }
    // Both states are read here, so a change to either one recomposes the caller with a fresh
    // GameScores.
    return GameScores(metacritic = metacritic.value, hltb = howLong.value)
}

/**
 * Hero-overlay version: one tile for the Metacritic badge and one for the main-story hours. A
 * Pending slot shows a 96dp placeholder, and a None slot fades out through Looked.
 */
@Composable
fun HeroScores(scores: GameScores, modifier: Modifier = Modifier) =
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Looked(scores.metacritic, fadeOut()) { state ->
            when (state) {
                is Lookup.Found ->
                    HeroStat(stringResource(R.string.stores_score_metacritic), state.value.url) {
                        MetacriticBadge(state.value.score)
                    }
                else -> Placeholder(96.dp)
            }
        }
        Looked(scores.hltb, fadeOut()) { state ->
            when (state) {
                is Lookup.Found ->
                    HeroStat(stringResource(R.string.stores_score_how_long), state.value.url) {
                        // Only the main run appears in the hero; StoreGameFacts lists the other
                        // runs when scoresInHero is true. A null from GameFacts.hours becomes an
                        // empty argument to the format string.
                        Text(
                            stringResource(R.string.stores_hltb_main_hours, GameFacts.hours(state.value.main).orEmpty()),
                            color = Color.White,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Black,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                else -> Placeholder(96.dp)
            }
        }
    }

/**
 * One hero tile: a thin vertical divider, then a column holding the value in a fixed-height box
 * above an uppercase label. The tile highlights and becomes clickable only when url is non-null.
 */
@Composable
internal fun HeroStat(label: String, url: String?, value: @Composable () -> Unit) {
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    // With a null url this is false without consulting the interaction source, so a tile with no
    // link never lights up.
    val hot = url != null && source.rememberHot()
    Row(verticalAlignment = Alignment.CenterVertically) {
        // A 1dp-wide, 44dp-tall divider at 18% white alpha separates this tile from whatever sits
        // to its left.
        Box(
            Modifier.padding(horizontal = 6.dp).width(1.dp).height(44.dp)
                .background(Color.White.copy(alpha = 0.18f)),
        )
        // linkSurface adds clip, hover background, border and click handling, and adds nothing
        // when url is null. The min width keeps a short value such as a two-digit score as wide as
        // the 96dp placeholder it replaces.
        Column(
            modifier =
                Modifier.then(
                        linkSurface(
                            label,
                            url,
                            source,
                            hot,
                            StatShape,
                            tint = Color.Black.copy(alpha = 0.45f),
                        )
                    )
                    .widthIn(min = 96.dp)
                    .padding(horizontal = 14.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The fixed height keeps labels aligned across tiles whether the value is a badge or a
            // line of text.
            Box(Modifier.height(BadgeHeight), contentAlignment = Alignment.Center) { value() }
            Row(
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(4.dp),
            ) {
                // The label goes to full white while the tile is hot and drops to 78% alpha
                // otherwise. The link icon uses the same colour.
                val labelColor = Color.White.copy(alpha = if (hot) 1f else 0.78f)
                Text(
                    label.uppercase(),
                    color = labelColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                )
                if (url != null)
                    Icon(
                        Icons.AutoMirrored.Filled.OpenInNew,
                        contentDescription = null,
                        modifier = Modifier.size(10.dp),
                        tint = labelColor,
                    )
            }
        }
    }
}

/**
 * Inline fact line under a title: a credits line, then score links. When scoresInHero is true the
 * credits and links share one row and the Metacritic score and main run are left to the hero.
 * Otherwise they stack, and every score is listed here. Nothing at all is drawn, not even the
 * bottom divider, when there are no credits and no score would be visible.
 */
@OptIn(ExperimentalLayoutApi::class)
@Composable
fun StoreGameFacts(
    developer: String,
    publisher: String,
    releaseDate: String,
    scores: GameScores,
    scoresInHero: Boolean,
    modifier: Modifier = Modifier,
) {
    val palette = LocalPalette.current
    val colorScheme = MaterialTheme.colorScheme
    // Recomputed only when releaseDate changes. A null label simply drops out of publishedOn.
    val released = remember(releaseDate) { GameFacts.releaseLabel(releaseDate) }
    // The publisher is kept only when it is non-blank and differs from the developer after
    // trimming, ignoring case. For example, developer "Studio" and publisher " studio " gives
    // null, so the name is not shown twice.
    val splitPublisher =
        publisher
            .takeIf { it.isNotBlank() && !it.trim().equals(developer.trim(), ignoreCase = true) }
    val publishedOn = listOfNotNull(splitPublisher, released)
    // The developer is written in bold, followed by publisher and release label joined with " · ".
    // With developer "D", publisher "P" and label "R" the line reads "D · P · R". With a blank
    // developer the first divider is skipped, giving "P · R".
    val credits =
        if (developer.isBlank() && publishedOn.isEmpty()) {
            null
        } else {
            buildAnnotatedString {
                if (developer.isNotBlank()) {
                    withStyle(SpanStyle(color = colorScheme.onBackground, fontWeight = FontWeight.SemiBold)) {
                        append(developer)
                    }
                }
                publishedOn.forEachIndexed { index, part ->
                    val divider = if (index == 0 && developer.isBlank()) "" else " · "
                    append("$divider$part")
                }
            }
        }
    // Pending stays visible so its placeholder can pulse. When scoresInHero is true, the main run
    // is already in the hero, so Found needs at least two runs. Found with only a main run and
    // scoresInHero true gives one run, and 1 > 1 is false, so the slot is hidden.
    val hltbVisible =
        when (val state = scores.hltb) {
            Lookup.Pending -> true
            is Lookup.Found -> hltbRuns(state.value).size > if (scoresInHero) 1 else 0
            Lookup.None -> false
        }
    // A None score is left out of the visibility test. Pending counts as visible because it still
    // draws a placeholder.
    val metacriticVisible = !scoresInHero && scores.metacritic != Lookup.None
    // The early return also skips the bottom divider, so an empty game leaves no gap or stray
    // line.
    if (credits == null && !hltbVisible && !metacriticVisible) return

    // FlowRow lets the links wrap onto another line when the row is too narrow, rather than
    // clipping them.
    val scoreLinks: @Composable () -> Unit = {
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            // In hero mode the Metacritic score is drawn by HeroScores, so it is skipped here.
            if (!scoresInHero)
                Looked(scores.metacritic, fadeOut()) { state ->
                    when (state) {
                        is Lookup.Found ->
                            LineLink(stringResource(R.string.stores_score_metacritic), state.value.url) {
                                MetacriticBadge(state.value.score, compact = true)
                            }
                        else -> Placeholder(84.dp)
                    }
                }
            if (hltbVisible)
                Looked(scores.hltb, fadeOut()) { state ->
                    when (state) {
                        is Lookup.Found -> {
                            // hltbRuns keeps the main, extras, completionist order. When main is
                            // positive, the first entry is the main run.
                            val runs = hltbRuns(state.value)
                            // The main run is already shown in the hero when the scores sit there.
                            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                                (if (scoresInHero) runs.drop(1) else runs).forEach { (seconds, label) ->
                                    LineLink(label, state.value.url) {
                                        Text(
                                            hltbTime(seconds),
                                            color = colorScheme.onBackground,
                                            fontSize = 13.sp,
                                            fontWeight = FontWeight.Black,
                                            maxLines = 1,
                                        )
                                    }
                                }
                            }
                        }
                        else -> Placeholder(120.dp)
                    }
                }
        }
    }
    // Takes a Modifier so the Row branch can pass in a weight built in its RowScope. The stacked
    // branch passes a plain Modifier.
    val detailText: @Composable (Modifier) -> Unit = { rowModifier ->
        if (credits != null) {
            Text(
                credits,
                rowModifier,
                color = palette.onSurfaceVariant,
                fontSize = 14.sp,
                overflow = TextOverflow.Ellipsis,
                maxLines = 1,
            )
        }
    }

    // The 12dp top padding and the trailing 1dp line frame the block in both layouts.
    Column(
        modifier = modifier.fillMaxWidth().padding(top = 12.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        if (scoresInHero) {
            // The credits take the remaining width through weight(1f) and are cut with an
            // ellipsis, so the score links keep their natural width at the end of the row.
            Row(
                modifier = Modifier.fillMaxWidth().heightIn(min = 40.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                detailText(Modifier.weight(1f))
                scoreLinks()
            }
        } else {
            Column(
                verticalArrangement = Arrangement.spacedBy(6.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                detailText(Modifier)
                scoreLinks()
            }
        }
        // A full-width 1dp divider in the palette's line colour closes the block.
        Box(Modifier.padding(top = 8.dp).fillMaxWidth().height(1.dp).background(palette.line))
    }
}

/**
 * Compact pill version for library views: a small Metacritic badge with no visible label, and the
 * main-run hours with a label. Pending slots show 48dp and 72dp placeholders.
 */
@Composable
fun CapsuleScores(scores: GameScores, modifier: Modifier = Modifier) {
    Row(
        modifier,
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(2.dp),
    ) {
        Looked(scores.metacritic, fadeOut()) { state ->
            when (state) {
                is Lookup.Found ->
                    CapsuleStat(stringResource(R.string.stores_score_metacritic), state.value.url, showLabel = false) {
                        // showLabel = false hides the label text. CapsuleStat then uses the label
                        // as the link icon's content description, so the stat still has a name for
                        // accessibility.
                        MetacriticBadge(state.value.score, compact = true)
                    }
                else -> Placeholder(48.dp)
            }
        }
        Looked(scores.hltb, fadeOut()) { state ->
            when (state) {
                is Lookup.Found ->
                    CapsuleStat(stringResource(R.string.stores_score_how_long), state.value.url) {
                        Text(
                            GameFacts.hours(state.value.main).orEmpty(),
                            color = LocalPalette.current.onSurface,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.Black,
                            softWrap = false,
                            maxLines = 1,
                        )
                    }
                else -> Placeholder(72.dp)
            }
        }
    }
}

/**
 * Pill-shaped stat: the value, then an optional uppercase label and a link icon. Link styling and
 * clicks come from linkSurface and are applied only when url is non-null.
 */
@Composable
internal fun CapsuleStat(
    label: String,
    url: String?,
    showLabel: Boolean = true,
    value: @Composable () -> Unit,
) {
    val colorScheme = MaterialTheme.colorScheme
    val source = remember { MutableInteractionSource() }
    val hot = url != null && source.rememberHot()
    Row(
        modifier =
            Modifier
                .then(linkSurface(label, url, source, hot, CapsuleStatShape))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(7.dp),
    ) {
        value()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(3.dp),
        ) {
            // The label is drawn at full alpha while hot and at 85% otherwise. The icon shares
            // this colour.
            val labelColor = colorScheme.onSurfaceVariant.copy(alpha = if (hot) 1f else 0.85f)
            if (showLabel)
                Text(
                    label.uppercase(),
                    color = labelColor,
                    fontSize = 10.sp,
                    fontWeight = FontWeight.SemiBold,
                    letterSpacing = 1.sp,
                    maxLines = 1,
                )
            // The icon only appears with a link. With showLabel false and url null, nothing but
            // the value is drawn.
            if (url != null)
                Icon(
                    Icons.AutoMirrored.Filled.OpenInNew,
                    contentDescription = if (showLabel) null else label,
                    modifier = Modifier.size(10.dp),
                    tint = labelColor,
                )
        }
    }
}

/**
 * Plain label/value rows for the details view. Rows are emitted straight into the caller's layout,
 * so the caller supplies the column that stacks them. Scores appear only once the run-time lookup
 * is Found; Pending and None add no rows and no placeholders.
 */
@Composable
fun StoreDetailRows(developer: String, publisher: String, releaseDate: String, scores: GameScores) {
    // Passed to every FactRow, so all values start at the same x position and line up as a column.
    val controlWidth = 96.dp
    val released = remember(releaseDate) { GameFacts.releaseLabel(releaseDate) }
    val published = stringResource(R.string.stores_fact_publisher)
    // Facts whose value is blank after the publisher and release rules are applied are dropped.
    // For example, a publisher that matches the developer becomes empty and then leaves no row.
    val facts =
        listOf(
                stringResource(R.string.stores_fact_developer) to developer,
                published to
                    publisher.takeIf {
                        it.isNotBlank() && !it.trim().equals(developer.trim(), ignoreCase = true)
                    } .orEmpty(),
                stringResource(R.string.stores_fact_released) to released.orEmpty(),
            )
            .filter { it.second.isNotBlank() }
    // Every state other than Found gives an empty list, so no run rows are drawn.
    val runs = (scores.hltb as? Lookup.Found<GameFacts.Hltb>)?.value?.let { hltbRuns(it) }.orEmpty()
    facts.forEach { (label, value) -> FactRow(label, value, controlColumnWidth = controlWidth) }
    // Each positive run becomes one row, with its time formatted by hltbTime.
    runs.forEach { (seconds, label) ->
        FactRow(label, hltbTime(seconds), controlColumnWidth = controlWidth)
    }
}

/** One fact: its [label], and its [value] in a column [controlColumnWidth] wide at the end. */
@Composable
private fun FactRow(label: String, value: String, controlColumnWidth: Dp) {
    val palette = LocalPalette.current
    Row(Modifier.fillMaxWidth().padding(vertical = 6.dp), verticalAlignment = Alignment.CenterVertically) {
        // The label takes all remaining width, which pushes the value to the end of the row.
        Text(label, Modifier.weight(1f), color = palette.onSurfaceVariant, fontSize = 13.sp, maxLines = 1)
        // The value is at least controlColumnWidth wide and may wrap to two lines.
        Text(value, Modifier.widthIn(min = controlColumnWidth), color = palette.onBackground, fontSize = 13.sp, fontWeight = FontWeight.SemiBold, maxLines = 2)
    }
}

/**
 * Inline score link: a leading value, then the label and a link icon in the palette's signal
 * colour. Unlike HeroStat and CapsuleStat, it always draws the icon and reads the hot state
 * without checking url.
 */
@Composable
internal fun LineLink(label: String, url: String?, leading: @Composable () -> Unit) {
    val palette = LocalPalette.current
    val source = remember { MutableInteractionSource() }
    val hot = source.rememberHot()
    Row(
        modifier =
            Modifier
                .then(linkSurface(label, url, source, hot, LinkShape))
                .padding(horizontal = 10.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(14.dp),
    ) {
        leading()
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(4.dp),
        ) {
            Text(
                label,
                color = palette.signal,
                fontSize = 13.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            Icon(
                Icons.AutoMirrored.Filled.OpenInNew,
                contentDescription = null,
                modifier = Modifier.size(12.dp),
                tint = palette.signal,
            )
        }
    }
}

/**
 * Shows content while lookup is Pending or Found and fades it out when it becomes None. The
 * content callback receives the last non-None state, so it can keep drawing during the exit
 * animation instead of switching to an empty branch. A slot that starts at None is never drawn.
 */
@Composable
private fun <T> Looked(
    lookup: Lookup<T>,
    transition: ExitTransition,
    content: @Composable (Lookup<T>) -> Unit,
) {
    // Keeps the last known state so the content can still draw while it fades out.
    var shown by remember { mutableStateOf(lookup) }
    // Updated on every non-None lookup, so a Pending to Found change reaches the content before
    // any exit starts.
    if (lookup != Lookup.None) shown = lookup
    AnimatedVisibility(
        visible = lookup != Lookup.None,
        enter = fadeIn(),
        exit = fadeOut() + transition,
    ) {
        content(shown)
    }
}

/**
 * Turns a stat into a link. With a null url it returns a bare Modifier, so the stat is static: no
 * pane tag, background, border, hover or click. Otherwise the tile gets a pane entry tagged
 * "fact:" plus the key, a shape clip, a hover background, a border, and both pointer and
 * controller-confirm actions that open the url.
 */
@Composable
private fun linkSurface(
    key: String,
    url: String?,
    source: MutableInteractionSource,
    hot: Boolean,
    shape: RoundedCornerShape,
    tint: Color? = null,
): Modifier {
    if (url == null) return Modifier
    val palette = LocalPalette.current
    val context = LocalContext.current
    // Keyed on url and context, so the click lambda is rebuilt only when the target or the context
    // changes.
    val open = remember(url, context) { { openUrl(context, url) } }
    // Clipping comes before the background so the highlight follows the rounded shape. The same
    // source goes to hoverable and clickable, which lets callers compute hot from it.
    return Modifier.paneItem("fact:$key")
        .clip(shape)
        .background(if (hot) tint ?: palette.signal.copy(alpha = 0.16f) else Color.Transparent)
        .glideBorder(hot, shape, palette.signal, Color.Transparent)
        .hoverable(source)
        .clickable(source, LocalIndication.current, role = Role.Button, onClick = open)
        .controllerConfirm { open() }
}

/**
 * Returns (seconds, label) pairs for the main, main-plus-extras and completionist runs, in that
 * order. Runs whose length is zero or negative are dropped, so an entry with only a completionist
 * time yields one pair.
 */
@Composable
internal fun hltbRuns(hltb: GameFacts.Hltb): List<Pair<Int, String>> {
    val mainStory = stringResource(R.string.stores_hltb_main)
    val mainAndExtras = stringResource(R.string.stores_hltb_extras)
    val completionist = stringResource(R.string.stores_hltb_completionist)
    return listOf(
            hltb.main to mainStory,
            hltb.extras to mainAndExtras,
            hltb.completionist to completionist,
        )
        .filter { it.first > 0 }
}

/**
 * Formats a run with the hours string when GameFacts.hours returns a value. Otherwise it falls
 * back to whole minutes, with at least 1 shown. For example, 90 seconds gives 1 minute, and 30
 * seconds gives 0 minutes, which is coerced up to 1.
 */
@Composable
internal fun hltbTime(seconds: Int): String =
    GameFacts.hours(seconds)?.let { stringResource(R.string.stores_hltb_hours, it) }
        ?: stringResource(R.string.stores_hltb_minutes, (seconds / 60).coerceAtLeast(1))

/**
 * Maps a score to one of three background colours: 75 and above, 50 to 74, and below 50. For
 * example, 93 picks the first, 60 the second and 49 the third.
 */
fun metacriticColour(score: Int): Color =
    when {
        score >= 75 -> Color(0xFF66CC33)
        score >= 50 -> Color(0xFFFFCC33)
        else -> Color(0xFFFF6874)
    }

/**
 * Score chip coloured by metacriticColour. The compact form is 24dp tall with 6dp corners and 13sp
 * text; the full form uses BadgeHeight with 8dp corners and 17sp text.
 */
@Composable
internal fun MetacriticBadge(score: Int, compact: Boolean = false) {
    val badgeHeight = if (compact) 24.dp else BadgeHeight
    val shape = RoundedCornerShape(if (compact) 6.dp else 8.dp)
    // The min width is the height plus 6dp: 30dp compact, 38dp full. This keeps one- and two-digit
    // scores from looking narrower than the chip is tall.
    Box(
        modifier =
            Modifier.height(badgeHeight)
                .widthIn(min = badgeHeight + 6.dp)
                .clip(shape)
                .background(metacriticColour(score))
                .padding(horizontal = 6.dp),
        contentAlignment = Alignment.Center,
    ) {
        // The text colour is fixed rather than taken from the theme, because the chip background
        // always comes from metacriticColour.
        Text(
            score.toString(),
            color = Color(0xFF0A0B0D),
            fontSize = if (compact) 13.sp else 17.sp,
            fontWeight = FontWeight.Black,
            maxLines = 1,
        )
    }
}

/**
 * Loading bar of the given width and 16dp tall. Its alpha swings from 0.35 to 0.8 over 900ms and
 * then reverses, repeating for as long as it is composed.
 */
@Composable
private fun Placeholder(width: Dp) {
    val pulse = rememberInfiniteTransition(label = "fact")
    val alpha by
        pulse.animateFloat(
            initialValue = 0.35f,
            targetValue = 0.8f,
            animationSpec =
                infiniteRepeatable(tween(900, easing = FastOutSlowInEasing), RepeatMode.Reverse),
            label = "pulse",
        )
    Box(
        Modifier.width(width).height(16.dp).alpha(alpha).clip(RoundedCornerShape(5.dp))
            .background(LocalPalette.current.line2)
    )
}

/**
 * Wraps a score in a Found lookup with a fixed link, for use as preview data.
 */
internal fun previewScore(score: Int): Lookup.Found<GameFacts.Metacritic> =
    Lookup.Found(GameFacts.Metacritic(score, "https://www.metacritic.com/"))

/**
 * Sample scores with all three runs positive, so previews show every run row and hero mode drops
 * only the main run.
 */
internal val previewScores =
    GameScores(
        metacritic =
            Lookup.Found(
                GameFacts.Metacritic(93, "https://www.metacritic.com/game/the-witcher-3-wild-hunt/")
            ),
        hltb =
            Lookup.Found(
                GameFacts.Hltb(
                    main = 186_070,
                    extras = 373_519,
                    completionist = 630_794,
                    url = "https://howlongtobeat.com/game/10270",
                )
            ),
    )

/**
 * Applies the named theme, provides LocalNarrowPane, and pads the content by 20dp so preview edges
 * don't clip the tiles.
 */
@Composable
private fun FactsPreview(theme: String = "graphite", narrow: Boolean = false, content: @Composable () -> Unit) =
    TaldeVikTheme(theme) { CompositionLocalProvider(LocalNarrowPane provides narrow) { Box(Modifier.padding(20.dp), ) { content() } } }

@Composable
internal fun PreviewCaption(label: String) =
    Text(
        label,
        Modifier.padding(top = 8.dp),
        color = LocalPalette.current.onSurfaceVariant,
        fontSize = 11.sp,
    )

/**
 * Mock hero banner used only by previews: 180dp of title-derived art, with HeroScores pinned to
 * the bottom-end corner.
 */
@Composable
internal fun PreviewHero(title: String, scores: GameScores) =
    Box(
        modifier =
            Modifier.fillMaxWidth()
                .height(180.dp)
                .clip(shape16)
                .background(artBrush(hueOf(title))),
        contentAlignment = Alignment.TopStart,
    ) {
        // The gradient stays transparent up to 45% of the width and then darkens to 60% black at
        // the right edge, where the white hero scores sit.
        Box(
            Modifier.matchParentSize()
                .background(
                    Brush.horizontalGradient(
                        0.45f to Color.Transparent,
                        1f to Color.Black.copy(alpha = 0.6f),
                    )
                )
        )
        Column(
            Modifier.align(Alignment.BottomStart).padding(horizontal = 22.dp, vertical = 18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Text(
                stringResource(R.string.stores_eyebrow_library).uppercase(),
                color = LocalPalette.current.signal,
                fontSize = 12.sp,
                fontWeight = FontWeight.SemiBold,
                letterSpacing = 1.2.sp,
            )
            Text(title, color = MaterialTheme.colorScheme.onBackground, fontSize = 30.sp, fontWeight = FontWeight.Black)
        }
        HeroScores(
            scores,
            Modifier.align(Alignment.BottomEnd).padding(end = 16.dp, bottom = 18.dp),
        )
    }

/**
 * Found case in every layout, with hero mode on so StoreGameFacts lists only the runs after the
 * main one.
 */
@Preview(showBackground = true)
@Composable
private fun FactsFoundPreview() =
    FactsPreview {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PreviewHero("The Witcher 3: Wild Hunt", previewScores)
            StoreGameFacts(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
                scoresInHero = true,
            )
            PreviewCaption("details view · compact row")
            StoreDetailRows(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
            )
            PreviewCaption("library view · aligned rows")
            CapsuleScores(previewScores)
            PreviewCaption("library view · score capsules")
        }
    }

/**
 * Uses the default GameScores() for both the inline line and the capsule, captioned as the
 * resolving state.
 */
@Preview(showBackground = true)
@Composable
private fun FactsPendingPreview() =
    FactsPreview {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            StoreGameFacts("CD PROJEKT RED", "CD PROJEKT", "19 May, 2015", GameScores(), scoresInHero = true)
            PreviewCaption("scores resolving · shimmer")
            CapsuleScores(GameScores())
            PreviewCaption("capsule · shimmer")
        }
    }

/**
 * Covers each one-score case in both the inline line and the capsule, then the all-empty case.
 */
@Preview(showBackground = true)
@Composable
private fun FactsMixedPreview() =
    FactsPreview {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // With the run-time lookup None in hero mode, hltbVisible and metacriticVisible are
            // both false, so only the credits line remains.
            StoreGameFacts(
                "CD PROJEKT RED",
                "CD PROJEKT",
                "19 May, 2015",
                previewScores.copy(hltb = Lookup.None),
                scoresInHero = true,
            )
            PreviewCaption("Metacritic only")
            CapsuleScores(previewScores.copy(hltb = Lookup.None))
            PreviewCaption("capsule · Metacritic only")
            StoreGameFacts(
                "CD PROJEKT RED",
                "CD PROJEKT",
                "19 May, 2015",
                GameScores(metacritic = Lookup.None, hltb = previewScores.hltb),
                scoresInHero = true,
            )
            PreviewCaption("HowLongToBeat only")
            CapsuleScores(GameScores(metacritic = Lookup.None, hltb = previewScores.hltb))
            PreviewCaption("capsule · HowLongToBeat only")
            // All inputs are empty and both scores are None, which hits the early return.
            StoreGameFacts("", "", "", GameScores(Lookup.None, Lookup.None), scoresInHero = false)
            PreviewCaption("no facts · renders nothing")
        }
    }

/**
 * A 380dp-wide canvas with LocalNarrowPane set to true, comparing the resolving and found inline
 * lines with the detail rows.
 */
@Preview(showBackground = true, widthDp = 380)
@Composable
private fun FactsNarrowPreview() =
    FactsPreview(narrow = true) {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PreviewHero("The Witcher 3: Wild Hunt", previewScores)
            StoreGameFacts(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = GameScores(),
                scoresInHero = true,
            )
            PreviewCaption("details view · compact row, resolving")
            StoreGameFacts(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
                scoresInHero = true,
            )
            PreviewCaption("details view · compact row")
            StoreDetailRows(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
            )
            PreviewCaption("details view · stacked rows")
        }
    }

/**
 * Repeats the found layouts under the "paper" theme on a light preview background.
 */
@Preview(showBackground = true, backgroundColor = 0xFFF3EEE2)
@Composable
private fun FactsPaperPreview() =
    FactsPreview(theme = "paper") {
        Column(verticalArrangement = Arrangement.spacedBy(10.dp)) {
            PreviewHero("The Witcher 3: Wild Hunt", previewScores)
            StoreGameFacts(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
                scoresInHero = true,
            )
            PreviewCaption("details view · compact row")
            StoreDetailRows(
                developer = "CD PROJEKT RED",
                publisher = "CD PROJEKT",
                releaseDate = "19 May, 2015",
                scores = previewScores,
            )
            PreviewCaption("library view · aligned rows")
            CapsuleScores(GameScores(metacritic = Lookup.None, hltb = previewScores.hltb))
            PreviewCaption("capsule · HowLongToBeat only")
            CapsuleScores(previewScores)
            PreviewCaption("score capsules")
        }
    }
