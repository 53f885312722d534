/*
 * Runs before each test as a JUnit rule and writes ComponentActivity into the shadow package
 * manager of the test application, so the compose rule can then resolve and launch it.
 */
package com.taldevik.launcher

import android.content.ComponentName
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import org.junit.rules.ExternalResource
import org.robolectric.Shadows.shadowOf

/** Registers ComponentActivity, the host of createAndroidComposeRule<ComponentActivity>, which the app's manifest does not declare. */
class ComposeHost : ExternalResource() {
    override fun before() {
        val app = ApplicationProvider.getApplicationContext<android.app.Application>()
        shadowOf(app.packageManager).addActivityIfNotPresent(ComponentName(app, ComponentActivity::class.java))
    }
}
