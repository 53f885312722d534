/*
 * Drives Steam's boot-movie sheet in the front end under Robolectric. A local HTTPS host answers
 * the repo catalogue, and Robolectric's media shadows give movies their tracks and durations.
 * Movies are put in place by writing a file into the library's folders and registering it. Choices
 * are read back through SessionPrefs and BootMovieLibrary. The tests cover the Installed, Import,
 * Sound and Repo tabs and the agent-only report. Much of the sheet's work finishes off the main
 * thread, so most checks wait for their result. The After step puts every setting back, so no test
 * sees another's choices.
 */
package com.taldevik.launcher.ui

import android.content.Intent
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performSemanticsAction
import com.taldevik.launcher.FrontEndActivity
import com.taldevik.launcher.LocalHttps
import androidx.test.espresso.Espresso
import com.taldevik.launcher.R
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.session.BootMovie
import com.taldevik.launcher.session.BootMovieLibrary
import com.taldevik.launcher.session.BootMovieReport
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowMediaExtractor
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/** Steam's boot-movie group in the mode sheet, as FrontEndActivity.openIntegration opens it. */
@RunWith(RobolectricTestRunner::class)
class BootMovieGroupTest {
    /**
     * Order 0 brings the host up, as the default proxy, before the activity starts.
     */
    @get:Rule(order = 0)
    val web = LocalHttps("steamdeckrepo.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    /**
     * Ten seconds at most for any condition.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(10_000) { what() }
    private fun shown(label: String) = rule.onAllNodesWithText(label).fetchSemanticsNodes().isNotEmpty()
    /**
     * Scrolls the node into view first, so it has bounds to be clicked in.
     */
    private fun click(label: String) = rule.onNodeWithText(label).performScrollTo().performClick()
    /**
     * Runs the click action without a touch, for nodes that are laid out with empty bounds.
     */
    private fun tap(label: String) = rule.onNodeWithText(label).performSemanticsAction(SemanticsActions.OnClick)

    private fun openSheet() {
        // Opens the sheet with no integration named.
        rule.runOnUiThread { activity.openIntegration(null) }
        rule.waitForIdle()
    }

    /** An imported movie in Steam's movie folder, registered as the library registers one. */
    private fun imported(name: String, title: String, repo: String? = null): File {
        val file = File(BootMovieLibrary.moviesDir(activity), name)
        // The movie folder may not exist yet, so its parents are made first.
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte()))
        // The source is import unless a repo post id is given, which marks the movie as installed
        // from the repo.
        BootMovieLibrary.register(activity, name, title, if (repo == null) "import" else "repo", repo)
        return file
    }

    @After
    fun reset() {
        // Restores the settings: built-in dd30, sound on, volume 100, 0 seconds (the whole movie)
        // and agent commands off. The shadows' tracks and metadata are cleared too.
        SessionPrefs.setBootMovie(activity, "dd30")
        SessionPrefs.setBootMovieSound(activity, true)
        SessionPrefs.setBootMovieVolume(activity, 100)
        SessionPrefs.setBootMovieSeconds(activity, 0)
        AgentAccess.setCommandsEnabled(activity, false)
        ShadowMediaMetadataRetriever.reset()
        ShadowMediaExtractor.reset()
    }

    @Test
    fun theSheetOpensFromSetupAfterTheSuggestionIsClosed() {
        rule.onNodeWithTag("rail-setup").performClick()
        // The integration suggestion is closed first. The boot-movie note in Setup then opens the
        // sheet.
        rule.onNodeWithContentDescription(text(R.string.common_close)).performClick()
        rule.onNodeWithTag("integration-suggestion").assertDoesNotExist()
        click(text(R.string.boot_movie_note))
        // The Repo tab's label shows only once the sheet is up.
        waitFor { shown(text(R.string.boot_movie_tab_repo)) }
    }

    @Test
    fun theInstalledMoviesAreListedAndOneIsPicked() {
        imported("Intro.webm", "Intro")
        openSheet()
        // The Installed tab opens first and names the movie in use.
        waitFor { shown("TaldeVik · 30 fps") }
        click(text(R.string.boot_movie_browse))
        rule.onNodeWithTag("boot-movies").assertExists()
        waitFor { shown("Intro") }
        // Picking the 60 fps built-in stores dd60.
        rule.onNodeWithText("TaldeVik · 60 fps").performClick()
        waitFor { SessionPrefs.bootMovie(activity) == "dd60" }
        rule.onNodeWithText(text(R.string.boot_movie_in_use)).assertExists()
        // Only the import can be removed; the built-ins carry no remove button.
        assertEquals(1, rule.onAllNodes(SemanticsMatcher.expectValue(
            androidx.compose.ui.semantics.SemanticsProperties.ContentDescription,
            listOf(text(R.string.boot_movie_remove)))).fetchSemanticsNodes().size)
    }

    @Test
    fun removingTheMovieInUseFallsBackToTheBuiltIn() {
        val file = imported("Intro.webm", "Intro")
        // idOf gives the id the library uses for this file, so the import starts out in use.
        SessionPrefs.setBootMovie(activity, BootMovieLibrary.idOf("Intro.webm"))
        openSheet()
        waitFor { shown("Intro") }
        click(text(R.string.boot_movie_browse))
        waitFor { shown(text(R.string.boot_movie_source_import)) }
        rule.onNodeWithContentDescription(text(R.string.boot_movie_remove)).performClick()
        rule.onNodeWithText(text(R.string.boot_movie_remove_confirm, "Intro")).assertExists()
        // The confirmation names the title, and its button carries the same remove label.
        rule.onNodeWithText(text(R.string.boot_movie_remove)).performClick()
        // The removal goes on off the main thread after the file is gone: wait for all of it.
        waitFor { SessionPrefs.bootMovie(activity) == "dd30" && BootMovieLibrary.list(activity).none { it.title == "Intro" } }
        assertFalse(file.exists())
        // The list is read again, without the removed movie.
        waitFor { !shown("Intro") }
    }

    @Test
    fun aSteamMovieIsInstalledAsAnImportAfterItsConfirmation() {
        // A movie in Steam's own folder is listed under a title made from its file name:
        // deck_startup becomes Deck startup.
        val file = File(BootMovieLibrary.steamRoot(activity), "steamui/movies/deck_startup.webm")
        file.parentFile!!.mkdirs()
        file.writeBytes(byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte()))
        // A 1280x720 VP9 track is what the extractor reports for this file.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 1280, 720), ByteArray(0))
        openSheet()
        click(text(R.string.boot_movie_browse))
        waitFor { shown("Deck startup") }
        rule.onNodeWithContentDescription(text(R.string.boot_movie_repo_install)).performClick()
        // The far right end of the length keeps all of it: the fitting WebM is copied as it is.
        rule.onNodeWithText(text(R.string.boot_movie_length)).assertExists()
        // Confirms in the dialog, and the movie is copied in as an import.
        rule.onNodeWithText(text(R.string.boot_movie_repo_install)).performClick()
        waitFor { BootMovieLibrary.list(activity).any { it.title == "Deck startup" && it.source == BootMovieLibrary.SOURCE_IMPORT } }
        // Installing does not put the movie in use, so dd30 stays.
        assertEquals("dd30", SessionPrefs.bootMovie(activity))
    }

    @Test
    fun theImportTabPicksAVideoAndAFittingWebmIsCopiedAndPutInUse() {
        openSheet()
        click(text(R.string.boot_movie_tab_import))
        // The tab and its button share the word; the button is the second.
        rule.onAllNodesWithText(text(R.string.boot_movie_import))[1].performScrollTo().performClick()
        // The button starts a pick for a result, and its intent is read from the shadow activity.
        val pick = Shadows.shadowOf(activity).nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT to "video/*", pick.action to pick.type)
        // The picked copy goes to BootMovie.import; a VP9 WebM within the limits is copied as it is.
        val file = File(activity.cacheDir, "Clip.webm")
        file.writeBytes(byteArrayOf(0x1a, 0x45, 0xdf.toByte(), 0xa3.toByte(), 0))
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.path),
            MediaFormat.createVideoFormat(MediaFormat.MIMETYPE_VIDEO_VP9, 1280, 720), ByteArray(0))
        // The pick's answer is not delivered. Instead, import is called directly on a cache file
        // that has a fitting track.
        val done = BootMovie.import(activity, file, title = "Clip") as BootMovie.Import.Done
        // An import that ends as Done is put in use at once.
        assertEquals(done.id, SessionPrefs.bootMovie(activity))
        assertTrue(BootMovieLibrary.list(activity).any { it.title == "Clip" })
    }

    @Test
    fun theSoundTabSetsSoundVolumeAndLength() {
        val file = imported("Intro.webm", "Intro")
        // A duration of 12000 ms, which is 12 s, sets the top of the length slider.
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "12000")
        SessionPrefs.setBootMovie(activity, BootMovieLibrary.idOf("Intro.webm"))
        openSheet()
        click(text(R.string.boot_movie_tab_sound))
        // Matches every slider: index 0 is volume and index 1 is length.
        val sliders = SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)
        // The length slider waits for the movie's duration: 12 s, shown in full while nothing is stored.
        waitFor { shown(text(R.string.boot_movie_seconds, 12)) }

        rule.onNodeWithTag("boot-movie-sound").performScrollTo().performClick()
        waitFor { !SessionPrefs.bootMovieSound(activity) }
        // With sound off, the volume slider is disabled.
        rule.onAllNodes(sliders)[0].assertIsNotEnabled()
        rule.onNodeWithTag("boot-movie-sound").performClick()
        waitFor { SessionPrefs.bootMovieSound(activity) }
        rule.onAllNodes(sliders)[0].assertIsEnabled()

        // Volume moves in steps of five.
        rule.onAllNodes(sliders)[0].performSemanticsAction(SemanticsActions.SetProgress) { it(37f) }
        // Asking for 37 lands on 35, the nearest step of five.
        assertEquals(35, SessionPrefs.bootMovieVolume(activity))
        rule.onNodeWithText("35%").assertExists()

        rule.onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(5f) }
        // Below the top, the seconds are stored as set.
        assertEquals(5, SessionPrefs.bootMovieSeconds(activity))
        // The far right end stores 0: the whole movie.
        rule.onAllNodes(sliders)[1].performSemanticsAction(SemanticsActions.SetProgress) { it(12f) }
        // 12, the full duration, is stored as 0.
        assertEquals(0, SessionPrefs.bootMovieSeconds(activity))
    }

    /**
     * One catalogue post in the repo's JSON, with a video link and a duration of nine seconds.
     */
    private fun post(id: String) =
        """{"id":"$id","title":"Movie $id","user":{"steam_name":"fan"},"thumbnail":null,
           "video":"https://steamdeckrepo.com/v/$id.webm","video_duration":9,"likes":1,"downloads":2}"""

    /**
     * A catalogue page. With no ids it is an empty posts array.
     */
    private fun page(vararg ids: String) = """{"posts":[${ids.joinToString(",") { post(it) }}]}"""

    @Test
    fun theRepoTabPagesThroughTheCatalogueAndPutsAnInstalledPostInUse() {
        val api = "https://steamdeckrepo.com/api/posts?sort=trending&device=steam_deck"
        // Pages 1 and 2 hold 12 posts each, page 3 holds two and page 4 none, so 3 is the last
        // page found.
        web.answer(api, page(*Array(12) { "a$it" }))
        web.answer("$api&page=2", page(*Array(12) { "b$it" }))
        web.answer("$api&page=3", page("c0", "c1"))
        web.answer("$api&page=4", page())
        // Kept is already installed from post a0, so a0 offers Use where the others offer Install.
        val kept = imported("Kept.webm", "Kept", repo = "a0")
        openSheet()
        click(text(R.string.boot_movie_tab_repo))
        // The whole catalogue is not answered: the tab says so and offers a retry.
        waitFor { shown(text(R.string.boot_movie_repo_failed)) }
        // The Deck chip asks with device=steam_deck, and that request is answered.
        tap(text(R.string.boot_movie_repo_deck))
        waitFor { shown("Movie a11") }
        // Three pages, found by probing: 1 is current, 2 and 3 are offered.
        waitFor { shown("3") }
        click("2")
        waitFor { shown("Movie b0") }
        click(text(R.string.boot_movie_repo_next))
        waitFor { shown("Movie c1") }
        // Next is disabled on the last page.
        rule.onNodeWithText(text(R.string.boot_movie_repo_next)).assertIsNotEnabled()

        click("1")
        waitFor { shown(text(R.string.boot_movie_repo_use)) }
        // Use puts the installed copy of a0 in use.
        click(text(R.string.boot_movie_repo_use))
        waitFor { SessionPrefs.bootMovie(activity) == BootMovieLibrary.idOf(kept.name) }
        // Moves the clock on 2.5 s before the in-use label is looked for.
        rule.mainClock.advanceTimeBy(2_500)
        waitFor { shown(text(R.string.boot_movie_in_use)) }
    }

    @Test
    fun aFailedRepoDownloadIsToldAndFreesTheInstall() {
        // Only the catalogue page is answered. The post's download is not, so it fails.
        web.answer("https://steamdeckrepo.com/api/posts?sort=trending&device=steam_machine", page("d0"))
        openSheet()
        click(text(R.string.boot_movie_tab_repo))
        // The filter chips sit in a scrolling row that Robolectric lays out with empty bounds,
        // so they are tapped through their click action.
        tap(text(R.string.boot_movie_repo_machine))
        waitFor { shown("Movie d0") }
        click(text(R.string.boot_movie_repo_install))
        waitFor { ShadowToast.getTextOfLatestToast() == text(R.string.boot_movie_repo_download_failed) }
        // The download was asked for at the post's download path.
        assertTrue(web.requests.contains("steamdeckrepo.com/post/download/d0"))
        rule.onNodeWithText(text(R.string.boot_movie_repo_install)).assertIsEnabled()
        // No partial file is left in the download cache folder.
        assertTrue(File(activity.cacheDir, "boot-movie-download").listFiles().orEmpty().isEmpty())
    }

    @Test
    fun theReportIsOfferedToAgentBuildsAndSaved() {
        openSheet()
        waitFor { shown(text(R.string.boot_movie_note)) }
        // The report button is hidden while agent commands are off.
        assertFalse(shown(text(R.string.boot_movie_report)))
        // Agent diagnostics are turned on in Setup → Launcher; the sheet is opened again.
        Espresso.pressBack()
        rule.onNodeWithTag("rail-setup").performClick()
        rule.onNodeWithTag("setup-tab-launcher").performClick()
        // This switch turns agent commands on.
        rule.onNodeWithTag("agent-commands").performScrollTo().performClick()
        assertTrue(AgentAccess.commandsEnabled(activity))
        openSheet()
        // Once opened again, the sheet offers the save button.
        rule.onNodeWithText(text(R.string.boot_movie_report_save)).assertIsEnabled()
        // The button's write, called here directly: under the test clock its toast would come
        // back on the writing thread.
        assertTrue(BootMovieReport.write(activity)!!.readText().isNotEmpty())
    }
}
