/*
 * Keeps the VR-controller emulation settings in a StateFlow for the rest of the app to observe,
 * backed by the controller preferences. load reads both stored keys and publishes the result. Each
 * setter writes its one key and then copies the new value into the current settings, so observers
 * see the change without another load. Until load runs, the flow holds the defaults: no emulation,
 * and sticks that reach the game.
 */
package com.taldevik.launcher.input

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Which VR controllers the game controllers stand in for, and what their sticks do, stored in the
 * controller preferences.
 */
object VrControllers {
    enum class Emulate { OFF, INDEX, TOUCH, VIVE }

    data class Settings(
        val emulate: Emulate = Emulate.OFF,
        /** The sticks move the virtual hands instead of reaching the game. */
        val sticksMoveHands: Boolean = false,
    )

    private const val EMULATE = "vrEmulate"
    private const val STICKS_MOVE_HANDS = "vrSticksMoveHands"

    private val mutableSettings = MutableStateFlow(Settings())
    val settings: StateFlow<Settings> = mutableSettings.asStateFlow()

    fun load(context: Context): Settings {
        val prefs = ControllerPrefs.prefs(context)
        // An unknown stored name falls back to no emulation.
        val emulate = prefs.getString(EMULATE, null)
            ?.let { name -> Emulate.entries.firstOrNull { it.name == name } } ?: Emulate.OFF
        // Missing keys give the same defaults as Settings(), so a fresh install loads with
        // everything off.
        return Settings(emulate, prefs.getBoolean(STICKS_MOVE_HANDS, false))
            .also { mutableSettings.value = it }
    }

    fun setEmulate(context: Context, emulate: Emulate) {
        ControllerPrefs.prefs(context).edit().putString(EMULATE, emulate.name).apply()
        mutableSettings.value = mutableSettings.value.copy(emulate = emulate)
    }

    fun setSticksMoveHands(context: Context, on: Boolean) {
        ControllerPrefs.prefs(context).edit().putBoolean(STICKS_MOVE_HANDS, on).apply()
        mutableSettings.value = mutableSettings.value.copy(sticksMoveHands = on)
    }
}
