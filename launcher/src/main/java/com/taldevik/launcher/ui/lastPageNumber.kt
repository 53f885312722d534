package com.taldevik.launcher.ui

import com.taldevik.launcher.session.SteamDeckRepo

/** Last page for the current filter; null while it cannot be counted. */
internal fun lastPageNumber(
    sort: SteamDeckRepo.Sort,
    device: String?,
    query: String,
): Int? = SteamDeckRepo.lastPage(sort, device, query)
