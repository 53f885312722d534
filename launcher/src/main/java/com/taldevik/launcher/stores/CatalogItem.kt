package com.taldevik.launcher.stores

import android.text.Html

/**
 * One game as a store lists it: in a library, on a shelf or in search results. [imageUrl] is the
 * wide art and [tallImageUrl] the portrait cover; prices are the store's own text. [extra] holds
 * what a store needs back at install time (ids, keys, markets).
 */
data class CatalogItem(
    val store: Store,
    val id: String,
    val title: String,
    val imageUrl: String? = null,
    val tallImageUrl: String? = null,
    val tags: String = "",
    val isFree: Boolean = false,
    val hasPrice: Boolean = false,
    val finalPrice: String = "",
    val originalPrice: String = "",
    val discountPercent: Int = 0,
    val storeUrl: String = "",
    val developer: String = "",
    val publisher: String = "",
    val releaseDate: String = "",
    val description: String = "",
    val owned: Boolean = false,
    val sizeBytes: Long = 0,
    val extra: Map<String, String> = emptyMap(),
    val mature: Boolean = false,
    val logoUrl: String? = null,
    val subscription: Boolean = false,
) {
    /** "store:id", the key the queue, the sidecars and the library share. */
    val key: String get() = "${store.id}:$id"
}

/**
 * [fresh] in its own order, each keeping what the [shown] copy of the same game knew and the
 * fresh one lacks (art, description, extras the fresh one does not set). Games only in [shown]
 * are dropped: the fresh list is what the store has now.
 */
fun mergeItems(shown: List<CatalogItem>, fresh: List<CatalogItem>): List<CatalogItem> {
    val old = shown.associateBy { it.key }
    return fresh.map { item ->
        val before = old[item.key] ?: return@map item
        item.copy(
            imageUrl = item.imageUrl ?: before.imageUrl,
            tallImageUrl = item.tallImageUrl ?: before.tallImageUrl,
            logoUrl = item.logoUrl ?: before.logoUrl,
            description = item.description.ifBlank { before.description },
            extra = before.extra + item.extra,
        )
    }
}

/** Store text (HTML or plain) as plain text: tags dropped, entities decoded, blank runs collapsed. */
fun cleanStoreText(text: String?): String {
    if (text.isNullOrBlank()) return ""
    // Html drops tags and decodes entities; an image leaves an object character behind.
    val plain = Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY).toString().replace("\uFFFC", "")
    return plain.lines().map { it.replace(Regex("\\s+"), " ").trim() }
        .joinToString("\n").replace(Regex("\n{3,}"), "\n\n").trim()
}

/** Tags that mark a game as adult content, in lower case. */
private val MATURE_TAGS = setOf("mature", "adult", "adult only", "adults only", "nsfw", "nudity", "sexual content", "erotic", "hentai")

/** True when one of [tags] marks the game as adult content. */
fun matureByTags(tags: List<String>): Boolean = tags.any { it.trim().lowercase() in MATURE_TAGS }
