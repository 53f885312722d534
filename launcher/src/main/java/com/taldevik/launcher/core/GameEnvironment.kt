package com.taldevik.launcher.core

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
}
