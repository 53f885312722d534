package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem

/**
 * Xbox flags kept in [CatalogItem.extra], and merging of cloud-only editions into the PC entry
 * of the same title.
 */

val CatalogItem.xboxPc: Boolean get() = extra["pc"] != "0"

/**
 * A missing "pc" key counts as PC, but a missing "cloud" key counts as not cloud.
 */
val CatalogItem.xboxCloud: Boolean get() = extra["cloud"] == "1"

/**
 * Without a non-empty "cloudId", the item's own id stands in.
 */
val CatalogItem.xboxCloudId: String get() = extra["cloudId"]?.takeIf { it.isNotEmpty() } ?: id

/** Folds a cloud-only entry into the PC-only entry of the same title; everything else passes through. */
fun mergeEditions(games: List<CatalogItem>): List<CatalogItem> {
    // Titles match case-insensitively, ignoring everything but letters and digits.
    fun key(title: String) = title.lowercase().replace(Regex("[^a-z0-9]+"), "")

    // Only cloud-only entries are merge candidates. Entries that are both PC and cloud pass
    // through unchanged.
    val cloudOnly = games.filter { !it.xboxPc && it.xboxCloud }
    val byName = cloudOnly.groupBy { key(it.title) }
    val merged = HashSet<String>()
    return games.map { item ->
        val edition = if (item.xboxPc && !item.xboxCloud) {
            // When several cloud-only entries share a key, only the first is merged. The others
            // stay in the list as they are.
            byName[key(item.title)]?.firstOrNull()
                ?.also { merged += it.id }
        } else null
        // The cloud entry is dropped by id afterwards, so any item sharing that id is removed too.
        if (edition != null) item.copy(extra = item.extra + mapOf("cloud" to "1", "cloudId" to edition.id))
        else item
    }.filterNot { it.id in merged }
}
