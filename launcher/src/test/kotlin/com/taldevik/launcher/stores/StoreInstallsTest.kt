/*
 * Checks where store games are installed and how their install records live. StoreInstallRoot
 * turns the internal storage and each mounted card into install targets, names game folders, and
 * maps them to guest paths and bind mounts. StoreInstalls walks a folder through begin, complete,
 * markUpdating and discard, keeping its state in a StoreGameSidecar inside the folder. A card is
 * simulated by a ContextWrapper that adds a second external files folder, which ShadowEnvironment
 * marks removable and mounted.
 */
package com.taldevik.launcher.stores

import android.content.Context
import android.content.ContextWrapper
import android.os.Environment
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowEnvironment

@RunWith(RobolectricTestRunner::class)
class StoreInstallsTest {
    private val app: Context = ApplicationProvider.getApplicationContext()
    /**
     * A folder named like a card volume. The test expects the card's label to be this name.
     */
    private val volume = File(app.cacheDir, "storage/ABCD-1234")
    /**
     * The app's folder on the card, at the Android/data/<package>/files layout Android gives apps
     * on external volumes.
     */
    private val cardDir = File(volume, "Android/data/${app.packageName}/files")

    /** The device with a memory card in: the app gets a folder on it, as Android hands out. */
    private val withCard = object : ContextWrapper(app) {
        // Reports the primary external files folder first and the card second, as Android orders
        // getExternalFilesDirs.
        override fun getExternalFilesDirs(type: String?): Array<File> = arrayOf(app.getExternalFilesDir(type)!!, cardDir)
        // Code that calls applicationContext on the wrapper keeps the card view instead of falling
        // back to the plain app.
        override fun getApplicationContext(): Context = this
    }

    @After
    fun cleanUp() {
        StoreInstallRoot.internalRoot(app).deleteRecursively()
        volume.deleteRecursively()
    }

    @Test
    fun installRootsAreTheInternalStorageAndEachMountedCard() {
        // With no card, the internal storage is the only target.
        val internal = StoreInstallRoot.targets(app).single()
        assertFalse(internal.removable)
        assertEquals("Internal storage", internal.label)
        assertEquals(internal.root, StoreInstallRoot.internalRoot(app))

        cardDir.mkdirs()
        ShadowEnvironment.setExternalStorageRemovable(cardDir, true)
        ShadowEnvironment.setExternalStorageState(cardDir, Environment.MEDIA_MOUNTED)
        // The card comes after the internal storage, and games go under its games folder.
        val card = StoreInstallRoot.targets(withCard).last()
        assertTrue(card.removable)
        assertEquals(File(cardDir, "games"), card.root)
        assertEquals("ABCD-1234", card.label)

        // The default storage setting picks the card, or nothing while the card is out.
        SessionPrefs.sessionPrefs(app).edit().putString("defaultStorage", "external").commit()
        // With defaultStorage set to external, the default is the card. The plain app has no card,
        // so it gets no default.
        assertEquals(card.root, StoreInstallRoot.defaultTarget(withCard)?.root)
        assertNull(StoreInstallRoot.defaultTarget(app))

        val game = StoreInstallRoot.folderFor(withCard, Store.EPIC, "fn", "Fort: Night?", card.root)
        // The colon and question mark are dropped from the title when naming the folder.
        assertEquals(File(card.root, "epic/Fort Night"), game)
        assertTrue(StoreInstallRoot.isRemovable(withCard, game))
        assertEquals("ABCD-1234", StoreInstallRoot.labelFor(withCard, game))
        assertEquals("Internal storage", StoreInstallRoot.labelFor(withCard, File(internal.root, "epic/Other")))
        // Each card root is bind-mounted in the guest at /mnt/taldevik-<label>, in host:guest
        // form.
        assertEquals(listOf("${card.root.path}:/mnt/taldevik-ABCD-1234"), StoreInstallRoot.externalBindSpecs(withCard))
        assertEquals("/mnt/taldevik-ABCD-1234/epic/Fort Night", StoreInstallRoot.guestPathForXodus(withCard, game))

        ShadowEnvironment.setExternalStorageState(cardDir, Environment.MEDIA_UNMOUNTED)
        assertEquals(listOf(internal.root), StoreInstallRoot.targets(withCard).map { it.root })
    }

