/*
 * Catches the gamepad mode button system-wide and brings the launcher's task forward.
 */
package com.taldevik.launcher.input

import android.accessibilityservice.AccessibilityService
import android.content.Intent
import android.view.KeyEvent
import android.view.accessibility.AccessibilityEvent

/**
 * The accessibility service of the "controller shortcuts" integration: the gamepad's home (mode) button
 * brings the launcher to the front from any app.
 */
class HomeButtonService : AccessibilityService() {
    override fun onKeyEvent(event: KeyEvent): Boolean {
        // Other keys return false and reach the app in front unchanged.
        if (event.keyCode != KeyEvent.KEYCODE_BUTTON_MODE) return false
        // Acts on release only. The press is still consumed, so neither half of the button reaches
        // the foreground app.
        if (event.action == KeyEvent.ACTION_UP) {
            packageManager.getLaunchIntentForPackage(packageName)?.let {
                // NEW_TASK is needed to start an activity from a service. REORDER_TO_FRONT brings
                // back an existing launcher activity instead of stacking a new one.
                startActivity(it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_REORDER_TO_FRONT))
            }
        }
        return true
    }

    override fun onAccessibilityEvent(event: AccessibilityEvent) {}

    override fun onInterrupt() {}
}
