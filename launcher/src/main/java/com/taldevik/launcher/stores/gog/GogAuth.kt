/*
 * Runs GOG's OAuth code flow and keeps the account's tokens. Login sends the web view to the auth
 * page. On the redirect it trades the code for tokens, adds the username from the user data
 * endpoint and saves the result. validToken returns the stored token, or renews it with the
 * refresh token and saves the renewal. gameToken and cometCredentials both call validToken first,
 * so a stale account is renewed before they read the record. Every token request is a GET with the
 * client id, secret and grant in the query.
 */
package com.taldevik.launcher.stores.gog

import android.content.Context
import android.net.Uri
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.stores.StoreNet
import org.json.JSONObject

/**
 * The GOG account: sign-in through GOG's page as the Galaxy client does, its tokens in the
 * store's account record ([StoreAccounts]), renewed with the refresh token when they run out,
 * and the per-game tokens the gameplay services take. The Galaxy client's id and secret are not
 * part of this source (placeholders, as the Amazon client id is).
 */
object GogAuth {
    private const val AUTH = "https://auth.gog.com"
    private const val CLIENT_ID = "YOUR_CLIENT_ID"
    private const val CLIENT_SECRET = "YOUR_CLIENT_SECRET"
    private const val REDIRECT = "https://embed.gog.com/on_login_success?origin=client"
    /**
     * A token this close to its end is renewed rather than handed out.
     */
    private const val MARGIN_MS = 60_000L

    /** A token of a game's own client: its [accessToken] and the account's [userId]. */
    class GameToken(val userId: String, val accessToken: String)

    /** The sign-in the login screen runs: GOG's page, ending on the redirect that carries the code. */
    fun flow(): StoreLoginActivity.Flow = Login

    private object Login : StoreLoginActivity.Flow {
        /**
         * The redirect URI is encoded because it carries its own query string.
         */
        override val startUrl = "$AUTH/auth?client_id=$CLIENT_ID&redirect_uri=${Uri.encode(REDIRECT)}&response_type=code&layout=client2"
        override val userAgent = ""

        /**
         * Any URL on the redirect's path matches, whatever its query, because everything from ? on
         * is cut off before comparing.
         */
        override fun isRedirect(url: String) = url.startsWith(REDIRECT.substringBefore('?'))

        override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
            // A returned string is the error, and the null at the end marks success. A redirect
            // without a code parameter is an error.
            val code = Uri.parse(url).getQueryParameter("code")
                ?: return activity.getString(R.string.stores_login_error_verification)
            val tokens = token(CLIENT_ID, CLIENT_SECRET, "grant_type=authorization_code&code=${Uri.encode(code)}&redirect_uri=${Uri.encode(REDIRECT)}")
                ?: return activity.getString(R.string.stores_login_error_generic)
            // A failed user-data request does not stop the sign-in; the username is then saved
            // empty.
            val user = StoreNet.get("https://embed.gog.com/userData.json", tokens.optString("access_token"))
                ?.let { runCatching { JSONObject(it) }.getOrNull() }
            save(activity, tokens.put("username", user?.optString("username").orEmpty()))
            return null
        }
    }

    /** The account's access token, renewed when it ran out; null when signed out or it cannot be renewed. */
    fun validToken(context: Context): String? {
        val account = StoreAccounts.read(context, Store.GOG) ?: return null
        // expires_at is absolute. For example, a token saved at t with expires_in 3600 ends at t +
        // 3,600,000, and the stored token is returned until t + 3,540,000.
        if (account.optLong("expires_at") - MARGIN_MS > System.currentTimeMillis()) return account.optString("access_token")
        // No refresh token, or a failed renewal, gives null and leaves the old record as it was.
        val renewed = token(CLIENT_ID, CLIENT_SECRET, refresh(account) ?: return null) ?: return null
        // save takes the username from the object it is given, so the old record's username is put
        // in first.
        save(context, renewed.put("username", account.optString("username")))
        return renewed.optString("access_token")
    }

    /** A token of the game whose client is [clientId], for the signed-in account; null when it cannot be had. */
    fun gameToken(context: Context, clientId: String, clientSecret: String): GameToken? {
        // validToken runs first, so the refresh token read next is the current one even if a
        // renewal just replaced it.
        validToken(context) ?: return null
        val account = StoreAccounts.read(context, Store.GOG) ?: return null
        // The account's refresh token is traded under the game's own client id and secret, with
        // without_new_session=1 added to the grant.
        val answer = token(clientId, clientSecret, (refresh(account) ?: return null) + "&without_new_session=1") ?: return null
        return GameToken(answer.optString("user_id"), answer.optString("access_token"))
    }

    /** What the Comet helper signs in with: the account's user id and tokens; null when signed out. */
    fun cometCredentials(context: Context): JSONObject? {
        val access = validToken(context) ?: return null
        val account = StoreAccounts.read(context, Store.GOG) ?: return null
        // The access token is the one validToken returned. user_id and refresh_token are read from
        // the record after any renewal.
        return JSONObject().put("user_id", account.optString("user_id")).put("access_token", access)
            .put("refresh_token", account.optString("refresh_token"))
    }

    /**
     * An empty refresh token gives null, which every caller treats as unable to renew.
     */
    private fun refresh(account: JSONObject): String? =
        account.optString("refresh_token").ifEmpty { null }?.let { "grant_type=refresh_token&refresh_token=${Uri.encode(it)}" }

    /** The token service's answer for [grant] with the client [id]; null unless it holds an access token. */
    private fun token(id: String, secret: String, grant: String): JSONObject? =
        StoreNet.get("$AUTH/token?client_id=${Uri.encode(id)}&client_secret=${Uri.encode(secret)}&$grant")
            ?.let { runCatching { JSONObject(it) }.getOrNull() }
            ?.takeIf { it.optString("access_token").isNotEmpty() }

    private fun save(context: Context, tokens: JSONObject) {
        // The record is rebuilt from the answer alone, so any field the answer lacks is saved
        // empty, except the username the callers put in.
        StoreAccounts.write(
            context, Store.GOG,
            JSONObject().put("access_token", tokens.optString("access_token"))
                .put("refresh_token", tokens.optString("refresh_token")).put("user_id", tokens.optString("user_id"))
                .put("expires_at", System.currentTimeMillis() + tokens.optLong("expires_in") * 1000)
                .put("username", tokens.optString("username")),
        )
    }
}
