package com.taldevik.launcher.ui

import android.content.Context
import android.graphics.drawable.BitmapDrawable
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.compositionLocalOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.BiasAlignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.BlendMode
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.graphics.CompositingStrategy
import androidx.compose.ui.graphics.Paint
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInRoot
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.unit.dp
import coil.Coil
import coil.compose.AsyncImage
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import coil.size.Precision

/** Whether buttons are drawn in the pill style. */
val LocalPillButtons = compositionLocalOf { false }

private const val AmbientPixels = 6 // edge length of the ambient wash sample
private const val SamplePixels = 8 // edge length of the brightness sample
private const val SaturationWeight = 0.6 // how much saturation counts against brightness

private const val AmbientBiasX = 0.6f // cover-crop alignment (0.5 = centered)
private const val AmbientBiasY = 0.05f

val LocalGlass = compositionLocalOf<GlassBackdrop?> { null }

private val ArtMin = 220.dp
private val ArtMax = 340.dp

/** Boosted saturation, darkened to 55%. */
internal val DarkAmbient: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply {
        // +30% saturation, 45% darker.
        setToSaturation(1.3f)
        timesAssign(
            ColorMatrix(
                floatArrayOf(
                    0.55f, 0f, 0f, 0f, 0f,
                    0f, 0.55f, 0f, 0f, 0f,
                    0f, 0f, 0.55f, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                )
            )
        )
    }
)

/** Slight saturation boost. */
internal val LightAmbient: ColorFilter = ColorFilter.colorMatrix(
    ColorMatrix().apply { setToSaturation(1.1f) }
)

/** Draw a painter cover-cropped into [into], aligned by [AmbientBiasX]/[AmbientBiasY]. */
internal fun DrawScope.drawCover(
    painter: Painter,
    into: Size,
    filter: ColorFilter?,
) {
    val iw = painter.intrinsicSize
    // Painters with no intrinsic size, such as one still loading, are skipped rather than drawn at
    // a guessed size.
    if (iw == Size.Unspecified) return
    val iwf = iw.width
    val ihf = iw.height
    if (iwf <= 0 || ihf <= 0 || into.width <= 0 || into.height <= 0) return
    // Uses the larger scale factor so the painter covers the target on both axes; the overflow is
    // then placed by the bias, e.g. 100 px of extra width with bias 0.6 shifts left by 60.
    val s = maxOf(into.width / iwf, into.height / ihf)
    val w = iwf * s
    val h = ihf * s
    val cx = (into.width - w) * AmbientBiasX
    val cy = (into.height - h) * AmbientBiasY
    // Clip to the target, then shift the scaled painter by the bias.
    val canvas = drawContext.canvas
    val priorSize = drawContext.size
    canvas.save()
    // The clip stops the overflowing part of the cover crop from spilling outside the target.
    drawContext.transform.clipRect(0f, 0f, into.width, into.height, ClipOp.Intersect)
    drawContext.transform.translate(cx, cy)
    with(painter) { draw(Size(w, h), colorFilter = filter) }
    drawContext.transform.translate(-cx, -cy)
    canvas.restore()
    // Drawing the painter can change drawContext.size, so the caller's size is put back after
    // restore.
    drawContext.size = priorSize
}

private fun ambientRequest(ctx: Context, model: Any?): ImageRequest? =
    if (model != null) {
        ImageRequest.Builder(ctx)
            .data(model)
            .size(AmbientPixels, AmbientPixels)
            .precision(Precision.EXACT)
            .memoryCacheKey("wash:$model")
            .build()
    } else {
        null
    }

/** Rough brightness of the art from a tiny sample, discounted by saturation; 0.3 until loaded. */
@Composable
private fun rememberArtBrightness(model: Any?): Float {
    val ctx = LocalContext.current
    // Unwraps an ImageRequest to its data, so the sample key and request use the underlying model
    // rather than the wrapper.
    val data = (model as? ImageRequest)?.data ?: model
    val brightness by produceState(0.3f, data) {
        if (data == null) return@produceState
        val request = ImageRequest.Builder(ctx)
            .data(data)
            .size(SamplePixels, SamplePixels)
            .precision(Precision.EXACT)
            .allowHardware(false)
            .memoryCacheKey("lum:$data")
            .build()
        val result = Coil.imageLoader(ctx).execute(request)
        // Non-bitmap results leave the 0.3 default in place.
        val bitmap = (result.drawable as? BitmapDrawable)?.bitmap ?: return@produceState
        var lum = 0.0
        var sat = 0.0
        for (y in 0 until bitmap.height) {
            for (x in 0 until bitmap.width) {
                val c = Color(bitmap.getPixel(x, y))
                val max = maxOf(c.red, maxOf(c.green, c.blue))
                lum += c.luminance()
                if (max > 0f) sat += (max - minOf(c.red, minOf(c.green, c.blue))) / max
            }
        }
        // Saturation is subtracted before averaging over the pixel count, so vivid art reads as
        // darker than its luminance alone; negative results clamp to 0.
        value = ((lum - sat * SaturationWeight) / (bitmap.width * bitmap.height)).toFloat().coerceAtLeast(0f)
    }
    return brightness
}

