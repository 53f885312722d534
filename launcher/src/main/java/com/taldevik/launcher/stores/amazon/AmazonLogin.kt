package com.taldevik.launcher.stores.amazon

import android.util.Log
import android.webkit.WebView
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import org.json.JSONObject

/**
 * Amazon's sign-in flow: the helper builds the start page and the capture
 * tokens, and the URL the page lands on is handed back to it for registration.
 */
internal class AmazonLogin private constructor(
    override val startUrl: String,
    override val userAgent: String,
    private val marker: String,
    private val serial: String,
    private val clientId: String,
    private val verifier: String,
) : StoreLoginActivity.Flow {

    /** The flow is done once the URL carries the helper's redirect marker. */
    override fun isRedirect(url: String): Boolean = url.contains(marker)

    /**
     * Registers the landing URL via the helper, persists the sign-in, and
     * returns null on success or the user-facing error.
     */
    override fun finish(
        activity: StoreLoginActivity,
        view: WebView,
        url: String,
    ): String? {
        val reply = AmazonNative.call(
            "auth.register",
            JSONObject()
                .put("url", url)
                .put("serial", serial)
                .put("clientId", clientId)
                .put("verifier", verifier),
        )
        // A reply without an authorization code gets the verification message rather than the
        // generic one.
        if (reply?.optBoolean("noCode", false) == true) {
            Log.w(TAG, "the return URL carried no authorization code")
            return activity.getString(R.string.stores_login_error_verification)
        }
        // A null reply means the helper did not answer; both cases log the detail and show the
        // generic error.
        if (reply == null || reply.has("error")) {
            val detail = reply?.optString("error").orEmpty()
            Log.w(TAG, "registration failed: ${detail.ifEmpty { "no answer" }}")
            return activity.getString(R.string.stores_login_error_generic)
        }
        // A failure while saving is reported as a generic error instead of escaping the login
        // screen.
        return try {
            AmazonCredentialStore.saveSignIn(activity, reply)
            null
        } catch (e: Exception) {
            Log.w(TAG, "saving the sign-in failed: ${e.javaClass.simpleName}")
            activity.getString(R.string.stores_login_error_generic)
        }
    }

    companion object {
        private const val TAG = "AmazonLogin"

        /** The start page plus capture tokens, or null if the helper engine is unavailable. */
        fun create(): StoreLoginActivity.Flow? {
            // Any helper error makes the whole flow unavailable rather than partly built.
            val reply = AmazonNative.call("auth.start") ?: return null
            if (reply.has("error")) return null
            // Without a start page or redirect marker the flow could neither begin nor detect its
            // end, so null is returned.
            val page = reply.optString("startUrl").ifEmpty { return null }
            // The user agent may be empty; only the page and marker are required.
            val agent = reply.optString("userAgent")
            val marker = reply.optString("redirectMarker").ifEmpty { return null }
            return AmazonLogin(
                page, agent, marker,
                serial = reply.optString("serial"),
                clientId = reply.optString("clientId"),
                verifier = reply.optString("verifier"),
            )
        }
    }

}
