package com.taldevik.launcher.ui

import com.taldevik.launcher.session.SteamDeckRepo

/** Fetches the posts for [page] of the current filter (sort + device + search). */
internal fun fetchPage(
    sort: SteamDeckRepo.Sort, device: String?,
    query: String, page: Int,
): SteamDeckRepo.Page = SteamDeckRepo.fetch(sort, device, query, page)
