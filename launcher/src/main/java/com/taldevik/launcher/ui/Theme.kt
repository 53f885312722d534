/*
 * Builds the app's colours from two fixed palettes. One is chosen by the "theme" string in the
 * "session" shared preferences, and any unknown or missing id falls back to graphite.
 * TaldeVikTheme installs that palette twice: as LocalPalette for custom drawing, and as a Material
 * colour scheme laid over a dark or light base. It also multiplies the ambient density by a UI
 * scale. Shared shapes, colours and fonts sit alongside, and hueOf and artBrush turn a title into
 * a stable gradient.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.annotation.StringRes
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.luminance
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.dp
import com.taldevik.launcher.R

/**
 * The colours of one theme. The constructor takes the theme's own colours; the rest are derived from them.
 */
data class Palette(
    val id: String,
    @StringRes val label: Int,
    @StringRes val detail: Int,
    val background: Color,
    val surface: Color,
    val elevated: Color,
    val primary: Color,
    val secondary: Color,
    val onBackground: Color,
    val onSurfaceVariant: Color,
    val onPrimary: Color,
    val onSecondary: Color,
    val gradientInk: Color,
    val accent: Color,
    val danger: Color,
) {
    /** Focus, selection and progress colour. */
    val signal: Color get() = accent
    /**
     * These roles are getters rather than constructor properties, so a data-class copy or equals
     * ignores them and they always follow the colours passed in.
     */
    val onSignal: Color get() = gradientInk
    val surfaceVariant: Color get() = elevated
    val onSurface: Color get() = onBackground
    /** Hairlines and borders, and a fainter second kind. */
    val line: Color get() = onSurfaceVariant.copy(alpha = 0.32f)
    val line2: Color get() = onSurfaceVariant.copy(alpha = 0.16f)
    /**
     * Unlike the other roles, good and error take nothing from the constructor, so every theme
     * shares them.
     */
    val good: Color get() = Color(0xFF4CD37F)
    val error: Color get() = Color(0xFFFF6B6B)
}

/**
 * Code composed outside TaldeVikTheme reads graphite. Being static, a new palette recomposes the
 * whole subtree rather than only the readers.
 */
val LocalPalette = staticCompositionLocalOf { Themes.graphite }

/** The built-in themes, and the one the user chose (the "theme" setting of the session prefs). */
object Themes {
    val graphite = Palette(
        id = "graphite", label = 0, detail = 0,
        background = Color(0xFF101214), surface = Color(0xFF181B1F), elevated = Color(0xFF22262B),
        primary = Color(0xFF2A2F35), secondary = Color(0xFF353B42),
        onBackground = Color(0xFFF1F3F5), onSurfaceVariant = Color(0xFFA9B0B8),
        onPrimary = Color(0xFFF1F3F5), onSecondary = Color(0xFFF1F3F5),
        gradientInk = Color(0xFF03111F), accent = Color(0xFF5CC8FF), danger = Color(0xFFFF6B6B),
    )
    val paper = Palette(
        id = "paper", label = 0, detail = 0,
        background = Color(0xFFF6F4EF), surface = Color(0xFFFFFFFF), elevated = Color(0xFFECE9E2),
        primary = Color(0xFFE2DED5), secondary = Color(0xFFD6D1C6),
        onBackground = Color(0xFF1B1C1E), onSurfaceVariant = Color(0xFF5B5E63),
        onPrimary = Color(0xFF1B1C1E), onSecondary = Color(0xFF1B1C1E),
        gradientInk = Color.White, accent = Color(0xFF0A6CBD), danger = Color(0xFFC62828),
    )
    /**
     * The list order matters only for lookup: firstOrNull returns the first palette whose id
     * matches.
     */
    private val all = listOf(graphite, paper)

    /**
     * A null, empty or unknown id, such as "neon", returns graphite instead of failing.
     */
    fun byId(id: String?): Palette = all.firstOrNull { it.id == id } ?: graphite

    /**
     * Preferences are read on every call with no caching, so each new composition of
     * TaldeVikTheme's default sees the latest saved id.
     */
    fun current(context: Context): Palette =
        byId(context.getSharedPreferences("session", Context.MODE_PRIVATE).getString("theme", null))
}

/** The app's look: the theme's palette as LocalPalette and as Material colours, at a UI scale. */
@Composable
fun TaldeVikTheme(
    themeId: String = Themes.current(LocalContext.current).id,
    scale: Float = 1f,
    content: @Composable () -> Unit,
) {
    val p = Themes.byId(themeId)
    // The base scheme is chosen by the background's brightness. It only supplies the Material
    // roles that the copy below leaves alone.
    val base = if (p.background.luminance() < 0.5f) darkColorScheme() else lightColorScheme()
    // Material primary is mapped to the palette's signal (accent) rather than its primary, so
    // Material buttons and focus use the accent colour.
    val colors = base.copy(
        primary = p.signal, onPrimary = p.onSignal,
        secondary = p.secondary, onSecondary = p.onSecondary,
        background = p.background, onBackground = p.onBackground,
        surface = p.surface, onSurface = p.onSurface,
        surfaceVariant = p.surfaceVariant, onSurfaceVariant = p.onSurfaceVariant,
        outline = p.line, error = p.error,
    )
    // All dp sizes scale together. For example, density 2.75 with scale 1.2 gives 3.3 px per dp.
    // Sp text also grows, because sp converts through density, while fontScale itself is passed
    // through unchanged.
    val density = LocalDensity.current
    CompositionLocalProvider(
        LocalPalette provides p,
        LocalDensity provides Density(density.density * scale, density.fontScale),
    ) {
        // MaterialTheme sits inside the provider, so its content sees both the scaled density and
        // the palette.
        MaterialTheme(colorScheme = colors, content = content)
    }
}

val shape12 = RoundedCornerShape(12.dp)
val shape16 = RoundedCornerShape(16.dp)

val attentionAmber = Color(0xFFFFB300)
val flathubTeal = Color(0xFF2BB3A8)
val flathubInk = Color(0xFF06201E)

val BodyFont = FontFamily(Font(R.font.body_font))
val DisplayFont = FontFamily(Font(R.font.display_font))

/** A hue (0..360) worked out from a title, so the same title always gets the same colour. */
fun hueOf(seed: String?): Float = ((seed ?: "").hashCode().toLong() and 0xffffffffL).rem(360L).toFloat()

/** Stand-in art for something without a picture: a diagonal wash of one hue. */
fun artBrush(hue: Float): Brush = Brush.linearGradient(
    listOf(Color.hsv(hue.mod(360f), 0.55f, 0.42f), Color.hsv((hue + 40f).mod(360f), 0.60f, 0.18f)),
)
