/*
 * Maps gesture key names to key codes.
 */
package com.taldevik.launcher.input

/** Key codes by the key names gesture actions use after "key_" (the layout file's names without "KEY_"). */
object GestureKeys {
    /**
     * ICP_CODES with "KEY_" stripped, plus aliases. On a name clash the entries added here win,
     * since map plus keeps the right side.
     */
    val CODES: Map<String, Int> = ICP_CODES.mapKeys { it.key.removePrefix("KEY_") } + mapOf(
        "PRIOR" to 104, "NEXT" to 109, "EQUAL" to 13, "SCROLL_LOCK" to 70,
        "KP_ADD" to 78, "KP_SUBTRACT" to 74, "KP_MULTIPLY" to 55, "KP_DIVIDE" to 98, "KP_PERIOD" to 83,
    )

    /** The code of the key [name], or null for a name that is not a key. */
    @JvmStatic
    fun code(name: String): Int? = CODES[name]
}
