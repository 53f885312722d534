/*
 * Keeps install sizes measured by StoreInstalls.complete, by store:id, and prefers them to the
 * store's listed figure when asked for a size. Nothing here saves the map, so after a restart size
 * falls back to the store's figure.
 */
package com.taldevik.launcher.stores

import java.util.concurrent.ConcurrentHashMap

/** Sizes of store games: what an install measured when it finished, else what the store lists. */
object StoreSizes {
    /** Bytes on disk of finished installs, by "store:id". */
    private val installed = ConcurrentHashMap<String, Long>()

    internal fun record(key: String, bytes: Long) {
        installed[key] = bytes
    }

    /** The bytes [item] takes: as last installed on this device, else the store's own figure (0 when unknown). */
    fun size(item: CatalogItem): Long = installed[item.key] ?: item.sizeBytes
}
