/*
 * Reads and changes per-game environment settings stored as JSON, and mirrors them into the
 * session folder. setDefault and setGameNoSteam edit the raw JSON in place, write it, then call
 * publish, which copies what is on disk to the session copy; save writes a parsed config but does
 * not publish. Both files go through the same staged write.
 */
package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.GameEnvironment
import java.io.File
import java.io.IOException
import org.json.JSONObject

/**
 * Where the game environments ([GameEnvironment.Config]) are kept: filesDir/game-environment.json,
 * and the copy the session reads, filesDir/session/game-environment.json, written by [publish].
 *
 * Layout: `{"games": {"<scope>": {"noSteam": true, "defaults": {"KEY": "value"}, ...}}, ...}`.
 */
object GameEnvironmentStore {

    private fun file(context: Context) = File(context.filesDir, "game-environment.json")

    /**
     * Only publish writes this copy; its folder is created on the first write.
     */
    private fun published(context: Context) = File(context.filesDir, "session/game-environment.json")

    /** The stored environments; throws when the file is there but cannot be read. */
    @Synchronized
    fun read(context: Context): GameEnvironment.Config = GameEnvironment.parse(json(context))

    /**
     * Replaces the stored file; the session copy keeps its old contents until publish runs.
     */
    @Synchronized
    fun save(context: Context, config: GameEnvironment.Config) {
        write(file(context), GameEnvironment.toJson(config))
    }

    /** Hands the stored environments to the session. */
    @Synchronized
    fun publish(context: Context) {
        // Publishes what is on disk, not anything held in memory; with no stored file an empty
        // object is published.
        write(published(context), json(context))
    }

    /** Sets [key]'s default for the game [scope]; true when that changed what is stored. */
    @Synchronized
    fun setDefault(context: Context, scope: String, key: String, value: String): Boolean {
        val json = json(context)
        val game = game(json, scope)
        val defaults = game.optJSONObject("defaults") ?: JSONObject().also { game.put("defaults", it) }
        // A key already holding the same value writes nothing: setting KEY to "1" twice returns
        // true, then false.
        if (defaults.has(key) && defaults.optString(key) == value) return false
        defaults.put(key, value)
        // Written before publish, since publish reads the stored file back.
        write(file(context), json)
        publish(context)
        return true
    }

    /** Starts the game [scope] without the Steam client, or with it again. */
    @Synchronized
    fun setGameNoSteam(context: Context, scope: String, noSteam: Boolean) {
        val json = json(context)
        game(json, scope).put("noSteam", noSteam)
        write(file(context), json)
        publish(context)
    }

    private fun json(context: Context): JSONObject {
        val file = file(context)
        // A stored file that fails to parse throws here, and every caller passes that on.
        return if (file.exists()) JSONObject(file.readText()) else JSONObject()
    }

    private fun game(json: JSONObject, scope: String): JSONObject {
        // Both levels are created on demand and attached to json, so puts on the result are saved
        // along with it.
        val games = json.optJSONObject("games") ?: JSONObject().also { json.put("games", it) }
        return games.optJSONObject(scope) ?: JSONObject().also { games.put(scope, it) }
    }

    /** Written beside the target and renamed over it, so a reader never sees half a file. */
    private fun write(target: File, json: JSONObject) {
        target.parentFile?.mkdirs()
        val staged = File(target.parentFile, "${target.name}.staged")
        staged.writeText(json.toString())
        if (!staged.renameTo(target)) {
            staged.delete()
            throw IOException("could not write ${target.path}")
        }
    }
}
