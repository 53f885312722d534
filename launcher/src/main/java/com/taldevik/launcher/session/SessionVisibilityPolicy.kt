package com.taldevik.launcher.session

internal object SessionVisibilityPolicy {
    /**
     * Selects the visibility signal for the screen the streamed client is on.
     * The session is hidden unless the XR activity is visible, or the activity
     * is started and its screen is on.
     */
    fun isHidden(
        activityStarted: Boolean,
        defaultDisplayOn: Boolean,
        activityOnDefaultDisplay: Boolean,
        activityDisplayOn: Boolean,
        xrActivityVisible: Boolean = false,
    ): Boolean {
        // Uses the on-state of whichever display hosts the activity.
        val screenOn = if (activityOnDefaultDisplay) defaultDisplayOn else activityDisplayOn
        return !sessionHasVisibleSurface(
            panelVisible = activityStarted,
            screenOn = screenOn,
            xrVisible = xrActivityVisible,
        )
    }
}
