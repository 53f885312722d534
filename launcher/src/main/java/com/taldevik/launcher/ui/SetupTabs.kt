package com.taldevik.launcher.ui

/**
 * Flags telling Setup which tab to open.
 */
object SetupTabs {
    /**
     * Both start false, so Setup opens its default tab.
     */
    var openLauncher = false
    var openOverview = false
}
