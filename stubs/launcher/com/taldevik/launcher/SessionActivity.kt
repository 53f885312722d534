package com.taldevik.launcher

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Text
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.ui.LocalPalette
import com.taldevik.launcher.ui.SecondaryButton
import com.taldevik.launcher.ui.TaldeVikTheme
import java.util.UUID

/**
 * Stand-in for the session screen. The real one shows Steam (or a game) running in the Linux runtime through
 * the native Wayland compositor; that host program is not rebuilt here. This one keeps the session state the
 * launcher reads (running, its id and label) while it is open, and a Stop button ends it.
 */
class SessionActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val mode = intent.getStringExtra("mode") ?: "steam"
        SessionState.sessionId = UUID.randomUUID().toString()
        SessionState.mode = mode
        SessionState.stopRequested = false
        SessionState.running = true
        setContent {
            TaldeVikTheme {
                val p = LocalPalette.current
                Column(
                    Modifier.fillMaxSize().background(p.background).testTag("session"),
                    verticalArrangement = Arrangement.Center,
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(mode, color = p.onBackground)
                    SecondaryButton(stringResource(R.string.drawer_stop)) { finish() }
                }
            }
        }
    }

    override fun onDestroy() {
        SessionState.running = false
        SessionState.stopRequested = false
        super.onDestroy()
    }
}
