/*
 * Writes the Amazon account record from a sign-in answer and reads the access token back from it.
 * No token is returned once the expiry, less a one-minute margin, has passed.
 */
package com.taldevik.launcher.stores.amazon

import android.content.Context
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import org.json.JSONObject

/**
 * The signed-in Amazon account and its tokens, kept in the store's account record
 * ([StoreAccounts]). An access token is handed out only while it is still valid; after that the
 * account has to sign in again.
 */
object AmazonCredentialStore {
    /** Tokens are not handed out this close to their end. */
    private const val MARGIN_MS = 60_000L

    /**
     * Saves the engine's answer to a sign-in ("accessToken", "refreshToken", "expiresAt" in ms,
     * "displayName") as the account; the library cached for an earlier account goes.
     */
    fun saveSignIn(context: Context, reply: JSONObject) {
        // A reply with no access token throws before anything is written, so the existing account
        // stays.
        val access = reply.optString("accessToken").ifEmpty { throw IllegalArgumentException("no access token") }
        StoreAccounts.write(
            context, Store.AMAZON,
            JSONObject().put("display_name", reply.optString("displayName")).put("access_token", access)
                .put("refresh_token", reply.optString("refreshToken")).put("expires_at", reply.optLong("expiresAt")),
        )
        // Dropping the cached library keeps the previous account's games from showing.
        AmazonPrefs.get(context).edit().remove(AmazonBackend.KEY).apply()
    }

    /** The access token while it is valid; null when signed out or once it ran out. */
    fun getValidAccessToken(context: Context): String? {
        val o = StoreAccounts.read(context, Store.AMAZON) ?: return null
        // For example, expires_at 1,000,000 ms gives the token until the clock reaches 940,000. A
        // missing expiresAt is stored as 0, so that token is never handed out.
        return o.optString("access_token").ifEmpty { null }
            ?.takeIf { o.optLong("expires_at") - MARGIN_MS > System.currentTimeMillis() }
    }
}
