/*
 * Runs a store's web sign-in. onCreate looks up the store's Flow factory in flows, opens the
 * flow's start page in a WebView, and watches navigation for the end page. When that page appears,
 * complete runs the flow's finish once on a worker thread. Back on the main thread it sets
 * RESULT_OK and reloads every store on success, or shows the error, and it closes the activity
 * either way.
 */
package com.taldevik.launcher.stores

import android.os.Bundle
import android.util.Log
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.Toast
import androidx.activity.ComponentActivity
import com.taldevik.launcher.R
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicBoolean

/**
 * A store's sign-in page in a WebView. The store named by the intent's [EXTRA_STORE] gives the
 * [Flow]: the page to open, and how to tell and use the page the sign-in ends on.
 */
class StoreLoginActivity : ComponentActivity() {

    interface Flow {
        val startUrl: String

        /** The WebView's user agent; empty keeps the WebView's own. */
        val userAgent: String

        /** True when [finish] needs the end page loaded; otherwise that page is not loaded at all. */
        val readsPage: Boolean get() = false

        /** True for the URL the sign-in ends on. */
        fun isRedirect(url: String): Boolean

        /** Completes the sign-in from the end page [url], off the main thread; null when it worked, else the error to show. */
        fun finish(activity: StoreLoginActivity, view: WebView, url: String): String?
    }

    /**
     * Guards complete: both WebView callbacks can see the end page, and only the first call goes
     * on.
     */
    private val done = AtomicBoolean(false)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val store = Store.byId(intent.getStringExtra(EXTRA_STORE))
        val flow = store?.let { flows[it] }?.invoke(this)
        // Reached for an unknown store id, a store with no registered flow, or a factory that
        // returns null.
        if (flow == null) {
            Log.w(TAG, "no sign-in for ${intent.getStringExtra(EXTRA_STORE)}")
            Toast.makeText(this, R.string.stores_login_error_generic, Toast.LENGTH_LONG).show()
            finish()
            return
        }
        val web = WebView(this)
        web.settings.javaScriptEnabled = true
        web.settings.domStorageEnabled = true
        if (flow.userAgent.isNotEmpty()) web.settings.userAgentString = flow.userAgent
        web.webViewClient = object : WebViewClient() {
            override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean {
                val url = request.url.toString()
                // When the flow reads the page, the load goes on and onPageFinished completes the
                // sign-in. Otherwise the load is cancelled by returning true, and the sign-in
                // completes from the URL alone.
                if (!flow.isRedirect(url) || flow.readsPage) return false
                complete(flow, view, url)
                return true
            }

            override fun onPageFinished(view: WebView, url: String) {
                if (flow.isRedirect(url)) complete(flow, view, url)
            }
        }
        setContentView(web)
        web.loadUrl(flow.startUrl)
    }

    private fun complete(flow: Flow, view: WebView, url: String) {
        if (!done.compareAndSet(false, true)) return
        Thread({
            // An exception in finish becomes the generic error, so the activity still closes.
            val error = runCatching { flow.finish(this, view, url) }
                .getOrElse { getString(R.string.stores_login_error_generic) }
            runOnUiThread {
                if (error == null) {
                    setResult(RESULT_OK)
                    StoresState.refresh(applicationContext)
                } else {
                    Toast.makeText(this, error, Toast.LENGTH_LONG).show()
                }
                // done is never reset, so a failed sign-in is not retried here; the activity
                // closes and has to be opened again.
                finish()
            }
        }, "store-login").start()
    }

    companion object {
        private const val TAG = "StoreLogin"
        const val EXTRA_STORE = "store"

        /** Sign-in flows by store; each store puts its own in where the stores are registered ([StoresState.init]). */
        val flows: MutableMap<Store, (StoreLoginActivity) -> Flow?> = ConcurrentHashMap()
    }
}
