/*
 * Persists the queue's unfinished installs as one JSON array in the app's files, each record an
 * item and its library path. remember, forget and items lock the object, and each change reads the
 * whole list and writes it back whole. Records that cannot be read are skipped one by one rather
 * than dropping the list.
 */
package com.taldevik.launcher.stores.download

import android.content.Context
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The store installs handed to the queue, kept on disk until they finish or are cancelled, so
 * they come back after the app restarts: each game with the library root it installs under (null
 * when its store finds the game's folder itself).
 */
object SavedQueue {

    private fun file(context: Context) = File(context.applicationContext.filesDir, "stores/queue.json")

    /**
     * Any record with the same key is removed first, so an item is kept once and moves to the end
     * of the list.
     */
    fun remember(context: Context, item: CatalogItem, library: File?) = synchronized(this) {
        write(context, items(context).filter { it.first.key != item.key } + (item to library))
    }

    fun forget(context: Context, key: String) = synchronized(this) {
        val all = items(context)
        // Nothing is written when the key is not saved.
        if (all.any { it.first.key == key }) write(context, all.filter { it.first.key != key })
    }

    fun items(context: Context): List<Pair<CatalogItem, File?>> = synchronized(this) {
        // A missing file or text that is not a JSON array gives an empty list.
        val saved = FileUtils.readString(file(context))?.let { runCatching { JSONArray(it) }.getOrNull() }
            ?: return emptyList()
        (0 until saved.length()).mapNotNull { i ->
            val o = saved.optJSONObject(i) ?: return@mapNotNull null
            val item = item(o.optJSONObject("item") ?: return@mapNotNull null) ?: return@mapNotNull null
            // write stores a null library as an empty string, which reads back here as null.
            item to o.optString("library").ifEmpty { null }?.let(::File)
        }
    }

    /**
     * The text goes to a file beside the target and is renamed over it, so the target never holds
     * a half-written list.
     */
    private fun write(context: Context, all: List<Pair<CatalogItem, File?>>) {
        val out = JSONArray()
        all.forEach { (item, library) -> out.put(JSONObject().put("item", json(item)).put("library", library?.path ?: "")) }
        val target = file(context)
        target.parentFile?.mkdirs()
        val part = File(target.path + ".part")
        part.writeText(out.toString())
        part.renameTo(target)
    }

    /**
     * Null image and logo addresses are stored as empty strings, which item turns back into null.
     */
    private fun json(i: CatalogItem): JSONObject = JSONObject()
        .put("store", i.store.id).put("id", i.id).put("title", i.title)
        .put("image", i.imageUrl ?: "").put("tall", i.tallImageUrl ?: "").put("logo", i.logoUrl ?: "")
        .put("tags", i.tags).put("free", i.isFree).put("hasPrice", i.hasPrice)
        .put("finalPrice", i.finalPrice).put("originalPrice", i.originalPrice).put("discount", i.discountPercent)
        .put("url", i.storeUrl).put("developer", i.developer).put("publisher", i.publisher)
        .put("releaseDate", i.releaseDate).put("description", i.description).put("owned", i.owned)
        .put("size", i.sizeBytes).put("extra", JSONObject(i.extra)).put("mature", i.mature)
        .put("subscription", i.subscription)

    /**
     * An unknown store or an empty id drops the record; other missing fields take the defaults of
     * the opt getters (empty text, false, 0), and extra values are read as strings.
     */
    private fun item(o: JSONObject): CatalogItem? {
        val extra = o.optJSONObject("extra")
        return CatalogItem(
            store = Store.byId(o.optString("store")) ?: return null,
            id = o.optString("id").ifEmpty { return null },
            title = o.optString("title"),
            imageUrl = o.optString("image").ifEmpty { null },
            tallImageUrl = o.optString("tall").ifEmpty { null },
            tags = o.optString("tags"),
            isFree = o.optBoolean("free"),
            hasPrice = o.optBoolean("hasPrice"),
            finalPrice = o.optString("finalPrice"),
            originalPrice = o.optString("originalPrice"),
            discountPercent = o.optInt("discount"),
            storeUrl = o.optString("url"),
            developer = o.optString("developer"),
            publisher = o.optString("publisher"),
            releaseDate = o.optString("releaseDate"),
            description = o.optString("description"),
            owned = o.optBoolean("owned"),
            sizeBytes = o.optLong("size"),
            extra = extra?.keys()?.asSequence()?.associateWith { extra.optString(it) }.orEmpty(),
            mature = o.optBoolean("mature"),
            logoUrl = o.optString("logo").ifEmpty { null },
            subscription = o.optBoolean("subscription"),
        )
    }
}
