/*
 * Every accessor opens the "session" SharedPreferences and reads one key with a fixed default, so
 * an absent key always reads as that default. Setters go through put, which applies the edit
 * asynchronously. Some values are encoded: the Fusion HUD position as "x,y", texture filtering and
 * folder binds as JSON objects, and per-folder or per-slot values under keys built from the folder
 * path. steamRoot maps the client architecture to the same install folders that OfflineMode edits.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.content.SharedPreferences
import android.content.pm.ActivityInfo
import com.taldevik.launcher.runtime.LinuxRuntime
import org.json.JSONObject
import java.io.File

/**
 * The launcher's settings and small remembered values, in the "session" preferences.
 * A setting that [SettingsReset] lists is stored under the key it lists, so a reset removes
 * it; remembered values (dismissals, ids, library choices) use keys outside that list.
 */
object SessionPrefs {

    /** The store sort orders, in the order the sort menu offers them. */
    val STORES_SORTS = listOf(
        "recentlyInstalled", "titleAsc", "titleDesc", "sizeAsc", "sizeDesc", "lastPlayed", "releaseDate",
    )

    /**
     * Every reader and writer here goes through this one store. Android returns a cached instance
     * for the same name, so calling this on every access is cheap.
     */
    fun sessionPrefs(context: Context): SharedPreferences =
        context.getSharedPreferences("session", Context.MODE_PRIVATE)

    /**
     * Also falls back to default when getString yields null, so callers always get a non-null
     * string.
     */
    private fun string(context: Context, key: String, default: String): String =
        sessionPrefs(context).getString(key, default) ?: default

    /**
     * apply() updates the in-memory values at once and writes to disk in the background. A read
     * right after the edit sees the new value, but the write may be lost if the process dies
     * first.
     */
    private fun put(context: Context, block: SharedPreferences.Editor.() -> Unit) =
        sessionPrefs(context).edit().apply(block).apply()

    // Display and layout

    fun orientation(context: Context): Int =
        sessionPrefs(context).getInt("orientation", ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)

    /**
     * Rail labels are shown until the user turns them off.
     */
    fun railLabels(context: Context): Boolean = sessionPrefs(context).getBoolean("railLabels", true)
    fun setRailLabels(context: Context, shown: Boolean) = put(context) { putBoolean("railLabels", shown) }

    /**
     * Reads 2 until set; the setter stores any Int as given, without checking its range.
     */
    fun libraryCardLevel(context: Context): Int = sessionPrefs(context).getInt("libraryCardLevel", 2)
    fun setLibraryCardLevel(context: Context, level: Int) = put(context) { putInt("libraryCardLevel", level) }

    fun libraryShowTitle(context: Context): Boolean = sessionPrefs(context).getBoolean("libraryShowTitle", true)
    fun setLibraryShowTitle(context: Context, shown: Boolean) = put(context) { putBoolean("libraryShowTitle", shown) }

    fun libraryShowSize(context: Context): Boolean = sessionPrefs(context).getBoolean("libraryShowSize", true)
    fun setLibraryShowSize(context: Context, shown: Boolean) = put(context) { putBoolean("libraryShowSize", shown) }

    /**
     * Unlike the other library toggles, uninstalled games are hidden until this is turned on.
     */
    fun libraryShowUninstalled(context: Context): Boolean = sessionPrefs(context).getBoolean("libraryShowUninstalled", false)
    fun setLibraryShowUninstalled(context: Context, shown: Boolean) =
        put(context) { putBoolean("libraryShowUninstalled", shown) }

    // HUDs

    fun hudEnabled(context: Context): Boolean = sessionPrefs(context).getBoolean("hud", false)
    /**
     * Stored under "hud", not under the accessor's name.
     */
    fun setHudEnabled(context: Context, on: Boolean) = put(context) { putBoolean("hud", on) }

    /** Where the Fusion HUD was dragged to, or null before it was ever moved. */
    fun fusionHudPosition(context: Context): Pair<Float, Float>? {
        // Example: "120.5,300.0" gives 120.5 to 300.0. The empty default, a missing comma or an
        // extra part fails the size check, and an unparsable half returns null, so a damaged value
        // reads as never moved.
        val (x, y) = string(context, "fusionHudPos", "").split(',').takeIf { it.size == 2 } ?: return null
        return (x.toFloatOrNull() ?: return null) to (y.toFloatOrNull() ?: return null)
    }

    /**
     * Float's string form always uses '.' and never a comma, whatever the locale, so
     * fusionHudPosition can split on the comma and parse both halves back.
     */
    fun setFusionHudPosition(context: Context, x: Float, y: Float) = put(context) { putString("fusionHudPos", "$x,$y") }

