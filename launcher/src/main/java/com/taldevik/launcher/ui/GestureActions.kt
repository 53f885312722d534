/*
 * Sorts gesture action ids into groups, filters and orders actions for a search, and turns ids
 * into localized display titles. Key ids may carry a key_ prefix, which each function strips
 * before looking at the key name. Fixed actions such as left_click or wasd are matched on the
 * whole id, and everything else is treated as a key.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import java.text.Collator

/**
 * Mouse ids and show_keyboard are matched on the whole id first, and any id that no rule matches
 * falls to NAVIGATION, such as key_HOME or arrow_keys.
 */
fun gestureActionGroup(id: String): GestureActionGroup {
    if (id == "show_keyboard") return GestureActionGroup.APP
    if (id in setOf(
            "left_click",
            "right_click",
            "middle_click",
            "left_click_drag",
            "right_click_drag",
            "middle_mouse_pan",
            "inverted_middle_mouse_pan",
            "scroll_wheel",
        )
    ) return GestureActionGroup.MOUSE
    // removePrefix leaves ids without the prefix unchanged, so wasd is tested as is.
    val key = id.removePrefix("key_")
    return when {
        key.startsWith("KP_") -> GestureActionGroup.NUMPAD
        // Only a single uppercase letter counts, so key_a falls through to NAVIGATION.
        key.length == 1 && key[0] in 'A'..'Z' -> GestureActionGroup.LETTERS
        // Single digits go to NUMBERS, and the next rule accepts only F1 to F12, so F13 ends in
        // NAVIGATION.
        key.length == 1 && key[0].isDigit() -> GestureActionGroup.NUMBERS
        "F([1-9]|1[0-2])".toRegex().matches(key) -> GestureActionGroup.FUNCTION
        // The _LOCK suffix catches CAPS_LOCK, NUM_LOCK and SCROLL_LOCK, and the prefixes catch
        // sided keys such as CTRL_L.
        key.startsWith("CTRL_") || key.startsWith("SHIFT_") ||
                key.startsWith("ALT_") || key.endsWith("_LOCK") -> GestureActionGroup.MODIFIERS
        // plus_minus is not a single key but is still placed in SYMBOLS.
        key in setOf(
            "MINUS", "EQUAL", "BRACKET_LEFT", "BRACKET_RIGHT", "SEMICOLON", "APOSTROPHE",
            "GRAVE", "TILDE", "BACKSLASH", "COMMA", "PERIOD", "SLASH",
        ) || id == "plus_minus" -> GestureActionGroup.SYMBOLS
        else -> GestureActionGroup.NAVIGATION
    }
}

/**
 * Keeps the actions in the given group, or in every group when it is null, whose title or id
 * contains every query word, ignoring case.
 */
fun filterGestureActions(
    actions: List<GestureAction>,
    query: String,
    group: GestureActionGroup?,
): List<GestureAction> {
    // Trimming and dropping empty pieces means a blank query gives no terms, so terms.all is true
    // and every action passes.
    val terms = query.trim().split("\\s+".toRegex()).filter(String::isNotEmpty)
    // The collator uses the default locale, so titles sort by the device language's rules.
    val collator = Collator.getInstance()
    return actions
        .filter { group == null || it.group == group }
        .filter { action ->
            terms.all {
                // The id is also searched with key_ removed and underscores turned into spaces, so
                // "caps lock" finds key_CAPS_LOCK whatever its title says.
                action.title.contains(it, ignoreCase = true) ||
                        action.id.removePrefix("key_").replace('_', ' ').contains(it, ignoreCase = true)
            }
        }
        .sortedWith { a, b ->
            val groupComparison = a.group.ordinal.compareTo(b.group.ordinal)
            // Within FUNCTION, ids are compared by number so F2 comes before F10, where text order
            // would put F10 first. This expects every FUNCTION id to be key_F followed by digits,
            // or toInt throws.
            val titleComparison = if (groupComparison == 0) {
                if (a.group == GestureActionGroup.FUNCTION) a.id.removePrefix("key_F").toInt()
                    .compareTo(b.id.removePrefix("key_F").toInt())
                else collator.compare(a.title, b.title)
            } else groupComparison
            // Equal titles fall back to the id, so the order stays the same between calls.
            if (titleComparison == 0) a.id.compareTo(b.id) else titleComparison
        }
}

/**
 * Fixed actions map to string resources or literal text, and any other id is named by
 * gestureKeyTitle after its key_ prefix is removed.
 */
