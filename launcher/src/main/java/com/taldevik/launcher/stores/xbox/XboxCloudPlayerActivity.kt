/*
 * Plays an Xbox cloud title in a WebView with an overlay menu drawn in Compose. Settings are
 * loaded in onCreate and saved on every change. The picture values become a colour filter on the
 * WebView layer at once, while language and stream values take effect only when load runs again on
 * restart. menuOpen and menuPage drive the overlay; back and the Guide button move between closed,
 * main page and sub-page. Focus returns to the main entry last recorded.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import android.content.Intent
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.webkit.WebView
import android.webkit.WebViewClient
import androidx.activity.ComponentActivity
import androidx.activity.addCallback
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.taldevik.launcher.ui.TaldeVikTheme

/**
 * Xbox Cloud Gaming in the web player: xbox.com's own player for the title
 * ([XboxCatalog.cloudUrl]) in a WebView, signed in with the WebView's own xbox.com session. Back or
 * the Guide button opens the menu: resume, the stream settings and the picture
 * ([XboxCloudSettingsPanelContent]; brightness, contrast and saturation are applied to the player at
 * once), a restart with the new settings (in the native player when that is the chosen player),
 * and leave.
 */
class XboxCloudPlayerActivity : ComponentActivity() {
    /**
     * Empty means the main page; "stream" and "picture" open the settings panel. It is readable
     * outside for focusLastMainEntry but set only here.
     */
    var menuPage by mutableStateOf("")
        private set
    /**
     * Index of the main entry last recorded, used to refocus it when the main page returns.
     */
    var lastMainEntry by mutableIntStateOf(0)
    private var menuOpen by mutableStateOf(false)
    private var settings by mutableStateOf(XboxCloudSettings())
    /**
     * The settings the running stream was loaded with. They change only on restart and are passed
     * to the panel beside the current ones.
     */
    private var startedWith = XboxCloudSettings()
    private lateinit var web: WebView

