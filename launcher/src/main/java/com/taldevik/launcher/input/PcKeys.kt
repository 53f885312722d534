/*
 * Describes the on-screen PC keyboard as rows of key codes with width weights, a code lookup that
 * adds the editing and arrow keys, the modifier set, and captions. Rows two to five each total 15
 * key units.
 */
package com.taldevik.launcher.input

import android.content.Context
import com.taldevik.launcher.R

/** One key of the on-screen PC keyboard; [weight] is its width in key units. */
class PcKey(val code: Int, val weight: Float = 1f)

/**
 * Keys of the default width 1.
 */
private fun keys(vararg codes: Int) = codes.map { PcKey(it) }

/** The PC keyboard's rows, top to bottom. */
val PC_KEY_ROWS: List<List<PcKey>> = listOf(
    keys(1, 59, 60, 61, 62, 63, 64, 65, 66, 67, 68, 87, 88, 99),
    keys(41, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13) + PcKey(14, 2f),
    listOf(PcKey(15, 1.5f)) + keys(16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27) + PcKey(43, 1.5f),
    listOf(PcKey(58, 1.75f)) + keys(30, 31, 32, 33, 34, 35, 36, 37, 38, 39, 40) + PcKey(28, 2.25f),
    listOf(PcKey(42, 2.25f)) + keys(44, 45, 46, 47, 48, 49, 50, 51, 52, 53) + PcKey(54, 2.75f),
    listOf(PcKey(29, 1.5f), PcKey(125), PcKey(56, 1.5f), PcKey(57, 6f), PcKey(100, 1.5f), PcKey(97, 1.5f)),
)

/** Every key by code: the rows plus the editing and arrow keys. */
val PC_KEYS: Map<Int, PcKey> = (PC_KEY_ROWS.flatten() + keys(110, 111, 102, 107, 104, 109, 103, 105, 108, 106))
    .associateBy { it.code }

/** Shift, Ctrl, Alt and Super, which combine with other keys. */
val PC_MODIFIERS: Set<Int> = setOf(42, 54, 29, 97, 56, 100, 125)

/**
 * Captions for keys whose layout names would read poorly. Codes not listed here fall through to
 * ICP_NAMES.
 */
private val LABELS = mapOf(
    1 to "Esc", 14 to "Backspace", 15 to "Tab", 28 to "Enter", 57 to "Space", 58 to "Caps Lock",
    42 to "Shift", 54 to "Shift", 125 to "Super", 99 to "PrtSc", 41 to "`", 12 to "-", 13 to "=",
    26 to "[", 27 to "]", 43 to "\\", 39 to ";", 40 to "'", 51 to ",", 52 to ".", 53 to "/",
    110 to "Ins", 111 to "Del", 102 to "Home", 107 to "End", 104 to "PgUp", 109 to "PgDn",
    103 to "↑", 105 to "←", 108 to "↓", 106 to "→",
)

/** The caption of key [code]: its letter, digit or name; the code itself for an unknown key. */
fun pcKeyLabel(context: Context, code: Int): String = when (code) {
    // Both Ctrl codes share one localized label, and Alt is localized too. Other keys use LABELS,
    // then the layout name with "KEY_" removed and "KP_" shown as "Num ", e.g. KEY_KP_5 → "Num 5".
    // Otherwise the bare number is used.
    29, 97 -> context.getString(R.string.pckb_key_ctrl)
    56 -> context.getString(R.string.pckb_key_alt)
    // The right Alt always reads AltGr, unlike the localized left one.
    100 -> "AltGr"
    else -> LABELS[code] ?: ICP_NAMES[code]?.removePrefix("KEY_")?.replace("KP_", "Num ") ?: code.toString()
}
