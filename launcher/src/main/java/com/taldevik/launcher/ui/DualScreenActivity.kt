/*
 * Hosts the dual-screen panel on the second display and shows either the section tiles or the
 * typing panel. onCreate must first be accepted by DualScreenPanel.attach; if it is refused, the
 * activity ends before any content is set. The composition reads DualScreenPanel.model, typing and
 * typingShown on each pass. onDestroy detaches the activity before the framework tears it down.
 */
package com.taldevik.launcher.ui

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.ui.Modifier

/**
 * Hosts the [DualScreenPanel] on the second display: the front end's sections as tiles ([DualPanelContent]), or,
 * while a field of the front end takes text there, the [TypingPanel]. Started only through [DualScreenPanel.show].
 */
class DualScreenActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // A panel nobody asked for closes again.
        if (!DualScreenPanel.attach(this)) {
            // This ends the activity and also removes its task, so the unrequested panel does not
            // stay in the recents list.
            finishAndRemoveTask()
            return
        }
        setContent {
            val model = DualScreenPanel.model
            // Without a model the theme comes from Themes.current and the scale is 1. The percent
            // becomes a factor: appScale 125 gives 1.25f.
            TaldeVikTheme(model?.theme ?: Themes.current(this).id, (model?.appScale ?: 100) / 100f) {
                Box(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background)) {
                    val typing = DualScreenPanel.typing
                    // Typing wins only when a session exists and typingShown is set. Otherwise the
                    // model's tiles are shown, and with neither the box stays empty.
                    if (typing != null && DualScreenPanel.typingShown) {
                        TypingPanel(typing) {
                            // The typing session is finished first, and only then is focus handed
                            // back through returnFocus.
                            DualScreenPanel.finishTyping()
                            DualScreenPanel.returnFocus(this@DualScreenActivity)
                        }
                    } else if (model != null) DualPanelContent(model)
                }
            }
        }
    }

    override fun onDestroy() {
        // Detaching before super.onDestroy lets the panel let go of this activity while it is
        // still intact.
        DualScreenPanel.detach(this)
        super.onDestroy()
    }
}
