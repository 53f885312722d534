/*
 * Resets the launcher's stored settings to their defaults in one pass and reports whether the
 * steps it checks succeeded. resetAll first turns game debug logs off and gives up at once if that
 * fails. It then removes the session keys that isSessionSetting matches and resets the controller,
 * UI, frame generation, touch, download source and agent settings. With gameProfiles it also
 * gathers game scopes from three sources and resets each one. Later failures only set ok to false
 * and log a warning, so the remaining steps still run.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.agent.AgentAccess
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.GameEnvironment
import com.taldevik.launcher.input.ControllerPrefs
import com.taldevik.launcher.runtime.LinuxRuntime

/**
 * Restores the default settings. Session settings in the shared "session"
 * preferences are removed key by key, the "app-ui" and "frame_gen" preference
 * files are cleared wholesale, and only the listed keys of "steam_touch" go.
 */
object SettingsReset {

    private const val TAG = "SettingsReset"

    private val STEAM_TOUCH_KEYS = listOf("feedback", "autoFade", "gyro", "shake")

    /**
     * Resets every setting; with [gameProfiles] the per-game profiles go too.
     * Returns whether everything could be cleared.
     */
    fun resetAll(
        context: Context,
        gameProfiles: Boolean,
        gameScopes: Collection<String> = emptyList(),
    ): Boolean {
        // Returning false here, before anything else is touched, leaves every other setting as it
        // was.
        if (!SessionPrefs.setGameDebugLogsEnabled(context, false)) return false
        var ok = true

        val session = context.getSharedPreferences("session", Context.MODE_PRIVATE)
        // Keys are gathered from session.all first, then removed through one editor and written in
        // a single commit. Any key that isSessionSetting rejects stays in the file.
        val featureKeys = session.all.keys.filter { isSessionSetting(it) }
        val sessionEditor = session.edit()
        featureKeys.forEach(sessionEditor::remove)
        sessionEditor.commit()

        ControllerPrefs.resetAll(context)
        context.getSharedPreferences("app-ui", Context.MODE_PRIVATE).edit().clear().commit()
        context.getSharedPreferences("frame_gen", Context.MODE_PRIVATE)
            .edit().clear().commit()

        // Unlike app-ui and frame_gen, this file is not cleared; only the four keys in
        // STEAM_TOUCH_KEYS are removed, and its other keys survive.
        val touchEditor = context.getSharedPreferences("steam_touch", Context.MODE_PRIVATE).edit()
        STEAM_TOUCH_KEYS.forEach(touchEditor::remove)
        touchEditor.commit()

        DownloadSource.reset(context)
        AgentAccess.setCommandsEnabled(context, false)
        if (gameProfiles) {
            val scopes = buildSet {
                // Scopes from the caller, the stored game environments and the
                // per-game texture filtering preference.
                addAll(gameScopes)
                // If the read throws, it adds no scopes instead of stopping the reset.
                addAll(
                    runCatching { GameEnvironmentStore.read(context).games.keys }
                        .getOrDefault(emptySet())
                )
                addAll(SessionPrefs.gameTextureFiltering(context).keys)
            }.filter { it.isNotEmpty() && GameEnvironment.validScope(it) }.toSet()
            scopes.forEach { scope ->
                runCatching { GameProfileManager.reset(context, scope) }.onFailure {
                    // One failing scope marks the result false, but the loop goes on resetting the
                    // remaining scopes.
                    ok = false
                    Log.w(TAG, "Could not reset the profile of $scope", it)
                }
            }
            session.edit().remove("gameTextureFiltering").commit()
            runCatching {
                // Keeps the rest of the stored environment and saves it back with an empty games
                // map.
                GameEnvironmentStore.save(
                    context,
                    GameEnvironmentStore.read(context).copy(games = emptyMap()),
                )
            }.onFailure {
                ok = false
                Log.w(TAG, "Could not clear the Default profile's environment", it)
            }
        }
        // This runs after the session keys, including "questDefaultsV1" and "quest2DefaultsV1", have
        // been removed.
        QuestExperimental.initialize(context)
        // This step and the publish below run even after earlier failures; ok records each
        // failure.
        runCatching { OfflineMode.apply(context, LinuxRuntime.rootDir(context)) }.onFailure {
            ok = false
            Log.w(TAG, "Could not turn offline mode off", it)
        }
        runCatching { GameEnvironmentStore.publish(context) }.onFailure {
            ok = false
            Log.w(TAG, "Could not update game environment", it)
        }
        Log.i(TAG, "settings reset (game profiles: $gameProfiles, ok: $ok)")
        return ok
    }

    /**
     * Exact key names that count as session settings. Any other exact key in the session file is
     * kept by resetAll.
     */
    internal val SESSION_KEYS = setOf(
        "orientation", "launcherFullscreen", "animations", "theme", "runSteamAtStartup", "addedGamesArt",
        "dualScreenMode", "dualScreenLauncher", "dualScreenSessionControls", "gameStoresEnabled", "gameStoresSpeedTier", "gameStoresParallel", "storesOpenTab", "storesShowMature", "storesInstallLanguage",
        "hud", "hudDeck", "hudFps", "hudBattery", "hudGraph", "hudColor", "hudOpacity", "fusionHud", "fusionHudPos",
        "backActionsInverted", "backDoubleTapMs", "touch", "osc", "shape", "steamController",
        "gamepadLeft", "gamepadRight", "pipAutoEnter", "unfoldedControls", "unfoldedControlsWithController", "stretch16x9", "picturePosition", "railLabels",
        "gpuDriverMode", "androidDriver", "linuxDriver", "linuxDriver.steam", "linuxDriver.desktop",
        "tuSysmem", "glThread", "noGlError", "zinkLazy", "mangoapp", "gpuClockPin", "gamescopeRealtime", "ramCapMb",
        "vramCapMb", "zramClient", "directAudio", "mic", "wifiDiscovery", "clientCpusOverride",
        "clientCpus", "gameCpus", "noXalia",
        "fastSync", "fsyncFirst", "syncFallback", "prootNoSeccomp", "prootFastPath", "cursorComposite",
        "guestHostname", "fexPreset", "forceSsbs", "logs", "gameDebugLogsEnabled", "storageDiagnostics", "upscaler", "upscaleSharpness", "screenEffects",
        "textureAnisotropy", "textureLodBias", "steamDownloadsInBackground", "steam_offline",
        "bootMovie", "bootMovieSound", "bootMovieVolume", "bootMovieSeconds", "bootMovieApplyNext",
        "bootMovieSteamSeen",
        "questDefaultsV1", "quest2DefaultsV1",
    )
    /**
     * Prefixes for families of keys. For example, "fpsLimit." matches "fpsLimit." followed by any
     * suffix, while a bare "fpsLimit" matches neither list.
     */
    internal val SESSION_PREFIXES = listOf(
        "resolutionCap.", "displayResolution.", "customRes.",
        "hdr.", "fpsLimit.", "performanceMode.",
        "suspendPolicy.",
    )

    /**
     * A key counts if it equals an entry of SESSION_KEYS or starts with any prefix. Matching is
     * case sensitive, so "Theme" is kept.
     */
    internal fun isSessionSetting(key: String) =
        key in SESSION_KEYS || SESSION_PREFIXES.any { key.startsWith(it) }
}
