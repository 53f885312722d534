/*
 * Queues achievement unlocks for the session of one current owner so a UI can show them one at a
 * time. begin, end and unlock run through StoresState.post and update the owner, the seen keys and
 * the observable pending list together. unlock drops events from any other owner and repeats of a
 * client:id pair. dismiss removes only the head of the queue.
 */
package com.taldevik.launcher.stores

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONObject

/** One session's achievement unlocks waiting for display. */
object AchievementNotifications {
    data class Unlock(
        val client: String, val id: String, val name: String,
        val description: String, val icon: String?, val game: String,
    )

    private var session: String? = null
    private val seen = HashSet<String>()
    var pending by mutableStateOf<List<Unlock>>(emptyList())
        private set

    fun begin(owner: String?) = StoresState.post {
        session = owner
        seen.clear()
        pending = emptyList()
    }

    fun end(owner: String?) = StoresState.post {
        // Ignores an end from anyone but the current owner, so a stale session cannot clear a
        // newer one.
        if (session != owner) return@post
        session = null
        seen.clear()
        pending = emptyList()
    }

    fun unlock(owner: String, unlock: Unlock) = StoresState.post {
        if (session != owner || !seen.add("${unlock.client}:${unlock.id}")) return@post
        // keep at most 16 queued unlocks
        pending = (pending + unlock).take(16)
    }

    fun dismiss(unlock: Unlock) {
        // Compares by identity, so only the exact object now shown first is removed.
        if (pending.firstOrNull() === unlock) pending = pending.drop(1)
    }

    /** Parses an unlock event with bounded field lengths; null if invalid. */
    fun parse(event: JSONObject, game: String): Unlock? {
        val client = event.optString("client_id")
        val id = event.optString("id")
        val name = event.optString("name").trim()
        if (!client.matches(Regex("[0-9]{1,32}")) || id.isBlank() ||
            id.length > 256 || name.isEmpty()
        ) return null
        return Unlock(
            client, id, name.take(256),
            event.optString("description").take(1024),
            event.optString("icon").takeIf {
                it.length <= 2048 && it.startsWith("https://")
            }, game.take(256),
        )
    }
}
