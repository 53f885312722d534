/*
 * Applies the user's art and logo-position edits to an added game. Each method resolves the game
 * again from its folder with AddedGames.single and writes to Steam's grid through SteamGrid. On
 * success it queues the change for the running client through AddedGamesPublisher.later. Art edits
 * hold SteamGrid.lock, so the stored files, the grid and the saved source change together.
 * Logo-position edits do not take that lock.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.SteamLiveShortcuts
import java.io.File

/**
 * Changes the user makes to an added game, keyed by its folder: its art and its logo position.
 * Each change goes to the game's art folder, to Steam's grid and to the running Steam client.
 */
object AddedGameEdits {

    /** Makes [option] the image of [slot]; false when the game is gone or the image could not be stored. */
    fun setArt(context: Context, folderPath: String, slot: AddedGameArt.Slot, option: AddedGameArt.Option): Boolean =
        synchronized(SteamGrid.lock) {
            val game = AddedGames.single(context, folderPath) ?: return@synchronized false
            val dir = AddedGameArt.cacheDir(context, game)
            // The new image is stored beside the current one, and this returns false when it
            // cannot be fetched or stored.
            val incoming = AddedGameArt.storeNew(dir, slot, option) ?: return@synchronized false
            // The previous image stays the current one until the grid has the new one.
            if (!SteamGrid.write(context, SteamGrid.target(game, context), slot, incoming)) {
                // On grid failure the new file is deleted, so the older image is the
                // highest-numbered one again.
                incoming.delete()
                return@synchronized false
            }
            // Older images go only once the grid holds the new one.
            AddedGameArt.dropOlder(dir, slot, incoming)
            // Saved as "group|full", the form chosenSource splits.
            SessionPrefs.setAddedGameArtSource(context, folderPath, slot.key, "${option.group}|${option.full}")
            publish(context, game, slot, incoming)
            true
        }

    /** Drops the chosen image of [slot]; kept when the grid could not be emptied. */
    fun resetArt(context: Context, folderPath: String, slot: AddedGameArt.Slot) {
        synchronized(SteamGrid.lock) {
            val game = AddedGames.single(context, folderPath) ?: return
            // The grid is emptied first, and nothing else changes if that fails.
            if (!SteamGrid.write(context, SteamGrid.target(game, context), slot, null)) return
            // Deletes the highest-numbered image, the one chosen reports as current.
            AddedGameArt.chosen(AddedGameArt.cacheDir(context, game), slot)?.delete()
            // An empty source reads back as ("", "") in chosenSource.
            SessionPrefs.setAddedGameArtSource(context, folderPath, slot.key, "")
            publish(context, game, slot, null)
        }
    }

    /** The logo position of the game, or the default one when none is set. */
    fun logoPosition(context: Context, folderPath: String): LogoPosition.Value =
        AddedGames.single(context, folderPath)?.let { SteamGrid.position(SteamGrid.target(it, context)) }
            ?: LogoPosition.DEFAULT

    /** Sets the logo position, or takes it out for null. */
    fun setLogoPosition(context: Context, folderPath: String, value: LogoPosition.Value?): Boolean {
        val game = AddedGames.single(context, folderPath) ?: return false
        if (!SteamGrid.writePosition(context, SteamGrid.target(game, context), value)) return false
        // The client call takes the shortcut id as a signed Int. With the top bit set, an id such
        // as 0x80000001 becomes -2147483647.
        AddedGamesPublisher.later(context) { SteamLiveShortcuts.setLogoPosition(context, game.appId.toInt(), value) }
        return true
    }

    private fun publish(context: Context, game: AddedGames.Game, slot: AddedGameArt.Slot, file: File?) {
        // Slots without a Steam asset type, such as ICON, are only changed on the grid.
        val type = slot.assetType ?: return
        AddedGamesPublisher.later(context) { SteamLiveShortcuts.setArt(context, game.appId.toInt(), type, file) }
    }
}
