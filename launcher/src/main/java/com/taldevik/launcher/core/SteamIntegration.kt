package com.taldevik.launcher.core

import android.accessibilityservice.AccessibilityServiceInfo
import android.app.AppOpsManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Process
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.input.HomeButtonService
import com.taldevik.launcher.session.SessionPrefs

/** Reads live OS state for optional Steam integration features. */
object SteamIntegration {

    /** Live state of the integration features. */
    data class State(
        val wifi: Boolean = false,
        val locationPermission: Boolean = false,
        val locationOn: Boolean = false,
        val locationBlocked: Boolean = false,
        val brightness: Boolean = false,
        val home: Boolean = false,
        val shortcuts: Boolean = false,
        val shortcutsRestricted: Boolean = false,
        val shortcutsTried: Boolean = false,
        val suggested: Boolean = true,
    )

    enum class Feature { WIFI, BRIGHTNESS, HOME, SHORTCUTS }

    /** Intent extra naming a [Feature]. */
    const val EXTRA_FEATURE: String = "integration_feature"

    /** Intent action that opens the integration setup. */
    const val ACTION_SETUP: String = "com.taldevik.launcher.STEAM_INTEGRATION"

    fun read(context: Context): State {
        val wifiOn = SessionPrefs.wifiDiscoveryEnabled(context)
        val permission = WifiDiscovery.permissionGranted(context)
        val locationOn = WifiDiscovery.locationEnabled(context)
        val brightness = Settings.System.canWrite(context)
        val home = HomeApp.isDefault(context)

        val accessibilityManager = context.getSystemService(AccessibilityManager::class.java)
        val enabledServices = accessibilityManager
            .getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        // Any enabled feedback type qualifies because FEEDBACK_ALL_MASK is passed above.
        val shortcutsOn = enabledServices.any { service ->
            val serviceInfo = service.resolveInfo.serviceInfo
            val serviceComponent = ComponentName(serviceInfo.packageName, serviceInfo.name)
            // Matching is by package and class name, so only this app's own HomeButtonService
            // counts, not another app's service of the same name.
            serviceComponent == ComponentName(context, HomeButtonService::class.java)
        }
        val shortcutsRestricted = restrictedSettings(context)
        return State(
            wifi = wifiOn,
            locationPermission = permission,
            locationOn = locationOn,
            locationBlocked = false,
            brightness = brightness,
            home = home,
            shortcuts = shortcutsOn,
            shortcutsRestricted = shortcutsRestricted,
            shortcutsTried = false,
            suggested = !SessionPrefs.sessionPrefs(context)
                .getBoolean("steam_integration_seen", false),
        )
    }

    // Whether Android's restricted-settings gate applies to this app (Android 13+).
    private fun restrictedSettings(context: Context): Boolean =
        if (Build.VERSION.SDK_INT < 33) {
            // The restricted-settings app op does not exist before API 33.
            false
        } else {
            // A mode that cannot be read counts as allowed.
            val mode = runCatching {
                context.getSystemService(AppOpsManager::class.java).unsafeCheckOpNoThrow(
                    "android:access_restricted_settings",
                    Process.myUid(),
                    context.packageName,
                )
            }.getOrDefault(AppOpsManager.MODE_ALLOWED)
            // MODE_DEFAULT and MODE_ALLOWED both count as not restricted; only errored or ignored
            // mean the gate blocks the accessibility toggle.
            mode == AppOpsManager.MODE_ERRORED || mode == AppOpsManager.MODE_IGNORED
        }

    /** Marks the setup suggestion as seen. */
    fun dismissSuggestion(context: Context) {
        // apply() writes asynchronously, so a read straight after in the same process still sees
        // the new value from memory.
        SessionPrefs.sessionPrefs(context).edit().putBoolean("steam_integration_seen", true).apply()
    }

    // The system screen that grants this app write access to system settings.
    fun brightnessSettings(context: Context): Intent = Intent(
        Settings.ACTION_MANAGE_WRITE_SETTINGS,
        Uri.parse("package:${context.packageName}"),
    )

    // Opens the accessibility list with this app's service highlighted; the key is
    // passed both as a plain extra and inside the fragment-args bundle.
    fun shortcutSettings(context: Context): Intent {
        val service = ComponentName(context, HomeButtonService::class.java).flattenToString()
        val fragmentArgs = Bundle().apply { putString(":settings:fragment_args_key", service) }
        return Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .putExtra(":settings:fragment_args_key", service)
            .putExtra(":settings:show_fragment_args", fragmentArgs)
    }
}
