/*
 * Checks HomeFolders, a process-wide folder store that the tests see saved as JSON under "folders"
 * in the "home_launcher" preferences. One test shows that an app belongs to only one folder, that
 * folders emptied by a removal are dropped, and what is stored. The other shows that
 * migrateMembers rewrites ids and merges duplicates.
 */
package com.taldevik.launcher

import org.robolectric.Shadows.shadowOf
import org.junit.After
import android.os.Looper
import android.content.Context
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class HomeFoldersTest {
    private val context: Context = ApplicationProvider.getApplicationContext()

    // HomeFolders is a process-wide object: start every test with no folders
    @Before
    fun clear() = HomeFolders.folders.forEach { HomeFolders.delete(context, it.id) }

    // folders are Compose state: let the changes reach the snapshot system before the next test
    @After
    fun settle() = shadowOf(Looper.getMainLooper()).idle()

    @Test
    fun anAppSitsInOneFolderAndEmptyFoldersAreDropped() {
        val games = HomeFolders.create(context, "Games", "pkg/a")
        HomeFolders.add(context, games.id, "pkg/b")
        val tools = HomeFolders.create(context, "Tools", "pkg/a")
        // Creating Tools with pkg/a moved it out of Games, leaving only pkg/b.
        assertEquals(listOf("pkg/b"), HomeFolders.folders.single { it.id == games.id }.apps)
        assertEquals(listOf("pkg/a"), HomeFolders.folders.single { it.id == tools.id }.apps)

        // Removing pkg/a empties Tools, so the folder itself is dropped.
        HomeFolders.remove(context, "pkg/a")
        assertEquals(listOf("Games"), HomeFolders.folders.map { it.name })
        val stored = context.getSharedPreferences("home_launcher", Context.MODE_PRIVATE).getString("folders", null)
        // The JSON writer escapes "/" as "\/", which is why the stored app reads pkg\/b.
        assertEquals("""[{"id":"${games.id}","name":"Games","apps":["pkg\/b"]}]""", stored)
    }

    @Test
    fun migrateRewritesBareIdsAndMergesDuplicates() {
        val folder = HomeFolders.create(context, "Mixed", "old.app")
        HomeFolders.add(context, folder.id, "old.app/.Main")
        HomeFolders.add(context, folder.id, "gone.app")
        // The mapper returns null for ids to keep, so gone.app stays; old.app becomes a duplicate
        // of old.app/.Main and only one copy is kept, in the first position.
        HomeFolders.migrateMembers(context) { if (it == "old.app") "old.app/.Main" else null }
        assertEquals(listOf("old.app/.Main", "gone.app"), HomeFolders.folders.single().apps)
    }
}