    /** "off", "simple" or "advanced". */
    fun memoryHud(context: Context): String = string(context, "memoryHud", "off")
    /**
     * The mode is stored as given; nothing here checks that it is one of the three values.
     */
    fun setMemoryHud(context: Context, mode: String) = put(context) { putString("memoryHud", mode) }

    // GPU drivers

    /** "auto" lets the launcher pick the drivers; "manual" keeps the ones chosen. */
    fun gpuDriverMode(context: Context): String = string(context, "gpuDriverMode", "auto")

    /** The Android-side Vulkan driver; "" is the system driver. */
    fun androidDriver(context: Context): String = string(context, "androidDriver", "")
    /**
     * An empty id stands for the system driver, so storing "" switches back to it.
     */
    fun setAndroidDriver(context: Context, id: String) = put(context) { putString("androidDriver", id) }

    /** The Linux-side Vulkan driver; "" is the default one. */
    fun linuxDriver(context: Context): String = string(context, "linuxDriver", "")
    /**
     * An empty id stands for the default Linux driver, as with androidDriver.
     */
    fun setLinuxDriver(context: Context, id: String) = put(context) { putString("linuxDriver", id) }

    /** Drivers the launcher installed by itself, so it may remove them again. */
    fun gpuAutoInstalled(context: Context): Set<String> =
        sessionPrefs(context).getStringSet("gpuAutoInstalled", null)?.toSet() ?: emptySet()

    /**
     * Replaces the whole set. To add one id, read gpuAutoInstalled, add the id and write the
     * result back.
     */
    fun setGpuAutoInstalled(context: Context, ids: Set<String>) = put(context) { putStringSet("gpuAutoInstalled", ids) }

    /** "auto", "on" or "off". */
    fun tpUbwcMode(context: Context): String = string(context, "tpUbwcMode", "auto")

    /** HDR for the game or client with this scope ("steam" for the Steam client). */
    fun hdr(context: Context, scope: String): Boolean = sessionPrefs(context).getBoolean("hdr.$scope", false)

