package com.taldevik.launcher.ui

/**
 * Actions the phone can drive on the headset, bundled so they travel to call sites
 * as a single parameter.
 */
class GlassesPhoneActions(
    val onRecenter: (() -> Unit)?,
    val onRecenterJoyCons: (() -> Unit)?,
    val onSteamVrMenu: (() -> Unit)?,
    val onSwitchSticks: (() -> Unit)?,
    val controllers: String?,
    val onNextControllers: (() -> Unit)?,
    val onKeyboard: () -> Unit,
    val onSessionMenu: () -> Unit,
    val onStopSteamVr: (() -> Unit)?,
    val brightness: Int,
    val brightnessMax: Int,
    val onBrightness: ((Int) -> Unit)?,
)
