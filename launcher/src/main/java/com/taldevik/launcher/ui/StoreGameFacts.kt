package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.GameFacts
import com.taldevik.launcher.stores.Lookup
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Async HLTB lookup for a game title. The fetch runs on the IO dispatcher; the result is
 * published as [Lookup.Found] when facts were returned, otherwise as [Lookup.None].
 */
@Composable
public fun rememberGameScores(ctx: Context, title: String): Lookup<GameFacts.Hltb> {
    // Keyed on title, so a new title resets the state to Loading instead of showing the previous
    // title's result while the new fetch runs.
    var hltb by remember(title) { mutableStateOf<Lookup<GameFacts.Hltb>>(Lookup.Loading) }
    // Changing title cancels the running fetch, so a late result for an old title never overwrites
    // the new one.
    LaunchedEffect(title) {
        coroutineScope {
            launch {
                val v = withContext(Dispatchers.IO) { fetchHltb(ctx, title) }
                hltb = if (v != null) Lookup.Found(v) else Lookup.None
            }
        }
    }
    // Returns Loading on the first composition; callers recompose when the fetch publishes.
    return hltb
}