@Composable
fun gestureActionTitle(action: String): String =
    when (action) {
        "left_click" -> stringResource(R.string.gesture_left_click)
        "right_click" -> stringResource(R.string.gesture_right_click)
        "middle_click" -> stringResource(R.string.gesture_middle_click)
        "left_click_drag" -> stringResource(R.string.gesture_left_drag)
        "right_click_drag" -> stringResource(R.string.gesture_right_drag)
        "middle_mouse_pan" -> stringResource(R.string.gesture_middle_pan)
        "inverted_middle_mouse_pan" -> stringResource(R.string.gesture_middle_pan_inverted)
        "scroll_wheel" -> stringResource(R.string.gesture_scroll)
        "arrow_keys" -> stringResource(R.string.gesture_arrows)
        "inverted_arrow_keys" -> stringResource(R.string.gesture_arrows_inverted)
        "wasd" -> "WASD"
        "inverted_wasd" -> stringResource(R.string.gesture_wasd_inverted)
        "page_up_down" -> "${stringResource(R.string.gesture_key_page_up)} / " +
                stringResource(R.string.gesture_key_page_down)
        "plus_minus" -> "+ / −"
        "show_keyboard" -> stringResource(R.string.gesture_keyboard)
        else -> gestureKeyTitle(action.removePrefix("key_"))
    }

/**
 * Builds a key's title from named keys, sided modifiers or symbols, and otherwise shows the key
 * name with underscores as spaces.
 */
@Composable
private fun gestureKeyTitle(key: String): String {
    // Numpad keys recurse on the rest of the name and wrap the result in the numpad template, so
    // KP_ADD wraps "+".
    if (key.startsWith("KP_")) {
        return stringResource(R.string.gesture_key_numpad, gestureKeyTitle(key.removePrefix("KP_")))
    }
    val named = when (key) {
        "TAB" -> R.string.gesture_key_tab
        "ENTER" -> R.string.gesture_key_enter
        "BKSP" -> R.string.gesture_key_backspace
        "ESC" -> R.string.gesture_key_escape
        "SPACE" -> R.string.gesture_key_space
        "PRIOR" -> R.string.gesture_key_page_up
        "NEXT" -> R.string.gesture_key_page_down
        "HOME" -> R.string.gesture_key_home
        "END" -> R.string.gesture_key_end
        "INSERT" -> R.string.gesture_key_insert
        "DEL" -> R.string.gesture_key_delete
        "LEFT" -> R.string.gesture_key_left_arrow
        "UP" -> R.string.gesture_key_up
        "RIGHT" -> R.string.gesture_key_right_arrow
        "DOWN" -> R.string.gesture_key_down
        "CAPS_LOCK" -> R.string.gesture_key_caps_lock
        "NUM_LOCK" -> R.string.gesture_key_num_lock
        "SCROLL_LOCK" -> R.string.gesture_key_scroll_lock
        "PRTSCN" -> R.string.gesture_key_print_screen
        else -> null
    }
    if (named != null) return stringResource(named)
    // For sided modifiers such as SHIFT_L, the text before the first underscore picks the modifier
    // name.
    if (key.startsWith("CTRL_") || key.startsWith("SHIFT_") || key.startsWith("ALT_")) {
        val name = key.substringBefore('_')
        // Only ALT_ keys can reach the else branch, given the prefix check above.
        val mod = stringResource(
            when (name) {
                "CTRL" -> R.string.pckb_key_ctrl
                "SHIFT" -> R.string.gesture_key_shift
                else -> R.string.pckb_key_alt
            }
        )
        // Only an _L suffix gives left, and any other suffix, such as _R, gives right.
        val side = stringResource(
            if (key.endsWith("_L")) R.string.gesture_key_left else R.string.gesture_key_right,
            mod,
        )
        return side
    }
    // Symbol and numpad operator names become their characters, and any other key falls back to
    // its name, so F5 stays F5.
    return when (key) {
        "ADD" -> "+"
        "SUBTRACT", "MINUS" -> "−"
        "MULTIPLY" -> "×"
        "DIVIDE", "SLASH" -> "/"
        "PERIOD" -> "."
        "EQUAL" -> "="
        "COMMA" -> ","
        "SEMICOLON" -> ";"
        "APOSTROPHE" -> "'"
        "BRACKET_LEFT" -> "["
        "BRACKET_RIGHT" -> "]"
        "BACKSLASH" -> "\\"
        "GRAVE" -> "`"
        "TILDE" -> "~"
        else -> key.replace('_', ' ')
    }
}
