package com.taldevik.launcher.input

import android.content.Context

/**
 * One on-screen key: its key [codes] (one per direction for a D-pad or stick), centre ([x], [y]) as
 * fractions of the screen, [size] in dp, caption [text] (empty: the keys' names), [image] file name
 * under files/screenkeys ("" for none), and whether a pad shows its keys' names ([labels]).
 */
data class ScreenKey(
    val codes: List<Int>,
    val x: Float = 0.5f,
    val y: Float = 0.5f,
    val size: Int = 60,
    val text: String = "",
    val opacity: Float = 1f,
    val shape: Int = SCREEN_KEY_PILL,
    val toggle: Boolean = false,
    val image: String = "",
    val labels: Boolean = true,
)

/** ScreenKeys button shapes. */
const val SCREEN_KEY_PILL = 0
const val SCREEN_KEY_ROUND = 1
const val SCREEN_KEY_CIRCLE = 2
const val SCREEN_KEY_RECT = 3
const val SCREEN_KEY_TRIGGER = 4
const val SCREEN_KEY_DPAD = 5
const val SCREEN_KEY_STICK = 6

/** All ScreenKeys button shapes. */
val SCREEN_KEY_SHAPES = listOf(
    SCREEN_KEY_PILL, SCREEN_KEY_ROUND, SCREEN_KEY_CIRCLE,
    SCREEN_KEY_RECT, SCREEN_KEY_TRIGGER, SCREEN_KEY_DPAD,
    SCREEN_KEY_STICK,
)

/**
 * Text caption for a ScreenKeys button: each non-zero key code gets a short label
 * (modifiers via [short_], other keys via [pcKeyLabel]), joined with "+".
 */
fun screenKeyLabel(context: Context, codes: List<Int>): String =
    codes.filter { it != 0 }.joinToString("+") { short_(context, it) }

/** Per-key caption: short text or symbol for modifiers; [pcKeyLabel] for other keys. */
private fun short_(context: Context, code: Int): String = when (code) {
    // Enter and backspace use symbols to keep combined captions short.
    14 -> "⌫"; 15 -> "Tab"; 28 -> "⏎"
    57 -> "Space"; 58 -> "Caps"
    42, 54 -> "Shift"; 29, 97 -> "Ctrl"; 56 -> "Alt"; 100 -> "AltGr"; 125 -> "Super"
    else -> pcKeyLabel(context, code)
}

/** Glyphs drawn on a D-Pad button. */
val SCREEN_KEY_DPAD_DIRS = listOf("↑", "→", "↓", "←")

/** Glyphs drawn on a stick button. */
val SCREEN_KEY_STICK_DIRS = listOf("↑", "↗", "→", "↘", "↓", "↙", "←", "↖")

/** Direction glyphs for shapes that draw them, or an empty list. */
fun screenKeyDirections(shape: Int): List<String> = when (shape) {
    SCREEN_KEY_DPAD -> SCREEN_KEY_DPAD_DIRS
    SCREEN_KEY_STICK -> SCREEN_KEY_STICK_DIRS
    else -> emptyList()
}
