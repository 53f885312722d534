package com.taldevik.launcher.stores.epic

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity

/**
 * Epic sign-in through the store login page.
 *
 * The authorization code is read from the redirect page by native code and
 * exchanged there for the account's tokens, which are then saved.
 */
class EpicLogin private constructor(
    override val startUrl: String,
    override val userAgent: String,
    private val redirectPrefix: String,
) : StoreLoginActivity.Flow {

    // The result is read from the redirect page.
    override val readsPage: Boolean get() = true

    /**
     * Plain prefix match; any URL starting with the configured prefix ends the login flow.
     */
    override fun isRedirect(url: String): Boolean = url.startsWith(redirectPrefix)

    override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? {
        // The text passed is the redirect URL; a null answer or missing code both become "".
        val code = EpicNative.call(
            "auth.codeFromPage",
            org.json.JSONObject().put("text", url),
        )?.optString("code", "").orEmpty()
        if (code.isEmpty()) {
            Log.w(TAG, "the redirect page carried no authorization code")
            return activity.getString(R.string.stores_login_error_verification)
        }
        val response = EpicNative.call("auth.signIn", org.json.JSONObject().put("code", code))
        // A null native answer and an answer that does not parse as tokens both count as failure.
        val result = response?.let { EpicCredentialStore.TokenResult.from(it) }
        if (result == null) {
            Log.w(TAG, "code exchange failed: ${response.IfBlankError()}")
            return activity.getString(R.string.stores_login_error_generic)
        }
        try {
            // Save failures are logged by exception type only, so no token text reaches the log.
            EpicCredentialStore.save(activity, result, false)
        } catch (e: Exception) {
            Log.w(TAG, "saving the sign-in failed: ${e.javaClass.simpleName}")
            return activity.getString(R.string.stores_login_error_generic)
        }
        return null
    }

    // The error the native answer carried, or a placeholder when there is none.
    private fun org.json.JSONObject?.IfBlankError(): String =
        this?.optString("error").orEmpty().ifEmpty { "no answer" }

    companion object {
        private const val TAG = "EpicLogin"

        /**
         * Returns null when native config is unavailable or lacks the start URL or redirect
         * prefix; an empty user agent is allowed.
         */
        fun create(): StoreLoginActivity.Flow? {
            val cfg = EpicNative.call("auth.config") ?: return null
            val start = cfg.optString("startUrl").ifEmpty { return null }
            val prefix = cfg.optString("redirectPrefix").ifEmpty { return null }
            val ua = cfg.optString("webViewUserAgent")
            return EpicLogin(start, ua, prefix)
        }
    }
}
