package com.taldevik.launcher.stores.itch

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import java.util.HashSet

/* What the itch Games tab is browsing and the pages collected for it. A
 * change of any filter drops the collected pages and starts again, so a
 * fetch that was already in flight for the old query must land nowhere:
 * each query carries a generation token and a response tagged with an old
 * one is dropped. */
object ItchBrowseState {

    var query by mutableStateOf(BrowseQuery())
        private set

    val active: Boolean get() = !query.isDefault

    var items by mutableStateOf<List<CatalogItem>>(emptyList())
        private set

    var loading by mutableStateOf(false)
        private set

    /* no more pages: the last page was empty or held only games already
     * shown */
    var ended by mutableStateOf(false)
        private set

    /* the last fetch failed or answered outside 2xx */
    var failed by mutableStateOf(false)
        private set

    private var generation = 0
    private var next = 1

    fun choose(context: Context, wanted: BrowseQuery) {
        if (wanted == query) return
        // The generation is bumped before anything else is reset, so any response still in flight
        // for the old query is dropped.
        generation++
        query = wanted
        items = emptyList()
        ended = false
        failed = false
        // Loading is cleared here, so the new query is not blocked by the old query's unfinished
        // fetch.
        loading = false
        next = 1
        /* only a non-default query browses */
        if (active) more(context)
    }

    /* one page more. After a failure, nothing is fetched again unless
     * asked with retry. */
    fun more(context: Context, retry: Boolean = false) {
        if (loading || ended || !active || (failed && !retry)) return
        loading = true
        failed = false
        val app = context.applicationContext
        // These are captured now, so the thread works on the query and page as they were at this
        // call.
        val gen = generation
        val q = query
        val page = next
        Thread({
            // Any exception counts the same as a bad status code: the page is marked failed.
            val result = try { ItchBrowse.page(app, q, page) } catch (_: Throwable) { null }
            // State is changed only inside post, and the generation check happens there too,
            // against the current value.
            StoresState.post {
                if (gen != generation) return@post
                loading = false
                if (result == null || result.code !in 200..299) {
                    failed = true
                    return@post
                }
                if (result.items.isEmpty()) {
                    ended = true
                    return@post
                }
                /* games already shown are skipped; a page with nothing
                 * new ends the list */
                val seen = items.mapTo(HashSet()) { it.id }
                // seen.add returns false for an id already present. This also drops duplicates
                // within the same page.
                val fresh = result.items.filter { seen.add(it.id) }
                if (fresh.isEmpty()) {
                    ended = true
                } else {
                    items = items + fresh
                    // next moves on only when new games arrived. A failed page is retried with the
                    // same page number.
                    next = page + 1
                }
            }
        }, "itch-browse").start()
    }
}
