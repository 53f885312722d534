package com.taldevik.launcher.frontend

import org.json.JSONObject

/**
 * Where a grid logo sits on a grid hero, stored as Steam's `logoPosition` JSON block.
 */
object LogoPosition {

    private const val KEY = "logoPosition"
    private const val VERSION = 1

    const val MIN_PCT = 10
    const val MAX_PCT = 100

    val DEFAULT = Value(Pin.BOTTOM_LEFT, 50, 50)

    /** Steam's own anchor names, which is exactly what the file stores. */
    enum class Pin(val steam: String) {
        UPPER_LEFT("UpperLeft"),
        UPPER_CENTER("UpperCenter"),
        CENTER("CenterCenter"),
        BOTTOM_LEFT("BottomLeft"),
        BOTTOM_CENTER("BottomCenter");

        /** null for a pin name we don't know. */
        companion object {
            fun of(steam: String): Pin? = values().firstOrNull { it.steam == steam }
        }
    }

    data class Value(val pin: Pin, val widthPct: Int, val heightPct: Int)

    /** Scales both axes to the same clamped percentage. */
    fun sized(pin: Pin, size: Int): Value {
        /**
         * For example, 5 becomes 10 and 150 becomes 100.
         */
        val clamped = size.coerceIn(MIN_PCT, MAX_PCT)
        return Value(pin, clamped, clamped)
    }

    /** Writes this block into [into], leaving every other key untouched. */
    fun toJson(value: Value, into: JSONObject = JSONObject()): JSONObject {
        // Written on every save, even into an object that already has a version.
        into.put("nVersion", VERSION)
        into.put(KEY, JSONObject()
            .put("pinnedPosition", value.pin.steam)
            .put("nWidthPct", value.widthPct)
            .put("nHeightPct", value.heightPct))
        return into
    }

    /** null for corrupt JSON or a block that is absent or unusable. */
    fun parse(text: String): Value? =
        runCatching { parse(JSONObject(text)) }.getOrNull()

    fun parse(json: JSONObject): Value? {
        val logo = json.optJSONObject(KEY) ?: return null
        // An unknown pin name rejects the whole block rather than falling back to a default.
        val pin = Pin.of(logo.optString("pinnedPosition")) ?: return null
        // A pin without both sizes is not a usable placement.
        if (!logo.has("nWidthPct") || !logo.has("nHeightPct")) return null
        // Out-of-range stored sizes are pulled into range rather than rejected.
        return Value(pin, logo.optInt("nWidthPct").coerceIn(MIN_PCT, MAX_PCT),
            logo.optInt("nHeightPct").coerceIn(MIN_PCT, MAX_PCT))
    }

    /**
     * The same object minus this block. Null when nothing but the version remains.
     */
    fun without(existing: JSONObject): JSONObject? {
        // Edits the passed object in place; callers get back the same instance.
        existing.remove(KEY)
        // The version alone is not content worth keeping.
        val rest = existing.keys().asSequence().filter { it != "nVersion" }.toList()
        return if (rest.isEmpty()) null else existing
    }
}
