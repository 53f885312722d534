/*
 * A Robolectric shadow of LauncherApps whose getShortcuts ignores the query and user and returns a
 * copy of the shared pinned list.
 */
package com.taldevik.launcher

import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.os.UserHandle
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowLauncherApps

/** LauncherApps that also answers queries for pinned shortcuts, which Robolectric's own shadow refuses. */
@Implements(LauncherApps::class)
class PinnedShortcuts : ShadowLauncherApps() {
    @Implementation
    override fun getShortcuts(query: LauncherApps.ShortcutQuery, user: UserHandle): List<ShortcutInfo> = pinned.toList()

    companion object {
        // Shared by every instance and every test, so entries stay until a test removes them.
        val pinned = mutableListOf<ShortcutInfo>()
    }
}
