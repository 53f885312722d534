package com.taldevik.launcher.core

import org.json.JSONObject

/**
 * Per-game launch environments: variables set for every game, and per game (keyed by its
 * settings scope, e.g. the Steam app id) extra variables and whether it starts without Steam.
 */
object GameEnvironment {
    private val SCOPE = Regex("[A-Za-z0-9_][A-Za-z0-9_.-]{0,127}")

    data class Game(
        val env: Map<String, String> = emptyMap(),
        val noSteam: Boolean = false,
    )

    data class Config(
        val env: Map<String, String> = emptyMap(),
        val games: Map<String, Game> = emptyMap(),
    )

    /** Whether [scope] can name a game's settings: letters, digits, '_', '.', '-', not starting with '.' or '-'. */
    fun validScope(scope: String): Boolean = SCOPE.matches(scope)

    /** Whether the game under [scope] is set to start without Steam. */
    fun gameNoSteam(config: Config, scope: String): Boolean = config.games[scope]?.noSteam == true

    /** Reads `{"env": {...}, "games": {"<scope>": {"noSteam": b, "defaults": {...}}}}`. */
    fun parse(json: JSONObject): Config = Config(
        env = strings(json.optJSONObject("env")),
        games = json.optJSONObject("games")?.let { games ->
            games.keys().asSequence().associateWith { scope ->
                val game = games.getJSONObject(scope)
                Game(strings(game.optJSONObject("defaults")), game.optBoolean("noSteam"))
            }
        } ?: emptyMap(),
    )

    fun toJson(config: Config): JSONObject = JSONObject()
        .put("env", JSONObject(config.env))
        .put("games", JSONObject().apply {
            config.games.forEach { (scope, game) ->
                put(scope, JSONObject().put("noSteam", game.noSteam).put("defaults", JSONObject(game.env)))
            }
        })

    private fun strings(json: JSONObject?): Map<String, String> =
        json?.keys()?.asSequence()?.associateWith { json.getString(it) } ?: emptyMap()
}
