/*
 * Bundles one game's art operations as closures, so the art picker calls `chosenRef`, `choices`,
 * `set`, `reset`, `position` and `setPosition` the same way for every game. Each `of` captures its
 * game and routes every call to that store's helpers. Every closure takes a Context, and the art
 * ones also take a slot. A target holds no state of its own, so each call reads or writes the
 * store directly.
 */
package com.taldevik.launcher.ui

import android.content.Context

import com.taldevik.launcher.frontend.AddedGameArt
import com.taldevik.launcher.frontend.AddedGameEdits
import com.taldevik.launcher.frontend.AddedGames
import com.taldevik.launcher.frontend.Library
import com.taldevik.launcher.frontend.LogoPosition
import com.taldevik.launcher.frontend.SteamGameArt

/** What the shared art-source picker drives, for an added game or a Steam
 *  game, so the picker itself needs no store branches. */
class ArtTarget(
    val name: String,
    val chosenRef: (Context, AddedGameArt.Slot) -> String?,
    val choices: (Context, AddedGameArt.Slot) -> AddedGameArt.Choices,
    val set: (Context, AddedGameArt.Slot, AddedGameArt.Option) -> Boolean,
    val reset: (Context, AddedGameArt.Slot) -> Unit,
    val position: (Context) -> LogoPosition.Value,
    val setPosition: (Context, LogoPosition.Value?) -> Boolean,
) {
    companion object {
        /**
         * For an added game, `chosenRef` takes the second element of the pair from `chosenSource`.
         * All edits are keyed by the game's folder path, not by the game object.
         */
        fun of(game: AddedGames.Game) = ArtTarget(
            name = game.name,
            chosenRef = { c, s -> AddedGameArt.chosenSource(c, game, s).second },
            choices = { c, s -> AddedGameArt.choices(c, game, s) },
            set = { c, s, o -> AddedGameEdits.setArt(c, game.folder.path, s, o) },
            reset = { c, s -> AddedGameEdits.resetArt(c, game.folder.path, s) },
            position = { c -> AddedGameEdits.logoPosition(c, game.folder.path) },
            setPosition = { c, p -> AddedGameEdits.setLogoPosition(c, game.folder.path, p) },
        )

        /**
         * For a Steam game, `chosenSource` is keyed by `appId`, while the other helpers receive
         * the whole game.
         */
        fun of(game: Library.SteamGame) = ArtTarget(
            name = game.name,
            chosenRef = { c, s -> SteamGameArt.chosenSource(c, game.appId, s).second },
            choices = { c, s -> SteamGameArt.choices(c, game, s) },
            set = { c, s, o -> SteamGameArt.choose(c, game, s, o) },
            reset = { c, s -> SteamGameArt.reset(c, game, s) },
            position = { c -> SteamGameArt.position(c, game) },
            setPosition = { c, p -> SteamGameArt.setPosition(c, game, p) },
        )
    }
}
