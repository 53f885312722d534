package com.taldevik.launcher.ui

import androidx.compose.animation.AnimatedContent
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.fadeOut
import androidx.compose.animation.scaleOut
import androidx.compose.animation.togetherWith
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.taldevik.launcher.store.StoreState

private const val MODE_DISCOVER = "discover"

private const val MODE_INSTALLED = "installed"

private const val MODE_UPDATES = "updates"

// Store screen: refreshes the store when the front end's readiness changes, loads the
// sections once, and fades/scales out the loading view when both sides are ready.
@Composable
fun StorePage(
    s: FrontEndState,
    a: FrontEndActions,
    modifier: Modifier,
) {
    val context = LocalContext.current
    // Runs on first composition and again each time the front end's readiness flips.
    LaunchedEffect(s.ready) { StoreState.refresh(context) }
    LaunchedEffect(Unit) { StoreState.loadSections() }

    FlathubTheme {
        // Computed only on first composition; later readiness changes reach this state through the
        // keyed effect below.
        val showContent = remember { mutableStateOf(StoreState.ready && s.ready) }
        val tab = remember { mutableIntStateOf(0) }
        // Restarts whenever either readiness flag changes, so the sync sees the latest pair.
        LaunchedEffect(StoreState.ready, s.ready) {
            storePageSync(s, showContent, tab)
        }
        AnimatedContent(
            targetState = showContent.value,
            modifier = modifier,
            transitionSpec = {
                (EnterTransition.None togetherWith fadeOut(Motion.tw(320))
                    + scaleOut(Motion.tw(320), 0.95f))
            },
            label = "flathub",
        ) { _ -> StorePageContent(s, a, tab) }
    }
}
