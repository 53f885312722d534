/*
 * Fetches a Blizzard game's shop page and takes the image named in its og:image meta tag as header
 * art, optionally cutting a centred portrait from it as cover. Any step that finds nothing returns
 * false before writing.
 */
package com.taldevik.launcher.stores.battlenet

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.stores.StoreNet
import java.io.File

/** Official art of a Blizzard game: the image its page in the Battle.net shop shows. */
object BlizzardArt {
    private const val SHOP = "https://us.shop.battle.net/en-us/product/"
    private val META = Regex("""<meta[^>]*property="og:image"[^>]*>""")
    private val CONTENT = Regex("""content="([^"]+)"""")

    /**
     * Fetches the shop image of the game with product slug [shop] into [header]; with [cover],
     * also a portrait cut from its middle, for a game that has no cover of its own. True when
     * [header] arrived.
     */
    fun fetch(shop: String, header: File, cover: File?): Boolean {
        val page = StoreNet.get(SHOP + shop) ?: return false
        val meta = META.find(page)?.value ?: return false
        // The attribute value is HTML-escaped, so &amp; is turned back into & before the address
        // is used.
        val image = CONTENT.find(meta)?.groupValues?.get(1)?.replace("&amp;", "&") ?: return false
        if (!Downloader.downloadFile(image, header, false, "") {}) return false
        if (cover != null) portrait(header, cover)
        return true
    }

    /** The widest 2:3 portrait in the middle of [from], as a JPEG in [to]. */
    private fun portrait(from: File, to: File) {
        val wide = BitmapFactory.decodeFile(from.path) ?: return
        // For a 1920×1080 header the width is min(1920, 720) = 720, the cut starts at x = 600 and
        // is min(1080, 1080) = 1080 tall.
        val width = minOf(wide.width, wide.height * 2 / 3)
        if (width <= 0) return
        val cut = Bitmap.createBitmap(wide, (wide.width - width) / 2, 0, width, minOf(wide.height, width * 3 / 2))
        // The JPEG is written beside the target and renamed, so no half-written cover ever sits at
        // the target path.
        val part = File(to.path + ".part")
        part.outputStream().use { cut.compress(Bitmap.CompressFormat.JPEG, 90, it) }
        if (!part.renameTo(to)) part.delete()
    }
}
