/*
 * Reads and writes the HUD settings as newline-separated key=value text kept under one
 * session-preferences key.
 */
package com.taldevik.launcher.hud

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs

/**
 * The Fusion HUD's settings (panel size, lock, …), kept as one encoded entry ("fusionHud") in the session
 * preferences: one `key=value` line each.
 */
object FusionHudConfig {
    private const val PREF = "fusionHud"

    /**
     * Lines without '=' are skipped, and a value keeps everything after the first '='. A missing
     * entry gives an empty map, and for a repeated key the last line wins.
     */
    fun load(context: Context): Map<String, String> =
        SessionPrefs.sessionPrefs(context).getString(PREF, "").orEmpty().lineSequence()
            .filter { '=' in it }.associate { it.substringBefore('=') to it.substringAfter('=') }

    fun set(context: Context, key: String, value: String) {
        // Read, merge, write: other keys survive. apply() persists asynchronously.
        val next = load(context) + (key to value)
        SessionPrefs.sessionPrefs(context).edit().putString(PREF, encode(next)).apply()
    }

    fun encode(config: Map<String, String>): String = config.entries.joinToString("\n") { "${it.key}=${it.value}" }
}
