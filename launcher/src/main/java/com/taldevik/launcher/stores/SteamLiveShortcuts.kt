package com.taldevik.launcher.stores

import android.content.Context
import android.util.Log
import com.taldevik.launcher.agent.AgentGuest
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.LogoPosition
import java.io.File
import org.json.JSONObject

/**
 * The non-Steam shortcuts of the Steam client running in the session, changed while it runs
 * through the guest agent ("shortcuts" requests). Steam rewrites its shortcut file on exit, so a
 * change made while it runs has to go through the client itself. Without a session every call
 * does nothing and answers null or false.
 */
object SteamLiveShortcuts {
    private const val TAG = "SteamLiveShortcuts"
    private const val TIMEOUT_MS = 10_000L

    /** The agent's answer to a shortcuts [action], or null when no agent is up or it failed. */
    private fun call(context: Context, action: String, fill: JSONObject.() -> Unit = {}): JSONObject? {
        if (AgentGuest.hello(context) == null) return null
        val request = JSONObject().put("kind", "shortcuts").put("action", action).apply(fill)
        return runCatching { AgentGuest.call(context, request, TIMEOUT_MS) }
            .onFailure { Log.w(TAG, "$action: ${it.javaClass.simpleName}") }
            .getOrNull()?.takeIf { it.optBoolean("ok") }
    }

    /**
     * Makes sure the running client has a shortcut [name] running [exe] in [dir] under [appId];
     * returns the app id it has, or null when there is no client to ask.
     */
    fun ensure(context: Context, name: String, exe: String, dir: String, seen: Boolean, appId: Long, options: String = ""): Long? =
        call(context, "ensure") {
            put("appid", appId and 0xffffffffL).put("name", name).put("exe", exe).put("dir", dir)
                .put("options", options).put("seen", seen)
        }?.optLong("appid", appId and 0xffffffffL)

    /** Whether the running client has the shortcut [appId]; null when that cannot be asked. */
    fun known(context: Context, appId: Long): Boolean? =
        call(context, "known") { put("appid", appId and 0xffffffffL) }?.optBoolean("known")

    /** Removes the shortcut [appId] from the running client; false when nothing could be asked. */
    fun remove(context: Context, appId: Long): Boolean =
        call(context, "remove") { put("appid", appId and 0xffffffffL) } != null

    /** Ensures a shortcut for each of [games] that [owns] claims. */
    fun sync(context: Context, games: List<AddedGames.Game>, owns: (AddedGames.Game) -> Boolean) {
        for (game in games.filter(owns)) {
            ensure(context, game.name, game.guestExe, game.guestDir, seen = true, appId = game.appId, options = game.launchOptions)
        }
    }

    /** Sets the running client's art of asset [type] for [appId] to [file] (a guest path is sent), or clears it for null. */
    fun setArt(context: Context, appId: Int, type: Int, file: File?): Boolean {
        val path = file?.let { AddedGames.guestPath(context, it) ?: return false }
        return call(context, "art") {
            put("appid", appId.toLong() and 0xffffffffL).put("type", type).put("path", path ?: JSONObject.NULL)
        } != null
    }

    /** Sets the running client's logo position for [appId], or clears it for null. */
    fun setLogoPosition(context: Context, appId: Int, value: LogoPosition.Value?): Boolean =
        call(context, "logo") {
            put("appid", appId.toLong() and 0xffffffffL)
                .put("position", value?.let { LogoPosition.toJson(it) } ?: JSONObject.NULL)
        } != null
}
