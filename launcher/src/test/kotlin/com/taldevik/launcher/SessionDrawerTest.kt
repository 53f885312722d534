/*
 * Plays a GOG game from the stores section and checks that its session drawer shows the game's
 * achievements. A local HTTPS server answers the GOG hosts through the download proxy, in a chain
 * of requests. The build list links to a build's metadata, which gives the client id and secret.
 * These trade the stored refresh token for a game token, and the achievements are then fetched for
 * that client and user. The session program is only a sleep, so the session stays up while the
 * drawer is used; cleanUp tears it down and clears the account, install root, runtime and proxy.
 */
package com.taldevik.launcher

import android.os.Looper
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithTag
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.runtime.FakeGuest
import com.taldevik.launcher.runtime.LinuxRuntime
import com.taldevik.launcher.session.SessionState
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.StoreAccounts
import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreInstallRoot
import com.taldevik.launcher.stores.StoresState
import java.io.File
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

/** The session drawer of a store game played from the stores section: its achievements row and the panel it opens. */
@RunWith(RobolectricTestRunner::class)
class SessionDrawerTest {
    /**
     * Order 0, so the server is running before the activity starts.
     */
    @get:Rule(order = 0)
    val net = LocalHttps("auth.gog.com", "content-system.gog.com", "gameplay.gog.com", asDefaultProxy = true)

    @get:Rule(order = 1)
    val rule = createAndroidComposeRule<FrontEndActivity>()

    private val activity get() = rule.activity
    /**
     * The one session a test opens, if any, destroyed in cleanUp.
     */
    private var session: ActivityController<SessionActivity>? = null
    private fun text(id: Int, vararg args: Any) = activity.getString(id, *args)
    private fun shows(text: String) = rule.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty()
    /**
     * Waits up to fifteen seconds, idling the main looper before each check.
     */
    private fun waitFor(what: () -> Boolean) = rule.waitUntil(15_000) { shadowOf(Looper.getMainLooper()).idle(); what() }

    @After
    fun cleanUp() {
        session?.let { if (!it.get().isDestroyed) it.pause().stop().destroy() }
        waitFor { !SessionState.running }
        StorageState.lowSpaceDismissed = false
        StoreAccounts.clear(activity, Store.GOG)
        StoreInstallRoot.internalRoot(activity).deleteRecursively()
        LinuxRuntime.rootDir(activity).deleteRecursively()
        DownloadSource.reset(activity)
    }

    @Test
    fun aStoreGamesSessionShowsItsAchievementsInTheDrawerAndTheRowOpensTheirList() {
        // Downloads go through the local server, which answers for all three GOG hosts.
        DownloadSource.setProxy(activity, net.proxy)
        // A signed-in GOG account whose expiry lies far in the future, carrying the refresh token
        // RT and user id u9 that the requests below expect.
        StoreAccounts.write(activity, Store.GOG, JSONObject().put("access_token", "AT").put("refresh_token", "RT")
            .put("user_id", "u9").put("username", "Gamer").put("expires_at", Long.MAX_VALUE / 2))
        // An installed game with id 1, whose sidecar sits in the Witcher folder of the GOG install
        // root.
        StoreGameSidecar(Store.GOG, "1", "Witcher", exe = "bin/witcher.exe", installVersion = "100", installedAt = 1)
            .write(File(StoreInstallRoot.storeDir(StoreInstallRoot.internalRoot(activity), Store.GOG), "Witcher"))
        val link = "https://content-system.gog.com/content-system/v2/meta/aa/bb/build"
        net.answer("https://content-system.gog.com/products/1/os/windows/builds?generation=2", """{"items":[{"build_id":"200","link":"$link"}]}""")
        net.answer(link, """{"clientId":"cid","clientSecret":"csec"}""")
        // The refresh-token exchange, made with the client id and secret from the build metadata
        // and answered with a new token for u9.
        net.answer("https://auth.gog.com/token?client_id=cid&client_secret=csec&grant_type=refresh_token&refresh_token=RT&without_new_session=1",
            """{"access_token":"GT","user_id":"u9"}""")
        // Two achievements: one visible and unlocked, one hidden and still locked.
        net.answer("https://gameplay.gog.com/clients/cid/users/u9/achievements", """{"items":[
            {"achievement_key":"k1","name":"First","description":"Start","visible":true,"date_unlocked":"2024-05-01T10:00:00+0000"},
            {"achievement_key":"k2","name":"Last","visible":false,"date_unlocked":null}]}""")
        FakeGuest.install(activity, mapOf(SessionActivity.SESSION_PROGRAM to "exec sleep 30"))
        // Recreated so the front end picks up the account, game and guest set above.
        rule.activityRule.scenario.recreate()

        rule.onNodeWithTag("rail-stores").performClick()
        rule.onNodeWithTag("stores-tab-gog").performClick()
        rule.onNodeWithTag("stores-games").performClick()
        waitFor { StoresState.installedGame(Store.GOG, "1") != null && shows("Witcher") }
        rule.onNodeWithTag("store-game-gog:1").performScrollTo().performClick()
        // The game's card counts one unlocked achievement out of two.
        waitFor { shows("1 / 2") }
        rule.onNodeWithText(text(R.string.stores_play)).performClick()
        if (activity.lowSpace != null) rule.onNodeWithText(text(R.string.low_space_play)).performClick()
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val started = shadowOf(activity).nextStartedActivity
        // The session is told which store game it runs, as store and id.
        assertEquals("gog:1", started.getStringExtra(SessionActivity.EXTRA_STORE_GAME))
        session = Robolectric.buildActivity(SessionActivity::class.java, started).setup()

        // The drawer's achievements row opens the list fetched for the game.
        rule.onNodeWithTag("session-achievements").performClick()
        waitFor { shows("First") }
        // The hidden, locked achievement is shown under the hidden label.
        rule.onNodeWithText(text(R.string.achievements_hidden)).assertExists()
    }
}
