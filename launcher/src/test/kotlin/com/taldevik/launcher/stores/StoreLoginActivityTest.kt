/*
 * Exercises StoreLoginActivity's WebView sign-in with a fake Flow registered per store. The
 * activity loads the flow's start URL with its user agent. Only URLs the flow calls redirects are
 * intercepted and passed to finish. A null answer from finish ends with RESULT_OK, and a message
 * ends with RESULT_CANCELED shown as a toast.
 */
package com.taldevik.launcher.stores

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebResourceRequest
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import java.util.concurrent.CopyOnWriteArrayList
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class StoreLoginActivityTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    /**
     * answer is what finish returns: null for success, or the message of a failure. finished
     * records every URL finish saw and can be written from any thread.
     */
    private class Flow(private val answer: String?) : StoreLoginActivity.Flow {
        override val startUrl = "https://login.example/start"
        override val userAgent = "Agent/1"
        val finished = CopyOnWriteArrayList<String>()
        override fun isRedirect(url: String) = url.startsWith("https://login.example/done")
        override fun finish(activity: StoreLoginActivity, view: WebView, url: String): String? = answer.also { finished += url }
    }

    /**
     * A main-frame GET redirect, just enough for shouldOverrideUrlLoading.
     */
    private fun request(url: String) = object : WebResourceRequest {
        override fun getUrl(): Uri = Uri.parse(url)
        override fun isForMainFrame() = true
        override fun isRedirect() = true
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    /** Opens the sign-in for [store] and answers the page it lands on with [url]. */
    private fun signIn(store: Store, flow: Flow, url: String): StoreLoginActivity {
        // Registered as a factory under the store, so the activity builds its flow from the store
        // id in the intent.
        StoreLoginActivity.flows[store] = { flow }
        val intent = Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, store.id)
        val activity = Robolectric.buildActivity(StoreLoginActivity::class.java, intent).setup().get()
        // The activity's only content view is the WebView.
        val web = activity.findViewById<ViewGroup>(android.R.id.content).getChildAt(0) as WebView
        assertEquals(flow.startUrl, shadowOf(web).lastLoadedUrl)
        assertEquals("Agent/1", web.settings.userAgentString)
        val client = shadowOf(web).webViewClient
        // A page outside the redirect prefix loads normally. The redirect is intercepted.
        assertFalse(client.shouldOverrideUrlLoading(web, request("https://login.example/password")))
        assertTrue(client.shouldOverrideUrlLoading(web, request(url)))
        // The activity may finish only after posted work runs, so the test idles the main looper
        // for up to 10 seconds.
        val deadline = System.nanoTime() + 10_000_000_000
        while (!activity.isFinishing && System.nanoTime() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        // finish ran exactly once, with the redirect URL.
        assertEquals(listOf(url), flow.finished)
        assertTrue(activity.isFinishing)
        return activity
    }

    @Test
    fun theEndPageFinishesTheSignInOrShowsWhyItFailed() {
        val done = signIn(Store.AMAZON, Flow(null), "https://login.example/done?code=1")
        assertEquals(Activity.RESULT_OK, shadowOf(done).resultCode)

        val refused = signIn(Store.EPIC, Flow("Wrong code"), "https://login.example/done?code=2")
        assertEquals(Activity.RESULT_CANCELED, shadowOf(refused).resultCode)
        assertEquals("Wrong code", ShadowToast.getTextOfLatestToast())

        // A store without a sign-in closes at once.
        val intent = Intent(context, StoreLoginActivity::class.java).putExtra(StoreLoginActivity.EXTRA_STORE, Store.BATTLENET.id)
        assertTrue(Robolectric.buildActivity(StoreLoginActivity::class.java, intent).setup().get().isFinishing)
    }
}
