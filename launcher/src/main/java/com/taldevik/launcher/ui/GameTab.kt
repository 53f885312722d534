/*
 * Declares five tab values, ABOUT through INSTALL, with no data.
 */
package com.taldevik.launcher.ui

enum class GameTab { ABOUT, ACHIEVEMENTS, LAUNCH, SAVES, INSTALL }
