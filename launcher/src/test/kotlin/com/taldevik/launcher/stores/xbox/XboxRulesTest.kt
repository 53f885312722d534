/*
 * Checks Xbox rules with no UI and no network. It covers how mergeEditions folds cloud-only
 * editions into PC entries and how XboxCatalog.access turns an entitlement snapshot into owned or
 * Game Pass access. It also covers when XboxLibraryCache accepts and refreshes a cached library,
 * and how XboxLaunchLeases allows one start per game. Each test builds its input in code and fixes
 * time by hand, as an Instant, a millisecond count or a clock lambda, so every timing rule is
 * exercised at exact offsets.
 */
package com.taldevik.launcher.stores.xbox

import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.Store
import java.io.Closeable
import java.time.Instant
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The rules the Xbox library and game starts rest on: editions, the account's access, the library cache, leases. */
@RunWith(RobolectricTestRunner::class)
class XboxRulesTest {
    /**
     * A catalog entry whose pc and cloud extras are written through XboxCatalog.flag; an entry
     * that is not owned counts as a subscription entry.
     */
    private fun game(id: String, title: String, pc: Boolean, cloud: Boolean, owned: Boolean = true) = CatalogItem(
        Store.XBOX, id, title, owned = owned, subscription = !owned,
        extra = mapOf("pc" to XboxCatalog.flag(pc), "cloud" to XboxCatalog.flag(cloud)),
    )

    @Test
    fun aCloudOnlyEditionFoldsIntoThePcOnlyEntryOfTheSameTitle() {
        // Titles match regardless of case and punctuation, so Halo: Infinite and HALO INFINITE
        // count as the same title.
        val merged = mergeEditions(listOf(
            game("9HALOPC00001", "Halo: Infinite", pc = true, cloud = false),
            game("9HALOXC00001", "HALO INFINITE", pc = false, cloud = true),
            game("9HALOXC00002", "Halo Infinite!", pc = false, cloud = true),
            game("9FORZA000001", "Forza", pc = true, cloud = true),
            game("9FORZAXC0001", "Forza", pc = false, cloud = true),
        ))
        // Only the first cloud edition folds in; an entry that already streams takes none.
        assertEquals(listOf("9HALOPC00001", "9HALOXC00002", "9FORZA000001", "9FORZAXC0001"), merged.map { it.id })
        // The PC entry keeps its own id but now streams too, using the folded edition's id; Forza
        // already streamed, so its cloud id is its own.
        assertTrue(merged[0].xboxCloud && merged[0].xboxPc)
        assertEquals("9HALOXC00001", merged[0].xboxCloudId)
        assertEquals("9FORZA000001", merged[2].xboxCloudId)
    }

    /**
     * An entitlement that is active, not a trial and ends far ahead unless told otherwise; parent
     * names the product that satisfies it.
     */
    private fun entitlement(id: String, parent: String? = null, status: String = "Active", trial: Boolean = false) = JSONObject()
        .put("productId", id).put("status", status).put("isTrial", trial).put("special", false).put("sharingSource", "None")
        .put("endDate", "2999-01-01T00:00:00Z").put("satisfiedByProductId", parent ?: JSONObject.NULL)

    @Test
    fun theAccountsAccessIsOwnedOrGamePassThroughAnActivePlanAndAStaleOrForeignSnapshotIsRefused() {
        // now is two minutes after the snapshot's default check time.
        val now = Instant.parse("2026-06-01T12:00:00Z")
        fun snapshot(checkedAt: String = "2026-06-01T11:58:00Z", account: String = "Tester") = JSONObject()
            .put("schema", 1).put("account", account).put("market", "US").put("checkedAt", checkedAt)
            .put("subscriptions", JSONArray().put(JSONObject().put("productId", "CFQ7TTC0KGQ8").put("status", "Active")
                .put("endDate", "2026-07-01T00:00:00Z")))
            .put("entitlements", JSONArray()
                .put(entitlement("9OWNED000001"))
                .put(entitlement("9PASS0000001", parent = "CFQ7TTC0KGQ8"))
                .put(entitlement("9LAPSED00001", parent = "CFQ7TTC0KHS0"))
                .put(entitlement("9TRIAL000001", trial = true))
                .put(entitlement("9ADDON000001", parent = "9OWNED000001"))
                .put(entitlement("9TWICE000001")).put(entitlement("9TWICE000001"))
                .put(entitlement("9LOOPA000001", parent = "9LOOPB000001")).put(entitlement("9LOOPB000001", parent = "9LOOPA000001")))
        // Three products get access: the owned one, the one satisfied by the active plan, and the
        // add-on satisfied by an owned product, which counts as owned. A plan missing from the
        // subscriptions list, a trial, a product listed twice and two products satisfying each
        // other all give no access.
        assertEquals(
            mapOf("9OWNED000001" to "owned", "9PASS0000001" to "gamepass", "9ADDON000001" to "owned"),
            XboxCatalog.access(snapshot(), "Tester", "US", now),
        )
        // A snapshot checked ten minutes before now is refused, and so is one taken for another
        // account.
        assertThrows(IllegalArgumentException::class.java) { XboxCatalog.access(snapshot("2026-06-01T11:50:00Z"), "Tester", "US", now) }
        assertThrows(IllegalArgumentException::class.java) { XboxCatalog.access(snapshot(account = "Someone"), "Tester", "US", now) }

        // Game Pass streams its own cloud list; an owned game streams from either list.
        val cloud = XboxCloudCatalog(gamePass = setOf("9PASS0000001"), all = setOf("9OWNED000001"))
        assertTrue(cloud.streams("9PASS0000001", "gamepass") && cloud.streams("9PASS0000001", "owned") && cloud.streams("9OWNED000001", "owned"))
        // A product on the full cloud list only does not stream as gamepass.
        assertFalse(cloud.streams("9OWNED000001", "gamepass") || cloud.streams("9PASS0000001", ""))
    }

