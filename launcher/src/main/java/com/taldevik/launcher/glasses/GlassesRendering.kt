package com.taldevik.launcher.glasses

import com.taldevik.launcher.gpu.Cardboard

/** Rendering decisions for the glasses; Android objects stay outside. */
object GlassesRendering {
    enum class Picture { FLAT, DUPLICATED, VIRTUAL_SCREEN, STEREO }

    fun native30HzAvailable(settings: GlassesSettings, state: GlassesState) =
        state.usable && state.supports30Hz && settings.gameOnGlasses

    fun refreshRates(settings: GlassesSettings, state: GlassesState): List<Int> = buildList {
        // 30 Hz is listed only when the glasses are usable, support it and games go to them.
        if (native30HzAvailable(settings, state)) add(30)
        add(60)
        if (state.sbs) {
            if (state.sbs90) add(90)
        } else {
            // 60 is already added, so only faster 2D rates are appended to avoid duplicates.
            addAll(state.rates2d.filter { it > 60 })
        }
    }

    /**
     * The glasses refresh to actually apply. A panel that cannot honour the
     * request falls back to the highest lower rate, or to 60.
     */
    fun outputHz(settings: GlassesSettings, state: GlassesState): Int {
        val requested = if (state.sbs) settings.sbsHz else settings.refreshHz
        return when {
            // A 30 Hz request checks 30 Hz availability first, so it never reaches the SBS or 2D
            // rules.
            requested == 30 -> if (native30HzAvailable(settings, state)) 30 else 60
            state.sbs && !state.sbs90 -> 60
            !state.sbs && requested !in state.rates2d ->
                state.rates2d.filter { it <= requested }.maxOrNull() ?: 60
            else -> requested
        }
    }

    /**
     * Display refresh capture is allowed to consider, or 0 for no limit.
     *
     * A 30 Hz target only applies once the panel actually runs at 30 Hz.
     */
    fun mirrorRefreshLimit(settings: GlassesSettings, state: GlassesState, outputActive: Boolean): Int {
        if (!state.usable || outputActive) return 0
        val outputHz = outputHz(settings, state)
        // Until the panel reports within 0.5 Hz of 30, capture is capped at 60; e.g. 59.9 Hz gives
        // 60.
        return if (outputHz == 30 && kotlin.math.abs(state.hz - 30f) >= 0.5f) 60 else outputHz
    }

    /** SteamVR alone is enough while the glasses are usable. */
    fun usesGlasses(state: GlassesState, outputActive: Boolean, steamVrRunning: Boolean) =
        outputActive || steamVrRunning && state.usable

    fun picture(settings: GlassesSettings, stereoDisplay: Boolean, steamVrRunning: Boolean) =
        when {
            // SteamVR forces stereo regardless of the picture3d setting.
            steamVrRunning -> Picture.STEREO
            settings.picture3d == 1 -> Picture.VIRTUAL_SCREEN
            settings.picture3d == 2 -> Picture.STEREO
            stereoDisplay -> Picture.DUPLICATED
            else -> Picture.FLAT
        }

    /** Cardboard renderer settings for the current glasses state. */
    fun cardboard(
        base: Cardboard, settings: GlassesSettings, state: GlassesState,
        outputActive: Boolean, steamVrRunning: Boolean,
    ): Cardboard {
        // Without the glasses, base is kept untouched except for the SteamVR case below.
        if (!usesGlasses(state, outputActive, steamVrRunning)) {
            // SteamVR without the glasses: enable cardboard with no viewer,
            // leaving an already enabled cardboard mode unchanged.
            return if (steamVrRunning && !base.enabled)
                base.copy(enabled = true, viewer = Cardboard.Viewer.NONE.id, source = Cardboard.SOURCE_SBS, mono = true)
            else base
        }
        val depth = picture(settings, state.sbs, steamVrRunning)
        // Returns the preset off state rather than a copy of base, so base settings are not kept.
        if (depth == Picture.FLAT) return Cardboard.OFF
        return Cardboard(
            enabled = true,
            source = when (depth) {
                Picture.STEREO -> 1
                Picture.DUPLICATED -> 2
                Picture.FLAT, Picture.VIRTUAL_SCREEN -> 0
            },
            viewer = Cardboard.Viewer.VITURE.id, ipdMm = base.ipdMm,
            screenWidthDm = settings.screenWidthDm,
            screenDistanceDm = settings.screenDistanceDm,
            headTracking = settings.headTracking && state.canControl &&
                (depth == Picture.VIRTUAL_SCREEN || steamVrRunning),
            mono = !state.sbs,
        )
    }
}