/**
 * Backdrop showing the focused game's art (or a flat brush when there is none) under a
 * theme-colored tint and a bottom fade, with [content] composed on top.
 *
 * [art] is cover-cropped into a top band; [ambient] (or [art] when null) feeds the ambient wash
 * and the brightness sample.
 *
 * [onArtPlaced] receives the root-space rect of the top band, or null when it goes away.
 */
@Composable
fun GameBackdrop(
    art: Any?,
    ambient: Any?,
    bandHeight: Float,
    fadeTop: Boolean,
    modifier: Modifier = Modifier,
    onArtPlaced: (Rect?) -> Unit = {},
    content: @Composable () -> Unit,
) {
    val ctx = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val glass = remember { GlassBackdrop() }
    glass.light = colors.background.luminance() > 0.5f
    // The request is rebuilt whenever its source changes: ambient, or art when ambient is null.
    val ambientReq = remember(ambient ?: art) { ambientRequest(ctx, ambient ?: art) }
    val washPainter = rememberAsyncImagePainter(ambientReq)
    // With neither ambient nor art there is no painter, so the surface falls back to the flat
    // brush.
    if (ambient != null || art != null) {
        glass.painter = washPainter
    } else {
        glass.painter = null
    }
    val strip = 24.dp // top fade height
    val artMinPx = with(LocalDensity.current) { ArtMin.toPx() }

    Box(
        modifier = modifier
            .fillMaxWidth()
            .onGloballyPositioned {
                glass.coords = it
                // Until the first placement, glass elements skip the backdrop slice and draw only
                // their tint.
                if (!glass.ready) glass.ready = true
                // Without art, report this box's top slice at the minimum art height.
                if (art == null) {
                    val r = it.boundsInRoot()
                    onArtPlaced(Rect(r.left, r.top, r.right, r.top + artMinPx))
                }
            },
    ) {
        // Without art, clear the reported rect on dispose.
        DisposableEffect(art == null) {
            // Keyed on art == null, so this fires when art appears or when the backdrop leaves; in
            // both cases the art-less rect stops being valid.
            onDispose { if (art == null) onArtPlaced(null) }
        }

        // Shared backdrop surface: art wash (or flat brush), theme tint, fades.
        Box(
            Modifier
                .matchParentSize()
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    if (glass.painter == null) {
                        drawRect(brush = artBrush(bandHeight), alpha = 0.55f)
                    } else {
                        glass.paint(this, size)
                    }
                    // Readability tint over the wash.
                    drawRect(
                        colors.background.copy(alpha = if (glass.light) 0.7f else 0.58f),
                    )
                    // Fade the top edge in via DstIn.
                    if (fadeTop) {
                        // Capped at half the height so the fade never swallows a short surface.
                        val frac = (strip.toPx() / size.height).coerceAtMost(0.5f)
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.Transparent,
                                frac to Color.Black,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                    // Bottom gradient fade.
                    glass.fadeBottom(this, size)
                },
        )
        // Art in its own top band.
        if (art != null) ArtLayer(art, ambient ?: art, fadeTop, onArtPlaced)
        // Provided after the backdrop is composed, so glass elements inside content read this
        // backdrop's state.
        CompositionLocalProvider(LocalGlass provides glass) { content() }
    }
}

/**
 * Artwork in the top band, cover-cropped with a right/top bias, with a left DstIn fade, a bottom
 * fade into the background, and optionally a top fade.
 */
