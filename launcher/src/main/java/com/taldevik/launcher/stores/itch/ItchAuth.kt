package com.taldevik.launcher.stores.itch

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject

/** Key-based sign-in for itch.io: stores a personal API key and shows who it belongs to. */
object ItchAuth {
    /**
     * Empty string when no account is stored, so callers test isBlank rather than null.
     */
    fun key(context: Context): String =
        StoreAccounts.read(context, Store.ITCH)?.optString("access_token").orEmpty()

    fun name(context: Context): String = StoreAccounts.signedInAs(context, Store.ITCH).orEmpty()

    /**
     * A key counts as valid only if the profile call returns a user object.
     */
    fun verify(key: String): JSONObject? = ItchApi.profile(key)

    /**
     * Display name falls back from display_name to displayName to username, so it is blank only if
     * all three are.
     */
    fun save(context: Context, key: String, user: JSONObject) {
        StoreAccounts.write(
            context, Store.ITCH, JSONObject()
                .put("access_token", key)
                .put("username", user.optString("username"))
                .put(
                    "display_name",
                    user.optString("display_name")
                        .ifBlank { user.optString("displayName") }
                        .ifBlank { user.optString("username") },
                )
                .put("user_id", user.optLong("id")),
        )
    }

    /**
     * Extracts up to eight distinct possible keys from pasted text, in order of first appearance.
     */
    fun candidates(text: String): List<String> {
        if (text.isBlank()) return emptyList()
        val values = LinkedHashSet<String>()
        // Whole trimmed lines that match go first, so a key pasted alone ranks ahead of keys found
        // inside text.
        text.lineSequence().map { it.trim() }.filter { it.matches(TOKEN) }.forEach(values::add)
        // The set drops repeats, so a key found both ways appears once.
        TOKEN.findAll(text).forEach { values.add(it.value) }
        return values.take(8)
    }

    // Shape of a pasted API key; findAll also picks up a key embedded in surrounding text.
    private val TOKEN = Regex("[A-Za-z0-9]{40,64}")
}
