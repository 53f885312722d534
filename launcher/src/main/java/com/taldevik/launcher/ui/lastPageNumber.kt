package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableState
import com.taldevik.launcher.session.SteamDeckRepo

/** Last page for the current filter. */
internal fun lastPageNumber(
    sort: MutableState<SteamDeckRepo.Sort>,
    device: MutableState<String>,
    query: MutableState<String>,
): Int = SteamDeckRepo.lastPage(sort.value, device.value, query.value)