@Composable
private fun ArtLayer(art: Any, ambient: Any, fadeTop: Boolean, onPlaced: (Rect?) -> Unit) {
    val cs = MaterialTheme.colorScheme
    val isLight = cs.background.luminance() > 0.5f
    val photoLum = rememberArtBrightness(ambient)
    // Maps brightness 0.28..0.78 onto 0..1; for example 0.53 gives 0.5, which in dark mode scales
    // the art to 0.8 and raises the flat tint alpha to 0.27.
    val photoStrength = (photoLum - 0.28f) / 0.5f
    val photoDim = photoStrength.coerceIn(0f, 1f)
    val warmScale = if (isLight) 1f else 1f - 0.4f * photoDim
    val warmFilter = remember(warmScale) {
        ColorFilter.colorMatrix(
            ColorMatrix(
                floatArrayOf(
                    warmScale, 0f, 0f, 0f, 0f,
                    0f, warmScale, 0f, 0f, 0f,
                    0f, 0f, warmScale, 0f, 0f,
                    0f, 0f, 0f, 1f, 0f,
                ),
            ),
        )
    }
    BoxWithConstraints(Modifier.fillMaxWidth()) {
        // The band is 40% of the width, kept between 220 and 340 dp; for example, 700 dp wide
        // gives 280 dp.
        val h = (maxWidth * 0.4f).coerceIn(ArtMin, ArtMax)
        // Clear the reported rect when the art leaves.
        DisposableEffect(Unit) { onDispose { onPlaced(null) } }
        Box(
            Modifier
                .fillMaxWidth()
                .height(h)
                .onGloballyPositioned { onPlaced(it.boundsInRoot()) }
                .graphicsLayer { compositingStrategy = CompositingStrategy.Offscreen }
                .drawWithContent {
                    drawContent()
                    // Left fade.
                    drawRect(
                        Brush.horizontalGradient(
                            0.08f to Color.Transparent,
                            0.55f to Color.Black,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                    // Bottom fade.
                    drawRect(
                        Brush.verticalGradient(
                            0.55f to Color.Black,
                            1f to Color.Transparent,
                        ),
                        blendMode = BlendMode.DstIn,
                    )
                    if (fadeTop) {
                        // Unlike the backdrop fade, this fraction is not capped, though the band
                        // is at least 220 dp tall.
                        val frac = (24.dp.toPx() / size.height)
                        drawRect(
                            brush = Brush.verticalGradient(
                                0f to Color.Transparent,
                                frac to Color.Black,
                            ),
                            blendMode = BlendMode.DstIn,
                        )
                    }
                },
        ) {
            // Biased right of center and toward the top.
            AsyncImage(
                model = art,
                contentDescription = null,
                alignment = BiasAlignment(0.45f, -0.35f),
                contentScale = ContentScale.Crop, // fill the whole band
                colorFilter = warmFilter,
                modifier = Modifier.matchParentSize(),
            )
            // Theme tint over the art; in dark mode brighter art gets a stronger tint.
            Box(Modifier.matchParentSize().drawBehind {
                // In dark mode the flat tint runs from 0.12 up to 0.42 as the art gets brighter.
                val air = if (isLight) 0.1f else 0.12f + 0.3f * photoDim
                val bed = cs.background.copy(alpha = if (isLight) 0.5f else 0.66f)
                val mid = cs.background.copy(alpha = if (isLight) 0.2f else 0.3f)
                drawRect(cs.background.copy(alpha = air))
                drawRect(
                    Brush.radialGradient(
                        0f to bed,
                        0.55f to mid,
                        1f to Color.Transparent,
                        center = Offset(size.width * 0.22f, size.height * 0.55f),
                        radius = size.width * 0.55f,
                    ),
                )
            })
        }
    }
}

/**
 * Surface for elements drawn over the backdrop: it repaints the slice of the backdrop wash
 * beneath the element, then a theme tint and an edge. Without an enclosing [GameBackdrop] it
 * falls back to a solid surface.
 */
@Composable
fun Modifier.glass(shape: Shape, strength: Float = 0f): Modifier {
    val glass = LocalGlass.current
    val cs = MaterialTheme.colorScheme
    val palette = LocalPalette.current
    // Without a backdrop, strength has no effect.
    if (glass == null) {
        return this
            .clip(shape)
            .background(cs.surface)
            .border(1.dp, palette.line2, shape)
    }
    val isLight = glass.light
    // Strength adds to the tint and edge alpha only in dark mode.
    val tint = cs.background.copy(alpha = if (isLight) 0.62f else 0.46f + strength)
    val edge = if (isLight) Color.Black.copy(alpha = 0.1f) else Color.White.copy(alpha = 0.12f + strength)
    // A plain array rather than state, so storing fresh coordinates on each placement never forces
    // recomposition or redraw by itself.
    val selfCoords = remember { arrayOfNulls<LayoutCoordinates>(1) }
    // Bumped whenever the element's offset over the backdrop changes, so the slice is redrawn.
    var pulse by remember { mutableIntStateOf(0) }
    // Last offset, x and y packed into one long.
    val settled = remember { longArrayOf(Long.MIN_VALUE) }
    return this
        .clip(shape)
        .onGloballyPositioned { c ->
            selfCoords[0] = c
            glass.offsetOf(c)?.let { off ->
                val packed = (off.x.toLong() shl 32) xor (off.y.toLong() and 0xffffffffL)
                if (packed != settled[0]) {
                    settled[0] = packed
                    pulse++
                }
            }
        }
        .drawBehind {
            val backdropSize = glass.coords?.size
            // Reading pulse ties this draw to position changes.
            if (pulse >= 0 && glass.ready && backdropSize != null) {
                val off = glass.offsetOf(selfCoords[0])
                if (off != null) {
                    val sz = Size(backdropSize.width.toFloat(), backdropSize.height.toFloat())
                    val canvas = drawContext.canvas
                    // The layer is limited to the element's own size, so the full-size backdrop
                    // drawn into it is cut to that area.
                    canvas.saveLayer(Rect(0f, 0f, size.width, size.height), Paint())
                    val nx = -off.x
                    val ny = -off.y
                    // Shifting by the negated offset lines the full backdrop paint up under this
                    // element, so only the slice beneath it lands inside the layer bounds.
                    drawContext.transform.translate(nx, ny)
                    glass.paint(this, sz)
                    glass.fadeBottom(this, sz)
                    drawContext.transform.translate(-nx, -ny)
                    canvas.restore()
                }
            }
            drawRect(tint)
        }
        .border(1.dp, edge, shape)
}