    @Test
    fun anInstallIsBegunCompletedAndFoundWhileDiscardKeepsInstalledGames() {
        val root = StoreInstallRoot.internalRoot(app)
        val folder = StoreInstallRoot.folderFor(app, Store.EPIC, "fn", "Fort Night", root)
        StoreInstalls.begin(folder, Store.EPIC, "fn", "Fort Night", "https://img/tall.png", "https://img/wide.png")
        assertEquals(StoreGameSidecar.INSTALLING, StoreGameSidecar.read(folder)!!.state)
        // Right after begin, the sidecar says INSTALLING and the folder is listed as unfinished.
        assertEquals(listOf(StoreInstalls.Unfinished(Store.EPIC, "fn", folder)), StoreInstalls.unfinished(app))

        File(folder, "Bin/Game.exe").apply { parentFile?.mkdirs() }.writeBytes(ByteArray(1000))
        val record = StoreGameSidecar(
            Store.EPIC, "fn", "Fort Night", StoreExe.pick(folder, null, "Fort Night"),
            args = listOf("-windowed", "a b"), env = mapOf("DXVK_HUD" to "1"), installVersion = "1.2",
            installedAt = 42, cover = "https://img/tall.png", hero = "https://img/wide.png", extra = mapOf("namespace" to "ns"),
        )
        val scans = mutableListOf<Pair<Int, Int>>()
        // complete writes the record and measures the folder, reporting progress. The last report
        // has done equal to total.
        StoreInstalls.complete(app, folder, record) { done, total -> scans += done to total }
        assertEquals(record, StoreGameSidecar.read(folder))
        assertEquals("Bin/Game.exe", record.exe)
        assertEquals(scans.last().second, scans.last().first)
        assertTrue(StoreSizes.size(CatalogItem(Store.EPIC, "fn", "Fort Night")) >= 1000)
        assertTrue(StoreInstalls.unfinished(app).isEmpty())
        // StoresState learns of the new game asynchronously, so the test polls for up to 10
        // seconds, idling the main looper.
        val deadline = System.nanoTime() + 10_000_000_000
        while (StoresState.installedGame(Store.EPIC, "fn") == null && System.nanoTime() < deadline) {
            Thread.sleep(5)
            shadowOf(Looper.getMainLooper()).idle()
        }
        assertEquals(folder, StoresState.installedGame(Store.EPIC, "fn")?.folder)

        // An update under way keeps the game when it is dropped; a first install that never finished goes.
        StoreInstalls.markUpdating(folder)
        // discard leaves an updating game's folder and sidecar in place.
        StoreInstalls.discard(app, folder, emptyList())
        assertEquals(StoreGameSidecar.UPDATING, StoreGameSidecar.read(folder)!!.state)
        // "Fort Night" is already taken by another id, so the new folder gets the id appended
        // after a space.
        val fresh = StoreInstallRoot.folderFor(app, Store.EPIC, "other", "Fort Night", root)
        assertEquals(File(root, "epic/Fort Night other"), fresh)
        // A title as long as a name may be still leaves room for the id.
        val long = "F".repeat(90)
        StoreInstalls.begin(StoreInstallRoot.folderFor(app, Store.EPIC, "one", long, root), Store.EPIC, "one", long, null, null)
        // With the first long title's folder taken, the next is cut to 80 characters before "
        // two", so the id always fits.
        assertEquals(File(root, "epic/${"F".repeat(80)} two"), StoreInstallRoot.folderFor(app, Store.EPIC, "two", long, root))
        StoreInstalls.begin(fresh, Store.EPIC, "other", "Fort Night", null, null)
        // A first install that never completed is deleted outright by discard.
        StoreInstalls.discard(app, fresh, emptyList())
        assertFalse(fresh.exists())
        assertNotNull(StoreGameSidecar.read(folder))
        // parse returns null for a record whose store field reads "steam".
        assertNull(StoreGameSidecar.parse(record.toJson().put("store", "steam").toString()))
    }
}
