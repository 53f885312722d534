package com.taldevik.launcher.ui

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.ScrollState
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusProperties
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.Constraints
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import kotlinx.coroutines.delay

/** Where the detail page's visible floor lies in root coordinates; unbounded by default. */
val LocalDetailFloor: ProvidableCompositionLocal<() -> Float> = compositionLocalOf { { Float.MAX_VALUE } }

/** The inset the detail page's content sits at, matching the host's bleed. */
val LocalDetailInset: ProvidableCompositionLocal<DetailInset> = compositionLocalOf { DetailInset(0.dp, 0.dp) }

/** Extends the layout past its bounds by [horizontal] on each side and [top] above. */
private fun Modifier.bleed(horizontal: Dp, top: Dp): Modifier =
    if (horizontal == 0.dp && top == 0.dp) this
    else layout { measurable, constraints ->
        val horizontalPx = horizontal.roundToPx()
        val topPx = top.roundToPx()
        val placeable = measurable.measure(
            Constraints.fixed(
                constraints.maxWidth + horizontalPx * 2,
                if (constraints.hasBoundedHeight) constraints.maxHeight + topPx else constraints.minHeight,
            )
        )
        // Reports the original width while the child is placed shifted left by the horizontal
        // bleed and up by the top bleed, so it overflows the slot on both sides and above. The
        // reported height drops the top bleed again; with a bounded max height of 800 px and a 24
        // px top, the child is 824 px tall and the slot stays 800.
        layout(constraints.maxWidth, placeable.height - topPx) { placeable.place(-horizontalPx, -topPx) }
    }

/**
 * The grid with a detail page over it on one surface. The grid stays composed underneath
 * and sinks and fades while a page covers it; a card with a recorded position floods into
 * the page through [PageFlood].
 */