    /** Texture filtering chosen per game, by game scope. */
    fun gameTextureFiltering(context: Context): Map<String, String> {
        // A stored value that is not valid JSON reads as an empty object, so a damaged entry drops
        // all per-game choices instead of throwing.
        val json = runCatching { JSONObject(string(context, "gameTextureFiltering", "{}")) }
            .getOrElse { JSONObject() }
        // Each key of the JSON object maps to its value as text.
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    // Session and guest

    fun gameThreadHints(context: Context): Boolean = sessionPrefs(context).getBoolean("gameThreadHints", false)
    /**
     * Off until the user turns it on.
     */
    fun setGameThreadHints(context: Context, on: Boolean) = put(context) { putBoolean("gameThreadHints", on) }

    /**
     * There is no setter here; the value reads false until something writes "prootNoSeccomp".
     */
    fun prootNoSeccomp(context: Context): Boolean = sessionPrefs(context).getBoolean("prootNoSeccomp", false)

    fun wifiDiscoveryEnabled(context: Context): Boolean = sessionPrefs(context).getBoolean("wifiDiscovery", false)
    /**
     * Stored under "wifiDiscovery", so the accessor and the key names differ.
     */
    fun setWifiDiscoveryEnabled(context: Context, on: Boolean) = put(context) { putBoolean("wifiDiscovery", on) }

    /** Stored at once; true when the value was written. */
    fun setGameDebugLogsEnabled(context: Context, enabled: Boolean): Boolean =
        sessionPrefs(context).edit().putBoolean("gameDebugLogsEnabled", enabled).commit()

    /** The Steam client the session runs: "arm64" or "x86_64". */
    fun activeSteamClientArch(context: Context): String = string(context, "steamClientArch", "arm64")

    // Storage

    /** The games drive: "off", "" to pick the removable drive, or a folder. */
    fun gameStorage(context: Context): String = string(context, "gameStorage", "")

    /** Where store installs go by default: "ask", "internal" or "external". */
    fun defaultStorage(context: Context): String = string(context, "defaultStorage", "ask")
    /**
     * kind is stored unchecked against the three documented values.
     */
    fun setDefaultStorage(context: Context, kind: String) = put(context) { putString("defaultStorage", kind) }

    /** The folder "external" stands for when one was chosen; "" for the detected volume. */
    fun defaultStorageFolder(context: Context): String = string(context, "defaultStorageFolder", "")
    /**
     * Setting a folder makes "external" mean that folder instead of the detected volume.
     */
    fun setDefaultStorageFolder(context: Context, path: String) = put(context) { putString("defaultStorageFolder", path) }
    /**
     * Removing the key makes defaultStorageFolder fall back to "", so the detected volume is used
     * again.
     */
    fun clearDefaultStorageFolder(context: Context) = put(context) { remove("defaultStorageFolder") }

    /** The install root last chosen for store installs, by path; "" when none was. */
    fun storesInstallTarget(context: Context): String = string(context, "storesInstallTarget", "")
    /**
     * The path is stored as given; "" reads the same as no choice.
     */
    fun setStoresInstallTarget(context: Context, path: String) = put(context) { putString("storesInstallTarget", path) }

    /** The store download speed tier's id (see StoreDownloadTier). */
    fun gameStoresSpeedTier(context: Context): String = string(context, "gameStoresSpeedTier", "normal")
    /**
     * The tier id is stored unchecked; "normal" is read only while nothing was stored.
     */
    fun setGameStoresSpeedTier(context: Context, id: String) = put(context) { putString("gameStoresSpeedTier", id) }

    /** Whether the stores open on their Games tab rather than the storefront. */
    fun storesOpenGamesTab(context: Context): Boolean = sessionPrefs(context).getBoolean("storesOpenTab", false)
    /**
     * The key is "storesOpenTab", not the accessor's name, so saved choices are found only under
     * that key.
     */
    fun setStoresOpenGamesTab(context: Context, on: Boolean) = put(context) { putBoolean("storesOpenTab", on) }

    fun storesShowMature(context: Context): Boolean = sessionPrefs(context).getBoolean("storesShowMature", false)
    /**
     * Mature titles stay hidden until this is set to true.
     */
    fun setStoresShowMature(context: Context, shown: Boolean) = put(context) { putBoolean("storesShowMature", shown) }

    /** The order of the store games, one of [STORES_SORTS]. */
    fun storesSort(context: Context): String = string(context, "storesSort", STORES_SORTS.first())
    /**
     * The sort is stored unchecked. storesSort returns whatever was saved, and falls back to
     * recentlyInstalled only when nothing was saved.
     */
    fun setStoresSort(context: Context, sort: String) = put(context) { putString("storesSort", sort) }

    /** How many store downloads run at once. */
    fun gameStoresParallel(context: Context): Int = sessionPrefs(context).getInt("gameStoresParallel", 1)
    /**
     * count is stored as given; the default of 1 applies only when nothing was stored.
     */
    fun setGameStoresParallel(context: Context, count: Int) = put(context) { putInt("gameStoresParallel", count) }

    /** The install language for store games; "" follows the app language. */
    fun storesInstallLanguage(context: Context): String = string(context, "storesInstallLanguage", "")

    /** Host folders shown to the guest, host path to guest path. */
    fun gameFolderBinds(context: Context): Map<String, String> {
        // Keys are host paths and values guest paths. Invalid JSON reads as no binds at all.
        val json = runCatching { JSONObject(string(context, "gameFolderBinds", "{}")) }
            .getOrElse { JSONObject() }
        return json.keys().asSequence().associateWith { json.optString(it) }
    }

    /** The ROMs folder; "" when none is set. */
    fun romsDir(context: Context): String = string(context, "romsDir", "")
    /**
     * "" clears the ROMs folder, since romsDir treats "" as none set.
     */
    fun setRomsDir(context: Context, path: String) = put(context) { putString("romsDir", path) }

    /** True when the user turned the slow USB drive warning off for good. */
    fun slowUsbWarningOff(context: Context): Boolean = sessionPrefs(context).getBoolean("slowUsbWarningOff", false)
    /**
     * Once stored as true, the slow USB warning stays off until it is set back to false.
     */
    fun setSlowUsbWarningOff(context: Context, off: Boolean) = put(context) { putBoolean("slowUsbWarningOff", off) }

    /** Keys of the slow drives already warned about. */
    fun slowUsbDismissed(context: Context): Set<String> =
        sessionPrefs(context).getStringSet("slowUsbDismissed", null)?.toSet() ?: emptySet()

    /**
     * Replaces the whole set of dismissed drive keys, so callers add a key by writing the old set
     * plus it.
     */
    fun setSlowUsbDismissed(context: Context, keys: Set<String>) =
        put(context) { putStringSet("slowUsbDismissed", keys) }

    // Added games

    /** The Steam shortcut id of the added game in [folder]; [default] is kept as its id when it has none yet. */
    fun addedGameAppId(context: Context, folder: String, default: Long): Long {
        // Example: the first call for a folder with default 42 stores and returns 42, and later
        // calls return 42 whatever default they pass.
        addedGameStoredAppId(context, folder)?.let { return it }
        // The id is written with apply(), so it is already readable in memory when this returns.
        put(context) { putLong("addedGameAppId.$folder", default) }
        return default
    }

    /** The id kept for the added game in [folder], or null when none was. */
    fun addedGameStoredAppId(context: Context, folder: String): Long? {
        val prefs = sessionPrefs(context)
        // contains is checked first because getLong needs a default, so a stored 0 is told apart
        // from no value.
        return if (prefs.contains("addedGameAppId.$folder")) prefs.getLong("addedGameAppId.$folder", 0L) else null
    }

    /** Where the art in one slot of an added game came from; "" when nothing was chosen. */
    fun addedGameArtSource(context: Context, folder: String, slot: String): String =
        string(context, "addedGameArtSource.$slot.$folder", "")

    /** Where the art in one slot of an added game came from. */
    fun setAddedGameArtSource(context: Context, folder: String, slot: String, source: String) =
        put(context) { putString("addedGameArtSource.$slot.$folder", source) }

    fun battleNetNoSteamSet(context: Context): Boolean = sessionPrefs(context).getBoolean("battleNetNoSteamSet", false)
    /**
     * The setter takes no value and always writes true.
     */
    fun setBattleNetNoSteamSet(context: Context) = put(context) { putBoolean("battleNetNoSteamSet", true) }

    // Boot movie

    fun bootMovie(context: Context): String = string(context, "bootMovie", BootMovie.TALDEVIK_30)
    /**
     * The id is stored as given; BootMovie.TALDEVIK_30 is read only while nothing was stored.
     */
    fun setBootMovie(context: Context, id: String) = put(context) { putString("bootMovie", id) }

    /** True when a movie was picked here and is still to be handed to Steam. */
    fun bootMovieApplyNext(context: Context): Boolean = sessionPrefs(context).getBoolean("bootMovieApplyNext", false)
    /**
     * Set when a movie is picked here and cleared once it has been handed to Steam, so the pending
     * state survives restarts.
     */
    fun setBootMovieApplyNext(context: Context, pending: Boolean) =
        put(context) { putBoolean("bootMovieApplyNext", pending) }

    fun bootMovieCustomName(context: Context): String? = sessionPrefs(context).getString("bootMovieCustomName", null)
    fun setBootMovieCustomName(context: Context, name: String?) = put(context) {
        // Passing null removes the key, so bootMovieCustomName reads null again rather than an
        // empty name.
        if (name == null) remove("bootMovieCustomName") else putString("bootMovieCustomName", name)
    }

    /** The movie path Steam's config named when last looked at. */
    fun bootMovieSteamSeen(context: Context): String? = sessionPrefs(context).getString("bootMovieSteamSeen", null)
    /**
     * The remembered path is compared later with what Steam's config names, to notice when the
     * movie was changed outside the launcher.
     */
    fun setBootMovieSteamSeen(context: Context, path: String) = put(context) { putString("bootMovieSteamSeen", path) }

    fun bootMovieSound(context: Context): Boolean = sessionPrefs(context).getBoolean("bootMovieSound", true)
    /**
     * The movie plays with sound unless this is set to false.
     */
    fun setBootMovieSound(context: Context, on: Boolean) = put(context) { putBoolean("bootMovieSound", on) }

    /** 0-100. */
    fun bootMovieVolume(context: Context): Int = sessionPrefs(context).getInt("bootMovieVolume", 100)
    /**
     * Stored unchecked; the 0-100 range is not enforced here.
     */
    fun setBootMovieVolume(context: Context, volume: Int) = put(context) { putInt("bootMovieVolume", volume) }

    /** Seconds of the movie played; 0 plays all of it. */
    fun bootMovieSeconds(context: Context): Int = sessionPrefs(context).getInt("bootMovieSeconds", 0)
    /**
     * 0 is the stored default and means the whole movie plays.
     */
    fun setBootMovieSeconds(context: Context, seconds: Int) = put(context) { putInt("bootMovieSeconds", seconds) }

    /** The Steam install of the client for [arch] ("arm64" or "x86_64") inside the Linux root. */
    fun steamRoot(context: Context, arch: String): File = File(
        LinuxRuntime.rootDir(context),
        if (arch == "x86_64") "root/.taldevik-x64/.local/share/Steam" else "root/.local/share/Steam",
    )

    /** The Steam install of the client the session runs. */
    fun activeSteamRoot(context: Context): File = steamRoot(context, activeSteamClientArch(context))
}
