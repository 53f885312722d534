/*
 * Holds the shared state for card-to-page motion and the stores' step popover, and draws the page
 * flood. A card is recorded under its page key when tapped and taken, and so removed, when that
 * page opens. The step, heroFlies and heroAt values are Compose snapshot state, so anything
 * reading them recomposes when they change. PageFlood drives one fraction from 0 to 1 as the page
 * opens and back to 0 while it leaves. That single fraction sets the page's clip rectangle, its
 * corner radius and its alpha, and also the hero art's flight from the card to heroAt.
 */
package com.taldevik.launcher.ui

import androidx.compose.animation.core.Animatable
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.geometry.lerp
import androidx.compose.ui.graphics.Outline
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.clipPath
import androidx.compose.ui.graphics.drawscope.translate
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.LayoutDirection
import androidx.compose.ui.unit.dp

/** A card's place, [bounds] and [corner] radius (px), that a page floods out of. */
class Origin(val bounds: Rect, val corner: Float)

/**
 * The motion of cards and the pages opened from them: the card a page opens from, whether its art flies in as the
 * page's hero and where that hero lands; and the stores' own step popover, such as a download's cancel question:
 * [ask] opens one, [dismiss] closes it.
 */
object StoresMotion {
    /** A tapped card: its [bounds] and [corner] radius (px) in root coordinates, and its [art]. */
    class Card(val bounds: Rect, val corner: Float, val art: String?)

    /**
     * A plain HashMap rather than snapshot state, so recording a card triggers no recomposition;
     * recording a key again replaces the earlier card.
     */
    private val cards = HashMap<String, Card>()

    /** The stores' step that is open, or null; the front end draws it with [StepOut]. */
    var step by mutableStateOf<StepAsk?>(null)
        /**
         * Only ask and dismiss change the step, so every open or close goes through them.
         */
        private set

    fun ask(step: StepAsk) {
        this.step = step
    }

    fun dismiss() {
        step = null
    }

    /** Whether the open page's hero flies in from its card. */
    var heroFlies by mutableStateOf(false)
        /**
         * Only setHeroLands changes this flag.
         */
        private set

    /** Where the open page places its hero art, in root coordinates. */
    var heroAt by mutableStateOf<Rect?>(null)

    /** Records the card of page [key] as it is tapped. */
    fun recordCard(key: String, card: Card) {
        cards[key] = card
    }

    /** The card page [key] was opened from, once: later opens of the same page come without it. */
    fun takeCard(key: String): Card? = cards.remove(key)

    /**
     * Setting the flag also clears heroAt, so no hero is drawn until the newly opened page reports
     * where its hero lands.
     */
    fun setHeroLands(lands: Boolean) {
        heroFlies = lands
        heroAt = null
    }
}

/** How long a page takes to flood out of its card, and back (ms). */
internal const val FLOOD_IN_MS = 520
/**
 * Closing runs 100 ms shorter than opening.
 */
private const val FLOOD_OUT_MS = 420

/** A rounded rectangle at [rect] (local coordinates) with corners of [radius] px. */
private class RectShape(private val rect: Rect, private val radius: Float) : Shape {
    /**
     * The outline ignores the layer's size and uses the given rectangle, so the clip can be
     * smaller than the box.
     */
    override fun createOutline(size: Size, layoutDirection: LayoutDirection, density: Density): Outline =
        Outline.Rounded(RoundRect(rect, CornerRadius(radius)))
}

/**
 * The page [content] grows out of the card at [origin] (in this box's coordinates) to fill the box, and shrinks
 * back into it while [leaving]. The card's art [painter] flies from the card to where the page puts its hero
 * ([heroAt], root coordinates) with corners of [heroCorner], and fades there.
 */
@Composable
fun PageFlood(
    origin: Origin,
    leaving: Boolean,
    painter: Painter?,
    heroAt: () -> Rect? = { null },
    heroCorner: Dp = 16.dp,
    content: @Composable () -> Unit,
) {
    // Remembered, so the animation starts at 0 only on the first composition, not on later ones.
    val grow = remember { Animatable(0f) }
    // Keyed on leaving, so flipping it cancels the running animation and heads the other way from
    // the current value; a page closed mid-grow shrinks from where it was.
    LaunchedEffect(leaving) {
        grow.animateTo(if (leaving) 0f else 1f, Motion.tw(if (leaving) FLOOD_OUT_MS else FLOOD_IN_MS))
    }
    var box by remember { mutableStateOf(Rect.Zero) }
    // The box's root bounds are kept so that heroAt, which is in root coordinates, can be moved
    // into this box's local space.
    Box(Modifier.fillMaxSize().onGloballyPositioned { box = it.boundsInRoot() }) {
        Box(
            Modifier.fillMaxSize().graphicsLayer {
                val f = grow.value
                // Example: a card at (100,200)-(300,400) with a 24 px corner, in a 1000×800 box,
                // at f = 0.5 gives a clip of (50,100)-(650,600) with a 12 px corner. At f = 1 the
                // clip is the whole box with square corners.
                shape = RectShape(lerp(origin.bounds, Rect(Offset.Zero, size), f), origin.corner * (1f - f))
                clip = true
                // The page is fully opaque from f = 1/3 on; at f = 0.2 its alpha is 0.6.
                alpha = (f * 3f).coerceAtMost(1f)
            },
        ) { content() }
        if (painter != null) {
            Canvas(Modifier.fillMaxSize()) {
                val f = grow.value
                // No hero is drawn while the page has not yet reported its hero's place.
                val to = heroAt()?.translate(-box.topLeft) ?: return@Canvas
                // The hero fades out as it lands, leaving the page's own art in its place.
                val alpha = ((1f - f) * 4f).coerceIn(0f, 1f).takeIf { f < 1f } ?: return@Canvas
                val at = lerp(origin.bounds, to, f)
                // The corner radius moves linearly from the card's corner to heroCorner in pixels,
                // in step with the hero's position.
                val radius = origin.corner + (heroCorner.toPx() - origin.corner) * f
                val path = Path().apply { addRoundRect(RoundRect(at, CornerRadius(radius))) }
                clipPath(path) {
                    // The painter draws from its own origin, so the canvas is moved to the hero's
                    // corner and the art fills the rounded clip at that size.
                    translate(at.left, at.top) {
                        with(painter) { draw(at.size, alpha = alpha) }
                    }
                }
            }
        }
    }
}