@Composable
fun CardDetailHost(
    open: String?,
    detailScroll: ScrollState,
    gridScrolled: () -> Boolean,
    /** Reports whether anything on the page holds focus. */
    onDetailFocus: (Boolean) -> Unit,
    modifier: Modifier = Modifier,
    /** How far the surface extends past each side; the grid is padded back by the same. */
    bleedHorizontal: Dp = 0.dp,
    /** How far the surface extends above its top; the grid is padded back by the same. */
    bleedTop: Dp = 0.dp,
    host: @Composable (key: String, content: @Composable () -> Unit) -> Unit = { _, c -> c() },
    grid: @Composable () -> Unit,
    detail: @Composable (String) -> Unit,
) {
    val context = LocalContext.current
    val frontFocus = LocalFrontFocus.current
    val density = LocalDensity.current
    var shown by remember { mutableStateOf<String?>(null) }
    var leaving by remember { mutableStateOf(false) }
    var from by remember { mutableStateOf<Origin?>(null) }
    /** The art of the card that opened the page, taken together with the origin. */
    var heroArt by remember { mutableStateOf<String?>(null) }
    /** The viewport's position in the root, used to map card bounds into the viewport. */
    var viewportInRoot by remember { mutableStateOf(Offset.Zero) }
    /** The viewport's laid-out height, used for the page's floor. */
    var viewportHeight by remember { mutableStateOf(0) }

    LaunchedEffect(open) {
        if (open != null) {
            // The origin is taken once per open, so reopening the same page without a newly
            // recorded card opens without a flight.
            val origin = StoresMotion.takeCard(open)
            // A card without a recorded position opens without a flight.
            from = origin?.let { Origin(it.bounds.translate(-viewportInRoot), it.corner) }
            heroArt = origin?.art
            // Tells the motion layer up front whether a hero will land, since only an opening with
            // an origin has one.
            StoresMotion.setHeroLands(origin != null)
            leaving = false
            shown = open
        } else if (shown != null) {
            // Wait out the exit only when the page flew in from a card.
            if (from != null) {
                leaving = true
                // The page keeps its origin and stays shown through the whole exit, so the flood
                // can run back to the card before the page is removed.
                delay(Motion.ms(900))
            }
            // All three are reset together, so a later open starts with no stale origin or exit
            // state.
            shown = null; leaving = false; from = null
        }
    }

    // A new page starts at the top.
    LaunchedEffect(shown) { detailScroll.scrollTo(0) }

    // Becomes false as soon as the exit starts, so the grid comes back and takes focus again while
    // the page is still flying out.
    val covered = shown != null && !leaving
    // Read live by the focus rules below.
    val coveringNow by rememberUpdatedState(covered)
    // The grid sinks slightly while a page covers it and comes back when uncovered.
    val sink by animateFloatAsState(
        if (covered) 0.95f else 1f,
        if (covered) Motion.tw(480) else Motion.tw(460, 40),
        label = "gridSink",
    )
    // The grid fades out under a covering page.
    val veil by animateFloatAsState(
        if (covered) 0f else 1f,
        Motion.tw(if (covered) 320 else 300, if (covered) 80 else 100), label = "gridFade",
    )

    // With a density of 2.0 this is 28 px; on a 560 px tall box the gradient turns opaque at 0.05
    // of its height.
    val scrollFadePx = with(density) { 14.dp.toPx() }
    Box(modifier.bleed(bleedHorizontal, bleedTop).clipToBounds()
        // Track the viewport's geometry; the offscreen layer lets the fade below mask the content.
        .onGloballyPositioned { viewportInRoot = it.positionInRoot(); viewportHeight = it.size.height }
        .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
        .drawWithContent {
            drawContent()
            // Fade the top edge once whatever is showing (the page if open, else the grid)
            // is scrolled.
            val scrolled = if (shown != null) detailScroll.value > 0 else gridScrolled()
            // Skips the fade when the box is no taller than the fade, which would put the gradient
            // stop past 1.
            if (scrolled && size.height > scrollFadePx)
                drawRect(
                    brush = Brush.verticalGradient(
                        0f to Color.Transparent,
                        (scrollFadePx / size.height) to Color.Black,
                    ),
                    blendMode = BlendMode.DstIn,
                )
        },
        contentAlignment = Alignment.TopStart) {
        // The grid stays composed underneath; while a page covers it, it gets no front focus.
        CompositionLocalProvider(
            LocalFrontFocus provides if (covered) null else frontFocus,
        ) {
        Column(
            Modifier.fillMaxSize()
                .padding(horizontal = bleedHorizontal)
                .padding(top = bleedTop)
                .graphicsLayer { scaleX = sink; scaleY = sink; alpha = veil }
                // Focus can't enter the grid while a page covers it.
                .focusProperties {
                    // Reads the live value through the updated state, because this lambda is
                    // evaluated at focus time, not at composition.
                    enter = { if (coveringNow) FocusRequester.Cancel else FocusRequester.Default }
                }
                .focusGroup(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start,
        ) { grid() }
        }
        // The page stays composed while the exit runs, because shown is cleared only after the
        // delay.
        shown?.let { appId ->
            host(appId) {
            val page = @Composable {
                // The page's floor in root coordinates, less the bottom padding and scroll.
                val floor = remember(density, detailScroll) {
                    {
                        // Read lazily by the page's content, so it follows the latest viewport
                        // geometry and scroll without recreating the lambda.
                        viewportInRoot.y + viewportHeight -
                            density.run { 16.dp.toPx() } - detailScroll.value
                    }
                }
                Column(
                    Modifier.fillMaxSize()
                        // Taps on the page don't reach the grid beneath.
                        .pointerInput(Unit) { detectTapGestures { } }
                        .verticalScroll(detailScroll)
                        // Room below the content.
                        .padding(bottom = 16.dp),
                ) {
                    Column(
                        Modifier.fillMaxWidth()
                            .onFocusChanged { onDetailFocus(it.hasFocus) }
                            // While the page covers the grid and no step is running, focus
                            // can't leave the page.
                            .focusProperties {
                                // A running step from either source may still move focus across
                                // the page boundary, for example to hand it back to the grid.
                                exit = {
                                    if (coveringNow && Steps.step == null && StoresMotion.step == null)
                                        FocusRequester.Cancel
                                    else FocusRequester.Default
                                }
                            }
                            .focusGroup()) {
                        // The floor for the page's content and the inset matching the bleed.
                        CompositionLocalProvider(
                            LocalDetailFloor provides floor,
                            LocalDetailInset provides DetailInset(bleedHorizontal, bleedTop + 4.dp),
                        ) {
                            detail(appId)
                        }
                    }
                }
            }
            val originBounds = from
            // Without an origin the page appears in place with no flood and no hero.
            if (originBounds == null) page()
            else {
                // The hero art loads on this layer so it is ready when the hero lands.
                val hero = heroArt
                val heroPainter = hero?.let {
                    // Keyed on the art, so the request is built once per hero image; the
                    // placeholder key reuses the already cached card art while the larger image
                    // loads.
                    remember(it) {
                        ImageRequest.Builder(context).data(it)
                            .size(1280, 720).placeholderMemoryCacheKey(it).build()
                    }.let { rememberAsyncImagePainter(it) }
                }
                PageFlood(
                    origin = originBounds,
                    leaving = leaving,
                    painter = heroPainter,
                    heroAt = { StoresMotion.heroAt },
                    heroCorner = 16.dp,
                ) { page() }
            }
            }
        }
    }
}
