/*
 * One page of catalog items with a status code and a cached flag.
 */
package com.taldevik.launcher.stores.itch

import com.taldevik.launcher.stores.CatalogItem

class BrowsePage(
    val items: List<CatalogItem>,
    val code: Int,
    val cached: Boolean,
)