    /**
     * Read from the intent on each use; a missing extra gives an empty string.
     */
    private val id get() = intent.getStringExtra(EXTRA_ID).orEmpty()
    private val title get() = intent.getStringExtra(EXTRA_TITLE).orEmpty()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        settings = XboxCloudSettings.load(this)
        startedWith = settings
        web = WebView(this).apply {
            this.settings.javaScriptEnabled = true
            this.settings.domStorageEnabled = true
            // Lets the page start media without a tap.
            this.settings.mediaPlaybackRequiresUserGesture = false
            // A plain WebViewClient keeps links and redirects inside this WebView rather than
            // opening a browser.
            webViewClient = WebViewClient()
        }
        // The filter is set before the first load, so the page is filtered from the start.
        picture()
        load()
        // Back alone never leaves the activity. When the menu is closed, back opens it; on a
        // sub-page, back returns to the main page; on the main page, back closes the menu.
        onBackPressedDispatcher.addCallback(this) {
            when {
                !menuOpen -> menuOpen = true
                menuPage != "" -> menuPage = ""
                else -> menuOpen = false
            }
        }
        setContent {
            TaldeVikTheme {
                Box(Modifier.fillMaxSize()) {
                    AndroidView({ web }, Modifier.fillMaxSize())
                    if (menuOpen) Menu()
                }
            }
        }
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Every key but the Guide button keeps its usual handling.
        if (keyCode != KeyEvent.KEYCODE_BUTTON_MODE) return super.onKeyDown(keyCode, event)
        menuOpen = !menuOpen
        // Opening or closing with Guide always lands on the main page.
        menuPage = ""
        return true
    }

    override fun onDestroy() {
        // Guarded because web is lateinit and set only in onCreate.
        if (::web.isInitialized) web.destroy()
        super.onDestroy()
    }

    /** The title's page in the chosen game language. */
    private fun load() {
        val language = settings.language
        // The Accept-Language header goes with this request only when a language is chosen.
        web.loadUrl(XboxCatalog.cloudUrl(id, title), if (language.isEmpty()) emptyMap() else mapOf("Accept-Language" to language))
    }

    /** Brightness, contrast and saturation as a colour filter on the player's layer; none when all are neutral. */
    private fun picture() {
        val s = settings
        // With all values neutral, the hardware layer is dropped and no filter is applied.
        if (s.brightness == 0 && s.contrast == 0 && s.saturation == 100) {
            web.setLayerType(View.LAYER_TYPE_NONE, null)
            return
        }
        val scale = 1f + s.contrast / 100f
        // Contrast scales around mid-grey, and the offset puts back 128 × (1 − scale). With
        // contrast 20 and brightness 0, scale is 1.2 and offset is −25.6, so 128 stays 128 while
        // 200 becomes 214.4. Brightness 10 adds 25.5 to every channel.
        val offset = s.brightness * 255f / 100f + 128f * (1f - scale)
        val matrix = ColorMatrix().apply { setSaturation(s.saturation / 100f) }
        // postConcat applies the saturation matrix first, then contrast and brightness on its
        // result.
        matrix.postConcat(
            ColorMatrix(floatArrayOf(scale, 0f, 0f, 0f, offset, 0f, scale, 0f, 0f, offset, 0f, 0f, scale, 0f, offset, 0f, 0f, 0f, 1f, 0f)),
        )
        // A hardware layer with this paint filters everything the WebView draws, the video
        // included.
        web.setLayerType(View.LAYER_TYPE_HARDWARE, Paint().apply { colorFilter = ColorMatrixColorFilter(matrix) })
    }

    private fun change(next: XboxCloudSettings) {
        settings = next
        // Saved at once so playerIntent, which reads the saved settings, sees a new player engine
        // on restart.
        XboxCloudSettings.save(this, next)
        picture()
    }

    /** Starts the stream again with the settings now chosen: here, or in the native player when that is chosen. */
    private fun restart() {
        menuOpen = false
        menuPage = ""
        // The native player is started from the saved settings, and this activity finishes so only
        // one player runs.
        if (settings.playerEngine == "native") {
            startActivity(playerIntent(this, id, title))
            finish()
            return
        }
        startedWith = settings
        load()
    }

    @Composable
    private fun Menu() {
        val c = MaterialTheme.colorScheme
        // One requester per main entry, in the order the entries are listed below.
        val entries = remember { List(5) { FocusRequester() } }
        // Runs again whenever the page changes, so returning from a sub-page refocuses the entry
        // last recorded.
        LaunchedEffect(menuPage) { focusLastMainEntry(entries) }
        Column(
            Modifier
                .fillMaxHeight()
                .width(400.dp)
                .background(c.surface.copy(alpha = 0.95f))
                .verticalScroll(rememberScrollState())
                .padding(vertical = 12.dp),
        ) {
            Text(
                "$title · web",
                color = c.onSurface,
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.padding(horizontal = 16.dp, vertical = 4.dp),
            )
            if (menuPage == "") {
                // The fourth argument stores the entry's index in lastMainEntry.
                XboxMenuEntry("Resume", "Back to the game", entries[0], { lastMainEntry = 0 }) { menuOpen = false }
                XboxMenuEntry("Stream quality", "Player, resolution, region, codec, bitrate (next stream)", entries[1],
                    { lastMainEntry = 1 }) { menuPage = "stream" }
                XboxMenuEntry("Picture", "Brightness, contrast and saturation", entries[2], { lastMainEntry = 2 }) { menuPage = "picture" }
                XboxMenuEntry("Restart the stream with these settings", "Reloads the game; unsaved progress is lost.", entries[3],
                    { lastMainEntry = 3 }) { restart() }
                XboxMenuEntry("Leave", "End the stream", entries[4], { lastMainEntry = 4 }) { finish() }
            } else {
                XboxMenuEntry("‹  Back", null) { menuPage = "" }
                // The panel call returns a composable that is invoked here. Each change goes
                // through change, which saves it and updates the picture.
                XboxCloudSettingsPanelContent(settings, emptyList(), true, menuPage, startedWith, ::change)()
            }
        }
    }

    companion object {
        const val EXTRA_ID = "id"
        const val EXTRA_TITLE = "title"

        /** Plays the Microsoft title [id] in the player the settings choose: this one or the native player. */
        fun playerIntent(context: Context, id: String, title: String): Intent {
            // Decided from the saved settings, so a choice made in either player applies the next
            // time one opens.
            val native = XboxCloudSettings.load(context).playerEngine == "native"
            return Intent(context, if (native) XboxNativePlayerActivity::class.java else XboxCloudPlayerActivity::class.java)
                .putExtra(EXTRA_ID, id)
                .putExtra(EXTRA_TITLE, title)
        }
    }
}

/** Request focus on the last main menu entry while the menu shows its main page. */
private suspend fun XboxCloudPlayerActivity.focusLastMainEntry(
    entries: List<FocusRequester>,
) {
    // On a sub-page the main entries are not composed, so nothing is focused.
    if (menuPage == "") {
        // Index is clamped to 0..5; runCatching swallows failures, such as shorter lists or
        // requesters not yet attached.
        runCatching { entries[lastMainEntry.coerceIn(0, 5)].requestFocus() }
    }
}
