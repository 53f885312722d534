/*
 * Wraps a launch callback so that each launch first calls onClose, then passes the same app to
 * onLaunch.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp

internal class LaunchAndCloseHandler(
    private val onClose: () -> Unit,
    private val onLaunch: (HomeApp.LaunchableApp) -> Unit,
) : (HomeApp.LaunchableApp) -> Unit {
    override fun invoke(app: HomeApp.LaunchableApp) {
        onClose()
        onLaunch(app)
    }
}
