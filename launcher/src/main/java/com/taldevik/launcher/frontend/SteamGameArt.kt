/*
 * Keeps per-game artwork choices for Steam library games under filesDir/steam-art/<appId> and
 * mirrors them into Steam's grid through SteamGrid and SteamLiveShortcuts. Each slot has a chosen
 * image file, found through AddedGameArt.chosen, and a "source-<key>" text file holding
 * "group|full". choose and reset run under SteamGrid.lock and push to the grid before changing
 * local files, so a failed grid write keeps the previous choice. withOverrides and describe read
 * these files to put user art in place of Steam's defaults for display.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.SteamLiveShortcuts
import java.io.File

/**
 * User-set artwork overrides for Steam library games (cover, background, wide
 * capsule, icon, logo) — chosen through AddedGameArt's option flow, but written into
 * Steam's own grid cache (via [SteamGrid]).
 */
object SteamGameArt {
    internal fun dir(context: Context, appId: Int) = File(context.filesDir, "steam-art/$appId")
    private fun sourceFile(context: Context, appId: Int, slot: AddedGameArt.Slot) =
        File(dir(context, appId), "source-${slot.key}")

    /**
     * An empty value deletes the record instead of writing an empty file; chosenSource then reads
     * it as ("", "").
     */
    internal fun setSource(context: Context, appId: Int, slot: AddedGameArt.Slot, value: String) {
        val file = sourceFile(context, appId, slot)
        // The per-game folder may not exist yet, so it is created before writing.
        if (value.isEmpty()) file.delete() else { file.parentFile?.mkdirs(); file.writeText(value) }
    }

    fun chosenFile(context: Context, appId: Int, slot: AddedGameArt.Slot): File? =
        AddedGameArt.chosen(dir(context, appId), slot)

    /** The displayed game with any user artwork override substituted for the Steam default. */
    fun withOverrides(context: Context, game: Library.SteamGame): Library.SteamGame {
        // Games from the "added" library come back unchanged, and the directory check skips four
        // file lookups for games never customised; the wide slot has no field here and is not
        // applied.
        if (game.library == "added" || !dir(context, game.appId).isDirectory) return game
        val cover = chosenFile(context, game.appId, AddedGameArt.Slot.COVER)
        val hero = chosenFile(context, game.appId, AddedGameArt.Slot.BACKGROUND)
        val icon = chosenFile(context, game.appId, AddedGameArt.Slot.ICON)
        val logo = chosenFile(context, game.appId, AddedGameArt.Slot.LOGO)
        // With no override the same instance is returned rather than a copy.
        if (cover == null && hero == null && icon == null && logo == null) return game
        return Library.SteamGame(
            appId = game.appId,
            name = game.name,
            art = cover ?: game.art,
            library = game.library,
            gameId = game.gameId,
            hero = hero ?: game.hero,
            lastPlayed = game.lastPlayed,
            gameFiles = game.gameFiles,
            protonPrefix = game.protonPrefix,
            icon = icon ?: game.icon,
            source = game.source,
            storeId = game.storeId,
            logo = logo ?: game.logo,
        )
    }

    /** The stored (group, full) pair for the chosen [slot], or both empty when nothing is chosen. */
    fun chosenSource(context: Context, appId: Int, slot: AddedGameArt.Slot): Pair<String, String> {
        val raw = sourceFile(context, appId, slot).takeIf { it.isFile }?.readText()?.trim().orEmpty()
        // A missing file gives ("", ""). Example: "grid|abc" splits into ("grid", "abc"); text
        // with no '|' gives (text, "").
        return raw.substringBefore('|') to raw.substringAfter('|', "")
    }

