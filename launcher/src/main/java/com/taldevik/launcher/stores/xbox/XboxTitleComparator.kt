/*
 * Sorts catalog items A to Z by lowercased title.
 */
package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem

/** A-Z by title, ignoring case. */
object XboxTitleComparator : Comparator<CatalogItem> {
    override fun compare(a: CatalogItem, b: CatalogItem): Int =
        a.title.lowercase().compareTo(b.title.lowercase())
}
