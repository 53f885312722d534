/*
 * Starts the Xbox sign-in in two activities. This one asks Xodus, on a worker thread, for the
 * sign-in page as JSON, passes the text to StoreLoginActivity and closes itself.
 * StoreLoginActivity calls flow to rebuild a Flow from that extra. When the web page reaches the
 * end address, Flow.finish hands the address to Xodus under a fresh credential generation and
 * checks the gamertag. failure turns any exception into the short reason used in toasts and
 * messages.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.webkit.WebView
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoreLoginActivity
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.TaldeVikTheme
import java.io.IOException
import org.json.JSONObject

/**
 * The Xbox sign-in. The Xodus backend holds the Microsoft account's tokens, so it names the
 * sign-in page (`login --url --json`: the page and the address it ends on); the page opens in
 * [StoreLoginActivity], whose Xbox flow ([flow]) hands the end page back to Xodus under a new
 * credential generation and then reads the gamertag ([XboxGamertag]).
 */
class XboxLoginActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            TaldeVikTheme {
                Box(Modifier.fillMaxSize().background(LocalPalette.current.background), contentAlignment = Alignment.Center) {
                    Text("Opening the Microsoft sign-in…", color = LocalPalette.current.onBackground)
                }
            }
        }
        // The worker holds only the application context and goes back to the activity through
        // runOnUiThread.
        val app = applicationContext
        Thread({
            val page = runCatching { Xodus.run(app, listOf("login", "--url", "--json"), 60L) }
            // On the UI thread the result either opens the sign-in page or shows the reason;
            // either way this activity finishes, so it never stays on screen.
            runOnUiThread {
                page.onSuccess {
                    startActivity(
                        Intent(this, StoreLoginActivity::class.java)
                            .putExtra(StoreLoginActivity.EXTRA_STORE, com.taldevik.launcher.stores.Store.XBOX.id)
                            .putExtra(EXTRA_PAGE, it.toString()),
                    )
                }.onFailure {
                    Toast.makeText(this, "Xbox sign-in is unavailable (${failure(it)}).", Toast.LENGTH_LONG).show()
                }
                finish()
            }
        }, "xbox-login").start()
    }

    /** The sign-in page [startUrl]; the page starting with [endUrl] ends it. */
    private class Flow(override val startUrl: String, private val endUrl: String, private val app: Context) : StoreLoginActivity.Flow {
        override val userAgent = ""

        override fun isRedirect(url: String): Boolean = url.startsWith(endUrl)

        override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? = try {
            // A new generation: requests of the account signed in before are refused from here on.
            XboxCredentials.invalidate(app)
            // Read right after invalidate, so both the redirect hand-off and the gamertag read
            // carry the new generation.
            val generation = XboxCredentials.lifecycle(app) { it }
            Xodus.run(app, listOf("login", "--redirect", url), 90L, generation)
            // Null means success; a verification failure returns the stored message, and any
            // exception, from Xodus or elsewhere, becomes a short failure text.
            if (!XboxGamertag.refresh(app, generation)) activity.getString(R.string.stores_login_error_verification) else null
        } catch (e: Exception) {
            "Xbox sign-in failed (${failure(e)})."
        }
    }

    companion object {
        private const val EXTRA_PAGE = "xboxSignInPage"

        /** The Xbox flow for [StoreLoginActivity], from the page Xodus named; null when it was not opened from here. */
        fun flow(activity: StoreLoginActivity): StoreLoginActivity.Flow? {
            // A missing extra or JSON that does not parse gives null, so StoreLoginActivity gets
            // no Xbox flow.
            val page = activity.intent.getStringExtra(EXTRA_PAGE)?.let { runCatching { JSONObject(it) }.getOrNull() } ?: return null
            val start = page.optString("url").takeIf { it.startsWith("https://") } ?: return null
            val end = page.optString("redirect").takeIf { it.startsWith("https://") } ?: return null
            return Flow(start, end, activity.applicationContext)
        }

        /**
         * A short reason for [e] that holds no account data, for logs and messages: the texts the
         * Xbox code raises itself, else what kind of failure it was.
         */
        fun failure(e: Throwable): String = when (e) {
            is IllegalStateException, is IllegalArgumentException -> e.message?.takeIf { it.length <= 160 } ?: e.javaClass.simpleName
            is IOException -> "network: ${e.javaClass.simpleName}"
            else -> e.javaClass.simpleName
        }
    }
}
