package com.taldevik.launcher.session

import android.view.Display

/**
 * Whether the screen showing the session is on. Off the default display a
 * known display state decides; otherwise the interactive flag does.
 */
internal fun sessionScreenOn(
    onDefaultDisplay: Boolean,
    interactive: Boolean,
    displayState: Int?,
): Boolean =
    if (onDefaultDisplay || displayState == null || displayState == Display.STATE_UNKNOWN) {
        // On the default display, or when the other display's state is unknown, fall back to the
        // interactive flag.
        interactive
    } else {
        // STATE_VR and STATE_ON_SUSPEND count as on, as well as STATE_ON.
        displayState == Display.STATE_ON ||
            displayState == Display.STATE_VR ||
            displayState == Display.STATE_ON_SUSPEND
    }

/**
 * A visible XR activity shows the session even when the panel is hidden or the screen is off.
 */
internal fun sessionHasVisibleSurface(
    panelVisible: Boolean,
    screenOn: Boolean,
    xrVisible: Boolean,
): Boolean = xrVisible || (panelVisible && screenOn)
