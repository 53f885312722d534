/*
 * Checks SteamDeckRepo against a local HTTPS server used as the default proxy. fetch builds the
 * posts URL from the sort, the device and a trimmed search, then reads one page of posts. It drops
 * entries that lack an id or an https video. A good page is cached for ten minutes of the given
 * clock; failures are not cached, and neither are bodies of another shape, which also read as
 * Failed. lastPage walks pages until it finds the last one.
 */
package com.taldevik.launcher.session

import com.taldevik.launcher.LocalHttps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SteamDeckRepoTest {
    @get:Rule
    val web = LocalHttps("steamdeckrepo.com", asDefaultProxy = true)

    /**
     * Each post has a null content and an http thumbnail, and both come back as empty strings.
     */
    private fun post(id: String, video: String) =
        """{"id":"$id","title":"Movie $id","content":null,"user":{"steam_name":"deck fan"},
           "thumbnail":"http://insecure/thumb.jpg","video":"$video","video_duration":12,
           "likes":3,"downloads":40,"devices":["steam_deck"],"url":"https://steamdeckrepo.com/post/$id"}"""

    @Test
    fun aPageOfPostsIsReadFromTheApi() {
        // The search is trimmed and its space encoded as %20. LIKES becomes sort=likes-desc.
        web.answer(
            "https://steamdeckrepo.com/api/posts?sort=likes-desc&device=steam_deck&search=blue%20sky",
            """{"posts":[${post("a1", "https://cdn.example/a1.webm")},${post("b2", "http://cdn.example/b2.webm")},
               {"title":"no id","video":"https://cdn.example/c.webm"}]}""",
        )
        // now sets the clock that the cache is timed by.
        val page = SteamDeckRepo.fetch(SteamDeckRepo.Sort.LIKES, "steam_deck", " blue sky ", now = 1_000L)
        val posts = (page as SteamDeckRepo.Page.Ok).posts
        // Only the post with an id and an https video is offered.
        assertEquals(listOf("a1"), posts.map { it.id })
        with(posts.single()) {
            assertEquals("Movie a1", title)
            assertEquals("", content)
            assertEquals("deck fan", author)
            assertEquals("", thumbnail)
            assertEquals(12, seconds)
            assertEquals(listOf("steam_deck"), devices)
        }
        // A second look within ten minutes comes from the cache, not the server.
        assertSame(page, SteamDeckRepo.fetch(SteamDeckRepo.Sort.LIKES, "steam_deck", "blue sky", now = 2_000L))
        // The trimmed and untrimmed searches share one cache entry, so only one request reached
        // the server.
        assertEquals(1, web.requests.size)
    }

    @Test
    fun failuresAreNotCachedAndTheLastPageIsFound() {
        // Page 1 has no page parameter; later pages add &page=n.
        val newest = "https://steamdeckrepo.com/api/posts?sort=created_at-desc"
        // Nothing is answered yet, so this fetch fails at time 5000.
        assertTrue(SteamDeckRepo.fetch(SteamDeckRepo.Sort.NEWEST, null, "", now = 5_000L) is SteamDeckRepo.Page.Failed)
        // Pages holding exactly PAGE_SIZE posts are full, so the walk goes on. Page 3 holds a
        // single post, which makes it the last page.
        val full = (1..SteamDeckRepo.PAGE_SIZE).joinToString(",") { post("p$it", "https://cdn.example/$it.webm") }
        web.answer(newest, """{"posts":[$full]}""")
        web.answer("$newest&page=2", """{"posts":[$full]}""")
        web.answer("$newest&page=3", """{"posts":[${post("last", "https://cdn.example/last.webm")}]}""")
        web.answer("$newest&page=4", """{"posts":[]}""")
        // Page 1 now answers, though the failure came less than ten minutes before.
        assertEquals(3, SteamDeckRepo.lastPage(SteamDeckRepo.Sort.NEWEST, null, ""))
        // A body that is not the API's shape reads as a failure.
        web.answer("https://steamdeckrepo.com/api/posts?sort=trending", """{"data":[]}""")
        assertTrue(SteamDeckRepo.fetch(SteamDeckRepo.Sort.TRENDING, null, "") is SteamDeckRepo.Page.Failed)
    }
}
