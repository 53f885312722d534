package com.taldevik.launcher.stores

import android.content.Context
import java.io.File

/** What the stores section asks of one store; each store's backend is registered with [StoresState.register]. */
interface StoreBackend {
    val store: Store

    fun signIn(context: Context)

    fun signOut(context: Context)

    /** Loads the owned games into [StoresState.library]; [force] skips a cache that is still fresh. */
    fun syncLibrary(context: Context, force: Boolean)

    /** Loads the store's front page into [StoresState.shelves]. */
    fun loadShelves(context: Context, force: Boolean)

    /** The store's games matching [query]; called off the main thread. */
    fun search(context: Context, query: String): List<CatalogItem>

    /** Queues [item] for install under the install [root]. */
    fun install(context: Context, item: CatalogItem, root: File)

    fun uninstall(context: Context, game: InstalledStoreGame)
}
