package com.taldevik.launcher.ui

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import com.taldevik.launcher.session.SteamDeckRepo

/** Fetches the posts for [page] of the current filter (sort + device + search). */
internal fun fetchPage(
    sort: MutableState<SteamDeckRepo.Sort>, device: MutableState<String>,
    query: MutableState<String>, page: MutableIntState,
): SteamDeckRepo.Page = SteamDeckRepo.fetch(sort.value, device.value, query.value, page.intValue)