    @Test
    fun theLibraryCacheIsFreshForAQuarterHourAndOnlyForItsAccountAndMarket() {
        val now = 1_000_000_000L
        // The second game carries a cloudId that is not a valid product id.
        val games = listOf(
            game("9ZETA0000001", "Zeta", pc = true, cloud = false),
            game("9CLOUD000001", "Cloud", pc = false, cloud = true, owned = false).let { it.copy(extra = it.extra + ("cloudId" to "bad id")) },
        )
        val text = XboxLibraryCache.encode("Tester", "US", games, now)
        val read = XboxLibraryCache.decode(text, "Tester", "US", now)!!
        assertEquals(listOf("Zeta" to true, "Cloud" to false), read.games.map { it.title to it.owned })
        assertTrue(read.games[1].subscription && read.games[1].xboxCloud && !read.games[1].xboxPc)
        // A malformed cloud id is blanked, so the game's own id streams.
        assertEquals("9CLOUD000001", read.games[1].xboxCloudId)

        // The cache is fresh 14 minutes after writing; a forced refresh, or reaching 15 minutes,
        // makes it stale.
        assertFalse(read.needsRefresh(false, now + 14 * 60_000))
        assertTrue(read.needsRefresh(true, now) || read.needsRefresh(false, now + 15 * 60_000))
        // A clock earlier than the write time also forces a refresh.
        assertTrue(read.needsRefresh(false, now - 1))

        // Decoding refuses another account, another market, a cache whose write time is two
        // minutes in the future, and a cache with a game listed twice.
        assertNull(XboxLibraryCache.decode(text, "Someone", "US", now))
        assertNull(XboxLibraryCache.decode(text, "Tester", "GB", now))
        assertNull(XboxLibraryCache.decode(text, "Tester", "US", now - 120_000))
        assertNull(XboxLibraryCache.decode(XboxLibraryCache.encode("Tester", "US", games + games[0], now), "Tester", "US", now))
    }

    @Test
    fun aLeaseHoldsOneStartPerGameForItsAccountAndSession() {
        // The leases read time through this lambda, so changing now moves time for every later
        // call.
        var now = 0L
        val leases = XboxLaunchLeases { now }
        val closed = mutableListOf<String>()
        val token = leases.begin("GAME", "Tester", "s1")
        // A second begin for the same game, account and session fails while the first lease holds.
        assertThrows(IllegalStateException::class.java) { leases.begin("GAME", "Tester", "s1") }
        // attach hands the lease the Closeable it will close when the lease is dropped.
        assertTrue(leases.attach(token, Closeable { closed += "GAME" }))

        // At 170 s the renewal holds for the same session but not for another; at 400 s, 230 s
        // after that renewal, it no longer holds.
        now = 170_000
        assertTrue(leases.renew(token, "GAME", "Tester", "s1"))
        assertFalse(leases.renew(token, "GAME", "Tester", "s2"))
        now = 400_000
        assertFalse(leases.renew(token, "GAME", "Tester", "s1"))
        // While its session is suspended the lease stays; once another session is current it goes and its service is closed.
        assertTrue(leases.stale("Tester", "s1", suspended = true).isEmpty())
        assertTrue(leases.active("GAME"))
        // stale returns the Closeables of the leases it drops, and the caller closes them.
        leases.stale("Tester", "s2", suspended = false).forEach(Closeable::close)
        assertEquals(listOf("GAME"), closed)
        assertFalse(leases.active("GAME"))
    }
}
