/*
 * Drives SteamIntegration.read through Robolectric shadows. The test turns on one system
 * permission or setting at a time and checks that each feature follows the live state. It then
 * checks that dismissing the suggestion sticks and that the two settings intents open the expected
 * screens.
 */
package com.taldevik.launcher.core

import android.Manifest
import android.accessibilityservice.AccessibilityServiceInfo
import android.app.Application
import android.content.ComponentName
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.location.LocationManager
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import androidx.test.core.app.ApplicationProvider
import com.taldevik.launcher.input.HomeButtonService
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.ui.enabled
import com.taldevik.launcher.ui.enabledCount
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SteamIntegrationTest {
    private val app = ApplicationProvider.getApplicationContext<Application>()

    @Test
    fun readsEachFeatureFromTheLiveSystemState() {
        val ops = shadowOf(app.getSystemService(android.app.AppOpsManager::class.java))
        // The app ops shadow sets what the write-settings check returns for this app's uid and
        // package.
        fun writeSettings(mode: Int) = ops.setMode(android.app.AppOpsManager.OPSTR_WRITE_SETTINGS, android.os.Process.myUid(), app.packageName, mode)
        // With writing settings refused and no accessibility service on, home is expected to be
        // the only feature enabled.
        writeSettings(android.app.AppOpsManager.MODE_ERRORED)
        // the launcher is the only home app here, so it is the default one
        val start = SteamIntegration.read(app)
        assertEquals(listOf(SteamIntegration.Feature.HOME), SteamIntegration.Feature.entries.filter { start.enabled(it) })
        assertTrue(start.suggested)

        // Wi-Fi discovery counts only with its setting, the location permission and location on
        SessionPrefs.sessionPrefs(app).edit().putBoolean("wifiDiscovery", true).commit()
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(false)
        // The preference and the permission alone are not enough while location is off.
        assertFalse(SteamIntegration.read(app).enabled(SteamIntegration.Feature.WIFI))
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        assertTrue(SteamIntegration.read(app).enabled(SteamIntegration.Feature.WIFI))

        writeSettings(android.app.AppOpsManager.MODE_ALLOWED)
        // setResolveInfo is not public API, so it is called by reflection to tie the info to
        // HomeButtonService in this package.
        val service = AccessibilityServiceInfo().apply {
            javaClass.getDeclaredMethod("setResolveInfo", ResolveInfo::class.java).invoke(this, ResolveInfo().apply {
                serviceInfo = ServiceInfo().apply { packageName = app.packageName; name = HomeButtonService::class.java.name }
            })
        }
        shadowOf(app.getSystemService(AccessibilityManager::class.java)).setEnabledAccessibilityServiceList(listOf(service))
        val all = SteamIntegration.read(app)
        // With write settings allowed and the service enabled, every feature counts as enabled.
        assertEquals(SteamIntegration.Feature.entries.size, all.enabledCount())

        SteamIntegration.dismissSuggestion(app)
        assertFalse(SteamIntegration.read(app).suggested)
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, SteamIntegration.brightnessSettings(app).action)
        // The shortcut settings intent carries the service's flattened component name under the
        // fragment args key extra.
        assertEquals(ComponentName(app, HomeButtonService::class.java).flattenToString(),
            SteamIntegration.shortcutSettings(app).getStringExtra(":settings:fragment_args_key"))
    }
}
