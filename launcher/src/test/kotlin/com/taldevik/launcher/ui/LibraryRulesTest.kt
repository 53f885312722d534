package com.taldevik.launcher.ui

import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreGameSidecar
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

/** The rules the library's grid rests on: D-pad rows across its two sections, and which tile stands for a game. */
class LibraryRulesTest {
    @Test
    fun upAndDownKeepTheColumnAndCrossIntoTheOtherSection() {
        // 7 installed cards in rows of 3 (0-2, 3-5, 6), then 4 not installed (7-9, 10).
        assertEquals(4, storeGridNeighbor(1, 11, 3, 1, 7))
        assertEquals(6, storeGridNeighbor(4, 11, 3, 1, 7)) // the short last row takes its last card
        assertEquals(7, storeGridNeighbor(6, 11, 3, 1, 7)) // down from the last row starts the next section
        assertEquals(10, storeGridNeighbor(9, 11, 3, 1, 7))
        assertNull(storeGridNeighbor(10, 11, 3, 1, 7))
        assertEquals(6, storeGridNeighbor(9, 11, 3, -1, 7)) // up from the section's first row: the other's last row
        assertEquals(6, storeGridNeighbor(7, 11, 3, -1, 7))
        assertNull(storeGridNeighbor(2, 11, 3, -1, 7))
        assertEquals(5, storeGridNeighbor(2, 11, 3, 1, 0))
        assertNull(storeGridNeighbor(-1, 11, 3, 1, 0))
    }

    @Test
    fun aStoreGameShowsOnceAndOnlyWhatIsNotInstalledCountsAsOwned() {
        val gog = { id: String, title: String -> CatalogItem(Store.GOG, id, title, owned = true) }
        val added = Library.SteamGame(-7, "Witcher", null, "added", source = "gog", storeId = "1")
        val installed = listOf(
            InstalledStoreGame(StoreGameSidecar(Store.GOG, "1", "The Witcher"), File("/games/gog/witcher")),
            InstalledStoreGame(StoreGameSidecar(Store.GOG, "2", "Gwent", cover = "c.jpg"), File("/games/gog/gwent")),
        )
        val entries = libraryEntries(listOf(added), installed, mapOf(Store.GOG to listOf(gog("1", "The Witcher"), gog("2", "Gwent"), gog("3", "Thronebreaker"))))
        assertEquals(listOf("app:-7", "app:gog:2", "app:gog:3"), entries.map { it.key })
        assertEquals(listOf(true, true, false), entries.map { it.installed })
        // The added game's tile carries GOG's catalog item; the install with no row stands alone, with its store's item.
        assertEquals("The Witcher", entries[0].item!!.title)
        assertEquals("gog", entries[0].source)
        assertNull(entries[1].game)
        assertEquals("Gwent", entries[1].item!!.title)
    }
}
