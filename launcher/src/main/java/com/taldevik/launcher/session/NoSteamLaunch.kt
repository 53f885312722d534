/*
 * Decides whether a library entry should skip the Steam client, and if so builds a direct command
 * for one of three fixed runner programs. scope turns an entry into the key used for per-game
 * settings, and the enabled overloads look that key up. command and addedCommand build the program
 * and arguments. The shared names map links a run id to a display name: remember fills it, and
 * nameFor reads it back. remember must run before nameFor can name proton-run or Battle.net ids;
 * until then nameFor gives null or the store label.
 */
package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.runtime.BattleNet
import com.taldevik.launcher.stores.Store
import com.taldevik.launcher.stores.epic.EpicClient
import java.util.concurrent.ConcurrentHashMap

/** Direct launch path for games that do not need the Steam client. */
object NoSteamLaunch {
    const val PROTON_RUN = "/usr/local/bin/taldevik-proton-run"
    const val EPIC = "/usr/local/bin/taldevik-epic"
    const val BATTLENET = "/usr/local/bin/taldevik-battlenet"
    /**
     * Keyed by the argument that follows "--app" or "launch". It is written by remember and read
     * by nameFor, and nothing here ever clears it.
     */
    val names = ConcurrentHashMap<String, String>()

    class Command(val program: String, val args: List<String>, val name: String)

    /**
     * All Epic entries share EpicClient.shortcutAppId, the Battle.net launcher uses a fixed id,
     * and added or Steam entries (appId > 0) use profileKey. An empty key, or one that
     * GameEnvironment.validScope rejects, gives null, and every enabled overload that takes a game
     * then returns false.
     */
    fun scope(game: Library.SteamGame): String? =
        (when {
            game.library == "epic-launcher" -> EpicClient.shortcutAppId.toString()
            game.library == "battlenet-launcher" -> "2596113170"
            game.library == "added" || game.appId > 0 -> game.profileKey
            else -> null
        })?.takeIf { it.isNotEmpty() && GameEnvironment.validScope(it) }

    fun enabled(config: GameEnvironment.Config, game: Library.SteamGame): Boolean =
        scope(game)?.let { GameEnvironment.gameNoSteam(config, it) } == true

    /**
     * The settings store is read only when a scope exists, and any read failure counts as false.
     */
    fun enabled(context: Context, game: Library.SteamGame): Boolean =
        scope(game)?.let { runCatching { enabled(GameEnvironmentStore.read(context), game) }.getOrDefault(false) } == true

    fun enabled(context: Context, appId: Long): Boolean =
        runCatching {
            // Masks to the low 32 bits, so a negative id such as -1 becomes "4294967295". This
            // matches the unsigned ids that settingsId produces.
            GameEnvironment.gameNoSteam(GameEnvironmentStore.read(context), (appId and 0xffffffffL).toString())
        }.getOrDefault(false)

    /**
     * Battle.net added games are tested before the general added branch. An added game with a
     * steamAppId reuses that id with --app. The result is null when the Battle.net title is
     * unknown, when added is null, or when another entry has appId <= 0.
     */
    fun command(game: Library.SteamGame, added: AddedGames.Game?): Command? =
        when {
            game.library == "epic-launcher" -> Command(EPIC, listOf("run"), game.name)
            game.library == "added" && game.source == Store.BATTLENET.id ->
                game.storeId?.let(BattleNet::title)?.let { Command(BATTLENET, listOf("launch", it.code), game.name) }
            game.library == "added" ->
                added?.let {
                    val stable = it.steamAppId
                    if (stable != null) Command(PROTON_RUN, listOf("--app", stable.toString()), it.name)
                    else addedCommand(it)
                }
            game.appId > 0 -> Command(PROTON_RUN, listOf("--app", game.appId.toString()), game.name)
            else -> null
        }

    /**
     * An Int appId of -5 becomes 4294967291. "--options" is included only when options are
     * non-empty, and "--" separates the runner's flags from the guest executable.
     */
    fun addedCommand(game: AddedGames.Game): Command =
        Command(
            PROTON_RUN,
            listOf("--app", (game.appId.toLong() and 0xffffffffL).toString(), "--dir", game.guestDir) +
                (if (game.launchOptions.isEmpty()) emptyList() else listOf("--options", game.launchOptions)) +
                listOf("--", game.guestExe),
            game.name,
        )

    /**
     * steamAppId takes precedence over appId, so an added game's settings follow its Steam id when
     * it has one.
     */
    fun settingsId(game: AddedGames.Game): Long =
        (game.steamAppId?.toLong() ?: game.appId.toLong()) and 0xffffffffL

    fun addedGame(context: Context, game: Library.SteamGame): AddedGames.Game? {
        val wanted = game.appId.toLong() and 0xffffffffL
        // First tries the marker for this entry's files, and accepts it only if its settings id
        // equals the masked appId.
        val marker = game.gameFiles?.let { AddedGames.single(context, it.path) }?.takeIf { settingsId(it) == wanted }
        // Otherwise scans every added game and takes the first match, or null.
        return marker ?: AddedGames.scan(context).firstOrNull { settingsId(it) == wanted }
    }

    fun nameFor(program: String?, args: List<String>): String? =
        when (program) {
            // The takeIf matters: without "--app", indexOf gives -1 and getOrNull(0) would return
            // the first argument.
            PROTON_RUN -> args.getOrNull(args.indexOf("--app") + 1)?.takeIf { "--app" in args }?.let(names::get)
            EPIC -> "Epic Games Launcher"
            // An unknown or missing title code falls back to the Battle.net store label, so this
            // branch is never null.
            BATTLENET -> args.getOrNull(args.indexOf("launch") + 1)?.takeIf { "launch" in args }
                ?.let(names::get) ?: Store.BATTLENET.label
            else -> null
        }

    fun remember(command: Command) {
        if (command.program == PROTON_RUN)
            command.args.getOrNull(command.args.indexOf("--app") + 1)?.let { names[it] = command.name }
        if (command.program == BATTLENET)
            // Battle.net names are keyed by the title code that follows "launch", the same key
            // nameFor looks up.
            command.args.getOrNull(command.args.indexOf("launch") + 1)?.takeIf { "launch" in command.args }
                ?.let { names[it] = command.name }
    }
}
