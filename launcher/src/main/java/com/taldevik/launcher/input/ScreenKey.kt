package com.taldevik.launcher.input

import android.content.Context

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
