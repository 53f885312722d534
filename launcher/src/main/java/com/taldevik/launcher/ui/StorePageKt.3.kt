package com.taldevik.launcher.ui

import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.focusGroup
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.InputMode
import androidx.compose.ui.input.pointer.PointerEventPass
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInRoot
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.LocalInputModeManager
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import coil.compose.rememberAsyncImagePainter
import coil.request.ImageRequest
import com.taldevik.launcher.R
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState
import kotlinx.coroutines.delay

private fun setupButtonValue(state: MutableState<Dp>): Dp = state.value
private fun setSetupButtonValue(state: MutableState<Dp>, f: Dp) {
    state.value = f
}

@Composable
internal fun Storefront(state: FrontEndState, actions: FrontEndActions) {
    val context = LocalContext.current
    val narrow = LocalNarrowPane.current
    val pad = if (narrow) 14.dp else 22.dp

    val mode = rememberSaveable { mutableStateOf("discover") }
    val query = rememberSaveable { mutableStateOf("") }
    val category = rememberSaveable { mutableStateOf<String?>(null) }
    val openApp = rememberSaveable { mutableStateOf<String?>(null) }
    val storeState = StoreState

    val updates = storeState.updates
    // A mode of "updates" is only offered while updates exist, so it falls back to "installed"
    // once the list empties. This keeps mode inside modes, so the bumper index math never starts
    // from -1.
    if (mode.value == "updates" && updates.isEmpty()) {
        mode.value = "installed"
    }

    val ready = storeState.ready
    LaunchedEffect(ready) {
        // The state is re-read here, and the guards ensure that a check already running or already
        // done is not started again.
        if (storeState.ready && !storeState.updatesChecked && !storeState.checkingUpdates) {
            storeState.checkUpdates(context)
        }
    }

    // Each change to query or category restarts this effect and cancels the pending delay, so a
    // search runs only 350 ms after the last edit. A blank query with no category clears the
    // results at once, without waiting.
    LaunchedEffect(query.value, category.value) {
        if (query.value.isBlank() && category.value == null) {
            storeState.clearSearch()
            return@LaunchedEffect
        }
        delay(350)
        storeState.search(query.value.trim(), category.value)
    }

    val focus = LocalFrontFocus.current
    val inputMode = LocalInputModeManager.current
    // This is a plain map, not Compose state, so recording card bounds into it never causes a
    // recomposition.
    val cards = remember { HashMap<String, Rect>() }
    val density = LocalDensity.current

    val viewportAt = remember { mutableStateOf(Offset.Zero) }
    val detail = remember { mutableStateOf<String?>(null) }
    val leaving = remember { mutableStateOf(false) }
    val detailFrom = remember { mutableStateOf<Origin?>(null) }
    val lastApp = remember { mutableStateOf<String?>(null) }

    // Mirrors openApp into the detail page, growing it from the tapped card when its bounds are known.
    LaunchedEffect(openApp.value) {
        val id = openApp.value
        // On close, the id is kept in lastApp so focus can return to its tile. A page that grew
        // from a card first plays its exit for 900 ms (scaled by Motion.ms) before it is removed.
        if (id == null) {
            if (detail.value != null) {
                lastApp.value = detail.value
                if (detailFrom.value != null) {
                    leaving.value = true
                    delay(Motion.ms(900))
                }
                detail.value = null
                leaving.value = false
                detailFrom.value = null
            }
            return@LaunchedEffect
        }

        val rect = cards[id]
        var fromOrigin: Origin? = null
        if (rect != null) {
            // The card rect is shifted by the viewport's root position so it is relative to the
            // Box the page is drawn in. The second value is 16 dp in pixels, for example 44 px at
            // density 2.75.
            fromOrigin = Origin(rect.translate(-viewportAt.value), density.density * 16f)
        }
        detailFrom.value = fromOrigin
        leaving.value = false
        detail.value = id
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }

        // The primary target is requested only after the page has had 300 ms (scaled) to appear,
        // and only when keyboard input is in use.
        delay(Motion.ms(300))
        focusSoon { focus.primary }
    }

    // Returns keyboard focus to the tile of the app whose detail page was just closed.
    LaunchedEffect(detail.value) {
        if (detail.value != null) {
            return@LaunchedEffect
        }
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }
        val last = lastApp.value ?: return@LaunchedEffect
        // Tiles register their focus requesters under "tile:store:<id>". If no such key exists,
        // focus is left where it is.
        val requester = focus.items["tile:store:$last"] ?: return@LaunchedEffect
        focusSoon { requester }
    }

    BackHandler(enabled = openApp.value != null) {
        openApp.value = null
    }

    val openRequest = storeState.openRequest
    // The request is copied into openApp and then cleared, so each open request is acted on once.
    LaunchedEffect(openRequest) {
        val request = storeState.openRequest
        if (request != null) {
            openApp.value = request
            storeState.openRequest = null
        }
    }

    // Showing turns false while leaving, so the list scales and fades back in during the detail
    // page's exit.
    val showing = detail.value != null && !leaving.value
    val sinkScale = animateFloatAsState(
        targetValue = if (showing) 0.95f else 1f,
        animationSpec = if (showing) Motion.tw(480) else Motion.tw(460, 40),
        label = "flathubSink",
    )
    val fade = animateFloatAsState(
        targetValue = if (showing) 0f else 1f,
        animationSpec = if (showing) Motion.tw(320, 80) else Motion.tw(300, 100),
        label = "flathubFade",
    )

    val modes = buildList {
        add("discover")
        add("installed")
        if (updates.isNotEmpty()) {
            add("updates")
        }
    }

    // Moves keyboard focus to the chip of a newly selected mode.
    val last = remember { arrayOf(mode.value) }
    // The first run finds last equal to the current mode and returns, so focus only moves when the
    // mode actually changes.
    LaunchedEffect(mode.value) {
        if (last[0] == mode.value) {
            return@LaunchedEffect
        }
        last[0] = mode.value
        if (inputMode.inputMode != InputMode.Keyboard) {
            return@LaunchedEffect
        }
        if (focus == null) {
            return@LaunchedEffect
        }
        val requester = focus.items["flathub:${mode.value}"] ?: return@LaunchedEffect
        focusSoon { requester }
    }

    val pick: (String) -> Unit = { openApp.value = it }

    // The bumpers step through modes cyclically and do nothing while a detail page is open. Adding
    // modes.size - 1 before the modulo keeps the index non-negative: with 3 modes, index 0 moves
    // back to (0 + 2) % 3 = 2.
    Column(
        modifier = bumpers(
            Modifier.fillMaxSize().padding(horizontal = pad, vertical = if (narrow) 10.dp else 14.dp),
            { if (openApp.value == null) mode.value = modes[(modes.indexOf(mode.value) + modes.size - 1) % modes.size] },
            { if (openApp.value == null) mode.value = modes[(modes.indexOf(mode.value) + 1) % modes.size] },
        ),
    ) {
        Rise(0) {
            Row(
                horizontalArrangement = Arrangement.spacedBy(10.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                val showSection = LocalShowSection.current
                BackLink(stringResource(R.string.rail_desktop), true) {
                    showSection("desktop")
                }
                Box(
                    modifier = Modifier.weight(1f),
                    contentAlignment = Alignment.TopStart,
                ) {
                    FlathubChips(
                        mode.value,
                        modes,
                        storeState.installed.size,
                        updates.size,
                        { mode.value = it },
                    )
                }
            }
        }

        Spacer(Modifier.height(8.dp))

        Box(
            modifier = Modifier
                .weight(1f)
                .fillMaxWidth()
                .clipToBounds()
                .onGloballyPositioned { viewportAt.value = it.positionInRoot() },
            contentAlignment = Alignment.TopStart,
        ) {
            Column(
                modifier = Modifier
                    .fillMaxSize()
                    .graphicsLayer {
                        scaleX = sinkScale.value
                        scaleY = sinkScale.value
                        alpha = fade.value
                    }
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 16.dp),
            ) {
                // Choosing the current category again clears it. Any mode other than discover or
                // installed renders the updates list.
                when (mode.value) {
                    "discover" -> Discover(
                        query.value,
                        category.value,
                        { query.value = it },
                        { category.value = if (category.value == it) null else it },
                        cards,
                        pick,
                    )
                    "installed" -> InstalledMode(cards, pick)
                    else -> UpdatesMode(cards, pick)
                }
            }

            val id = detail.value
            if (id != null) {
                val origin = detailFrom.value
                val details = storeState.details[id]
                // The icon comes from the loaded details first, then from any section listing, and
                // finally from FlathubApi.iconUrl.
                val icon = details?.icon ?: (storeState.sections.values.flatten().firstOrNull { it.id == id }?.icon ?: FlathubApi.iconUrl(id))

                val contents = @Composable {
                    Column(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(MaterialTheme.colorScheme.background)
                            .pointerInput(Unit) {
                                awaitPointerEventScope {
                                    while (true) {
                                        awaitPointerEvent(PointerEventPass.Initial)
                                    }
                                }
                            }
                            .verticalScroll(rememberScrollState())
                            .padding(bottom = 16.dp)
                            .focusGroup(),
                    ) {
                        AppDetail(
                            state = state,
                            actions = actions,
                            id = id,
                            onBack = { openApp.value = null },
                        )
                    }
                }

                // Without card bounds there is nothing to grow from, so the page is drawn in place
                // without the flood.
                if (origin == null) {
                    contents()
                } else {
                    // The request is rebuilt only when the icon changes, and it is decoded at 256
                    // by 256.
                    val model = remember(icon) {
                        ImageRequest.Builder(context).data(icon).size(256, 256).build()
                    }
                    val painter = rememberAsyncImagePainter(model)
                    PageFlood(origin, leaving.value, painter) {
                        contents()
                    }
                }
            }
        }
    }
}
