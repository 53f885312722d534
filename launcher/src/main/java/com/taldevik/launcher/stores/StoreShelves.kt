package com.taldevik.launcher.stores

/**
 * A store's front page: its shelves of games and the image URLs shown above them ([art] behind
 * the hub, [heroes] and [banners] in its header). A store fills the parts it has.
 */
data class StoreShelves(
    val whatsNew: List<CatalogItem> = emptyList(),
    val deals: List<CatalogItem> = emptyList(),
    val free: List<CatalogItem> = emptyList(),
    val trending: List<CatalogItem> = emptyList(),
    val art: List<String> = emptyList(),
    val heroes: List<String> = emptyList(),
    val banners: List<String> = emptyList(),
    val recommended: List<CatalogItem> = emptyList(),
) {
    /** True when no shelf holds a game; the images alone do not count. */
    val isEmpty: Boolean
        get() = whatsNew.isEmpty() && deals.isEmpty() && free.isEmpty() && trending.isEmpty() && recommended.isEmpty()
}
