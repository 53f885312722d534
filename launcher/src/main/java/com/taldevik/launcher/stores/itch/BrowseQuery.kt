/*
 * Browse filters; isDefault holds only when all four fields keep their defaults.
 */
package com.taldevik.launcher.stores.itch

data class BrowseQuery(
    val sort: String = "popular",
    val price: String = "any",
    val platforms: Set<String> = emptySet(),
    val tags: List<String> = emptyList(),
) {
    val isDefault: Boolean get() = this == BrowseQuery()
}
