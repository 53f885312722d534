/*
 * Keeps the Epic account as a JSON record in StoreAccounts and reads it back. TokenResult.from
 * parses a sign-in's token answer, and save writes it. load reads it back as a Record without the
 * refresh token, and getValidAccessToken adds the expiry check on top. A record without an access
 * token counts as signed out. A fresh sign-in, unlike a refresh, also clears the cached library in
 * EpicPrefs.
 */
package com.taldevik.launcher.stores.epic

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import java.time.Instant
import org.json.JSONObject

/**
 * The signed-in Epic account and its tokens, kept in the store's account record
 * ([StoreAccounts]). An access token is handed out only while it is still valid; after that the
 * account has to sign in again.
 */
object EpicCredentialStore {
    /** Tokens are not handed out this close to their end. */
    private const val MARGIN_MS = 60_000L

    /** The saved account. */
    data class Record(
        val accountId: String,
        val displayName: String,
        val accessToken: String,
        val expiresAt: Long,
    )

    /** The tokens a sign-in answered with. */
    data class TokenResult(
        val accessToken: String,
        val expiresAt: Long,
        val refreshToken: String,
        val accountId: String,
        val displayName: String,
    ) {
        companion object {
            /**
             * Reads an Epic token answer; null without an access token or account id. The end
             * time is "expires_at" (ISO-8601), else now plus "expires_in" seconds.
             */
            fun from(json: JSONObject): TokenResult? {
                // optString gives an empty string for a missing key, and ifEmpty with return ends
                // the parse with null in that case.
                val access = json.optString("access_token").ifEmpty { return null }
                val account = json.optString("account_id").ifEmpty { return null }
                // Instant.parse throws on a missing or malformed expires_at, which falls back to
                // expires_in. For example, expires_in 7200 read at time t gives t + 7,200,000 ms.
                // With neither field the end time is now, so the token already sits inside the
                // margin.
                val at = runCatching { Instant.parse(json.optString("expires_at")).toEpochMilli() }
                    .getOrElse { System.currentTimeMillis() + json.optLong("expires_in") * 1000 }
                // The refresh token and display name may come back as empty strings. The display
                // name is read from "displayName" but saved under "display_name".
                return TokenResult(access, at, json.optString("refresh_token"), account, json.optString("displayName"))
            }
        }
    }

    /**
     * Saves [result] as the account. A new sign-in ([refreshed] false) drops the library cached
     * for the account before it; a refresh of the same account keeps it.
     */
    fun save(context: Context, result: TokenResult, refreshed: Boolean) {
        // The whole record is replaced, including the refresh token, which load does not return.
        StoreAccounts.write(
            context, Store.EPIC,
            JSONObject().put("account_id", result.accountId).put("display_name", result.displayName)
                .put("access_token", result.accessToken).put("expires_at", result.expiresAt)
                .put("refresh_token", result.refreshToken),
        )
        // Only the cache and its timestamp go, so the next EpicLibrary.sync finds no cache and
        // fetches.
        if (!refreshed) EpicPrefs.get(context).edit().remove(EpicLibrary.KEY).remove(EpicLibrary.KEY_AT).apply()
    }

    /** The saved account; null when signed out. */
    fun load(context: Context): Record? {
        val o = StoreAccounts.read(context, Store.EPIC) ?: return null
        // A record that exists but has an empty access token reads as signed out, the same as no
        // record.
        val access = o.optString("access_token").ifEmpty { return null }
        // A missing expires_at reads as 0, which getValidAccessToken treats as expired.
        return Record(o.optString("account_id"), o.optString("display_name"), access, o.optLong("expires_at"))
    }

    /**
     * Signed in means an access token is stored, whether or not it has expired.
     */
    fun isLoggedIn(context: Context): Boolean = load(context) != null

    /** The access token while it is valid; null when signed out or once it ran out. */
    fun getValidAccessToken(context: Context): String? =
        load(context)?.takeIf { it.expiresAt - MARGIN_MS > System.currentTimeMillis() }?.accessToken
}