    /** The current resolved art for each slot of [game]. */
    fun describe(context: Context, game: Library.SteamGame): List<AddedGameArt.SlotState> {
        val cache = File(SessionPrefs.activeSteamRoot(context), "appcache/librarycache")
        val bestGame = withOverrides(context, game)
        return AddedGameArt.Slot.values().map { slot ->
            val override = chosenFile(context, game.appId, slot)
            if (override != null) {
                // An override with no recorded group is labelled "file".
                val source = chosenSource(context, game.appId, slot).first.ifEmpty { "file" }
                AddedGameArt.SlotState(slot, override, source, true)
            } else {
                // Cover, background and icon defaults come from the game record, while wide and
                // logo are looked up by filename in Steam's library cache under the active Steam
                // root.
                val default: File? = when (slot) {
                    AddedGameArt.Slot.COVER -> bestGame.art
                    AddedGameArt.Slot.WIDE ->
                        Library.steamCacheImage(cache, game.appId, listOf("library_header.jpg", "header.jpg"))
                    AddedGameArt.Slot.BACKGROUND -> bestGame.hero
                    AddedGameArt.Slot.ICON -> bestGame.icon
                    AddedGameArt.Slot.LOGO -> Library.steamCacheImage(cache, game.appId, listOf("logo.png"))
                }
                // false marks the art as not user-chosen; the source is "steam" only when a
                // default file was found.
                AddedGameArt.SlotState(slot, default, if (default != null) "steam" else "", false)
            }
        }
    }

    /** Loads the Steam and SteamGridDB options for [slot]. */
    fun choices(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot): AddedGameArt.Choices {
        val options = mutableListOf<AddedGameArt.Option>()
        // Steam's own option, when AddedGameArt offers one, is listed before the remote results;
        // the sgdb-id file in the game folder is passed along to sgdbChoices.
        AddedGameArt.steamOption(game.appId.toString(), slot)?.let { options.add(it) }
        val (sgdb, status) = AddedGameArt.sgdbChoices(context, File(dir(context, game.appId), "sgdb-id"), game.appId, game.name, slot)
        options.addAll(sgdb)
        return AddedGameArt.Choices(options, status)
    }

    /** Stores the chosen option and swaps it into the Steam grid cache. */
    fun choose(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot, option: AddedGameArt.Option): Boolean = synchronized(SteamGrid.lock) {
        val folder = dir(context, game.appId)
        // The new file is stored first and deleted if the push fails, so the older choice
        // survives; older files are dropped and the source recorded only after success.
        val incoming = AddedGameArt.storeNew(folder, slot, option) ?: return@synchronized false
        if (!push(context, game, slot, incoming)) { incoming.delete(); return@synchronized false }
        AddedGameArt.dropOlder(folder, slot, incoming)
        setSource(context, game.appId, slot, "${option.group}|${option.full}")
        true
    }

    fun reset(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot) = synchronized(SteamGrid.lock) {
        // When the grid write fails, reset returns without deleting the local override or clearing
        // its source.
        if (!push(context, game, slot, null)) return@synchronized
        chosenFile(context, game.appId, slot)?.delete()
        setSource(context, game.appId, slot, "")
    }

    /**
     * Falls back to LogoPosition.DEFAULT when SteamGrid returns no stored position.
     */
    fun position(context: Context, game: Library.SteamGame): LogoPosition.Value =
        SteamGrid.position(SteamGrid.target(game, context)) ?: LogoPosition.DEFAULT

    fun setPosition(context: Context, game: Library.SteamGame, value: LogoPosition.Value?): Boolean {
        val target = SteamGrid.target(game, context)
        if (!SteamGrid.writePosition(context, target, value)) return false
        // The live shortcut update is handed to AddedGamesPublisher.later only after the grid
        // write succeeded.
        AddedGamesPublisher.later(context) { SteamLiveShortcuts.setLogoPosition(context, game.appId, value) }
        return true
    }

    /** Needs [SteamGrid.lock] held by the caller. */
    private fun push(context: Context, game: Library.SteamGame, slot: AddedGameArt.Slot, file: File?): Boolean {
        val type = slot.assetType ?: return true // slots without a Steam asset type have nothing to push
        // reset passes a null file here, and that null also goes to SteamLiveShortcuts.setArt.
        if (!SteamGrid.write(context, SteamGrid.target(game, context), slot, file)) return false
        AddedGamesPublisher.later(context) { SteamLiveShortcuts.setArt(context, game.appId, type, file) }
        return true
    }
}
