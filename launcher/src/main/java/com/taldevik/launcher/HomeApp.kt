/*
 * Lists the launcher activities of the other installed apps through the package manager, starts
 * them, and tells whether this app is the device's home app. When the system grants shortcut-host
 * permission, it also reads an app's enabled shortcuts and draws their icons into square bitmaps.
 * apps() builds LaunchableApp values whose key is the flattened component. launch() and
 * shortcuts() turn that key back into a component, so a key must come from apps() or have the same
 * short form. Lookups that can throw are wrapped in runCatching and fall back to an empty or
 * default result instead of failing.
 */
package com.taldevik.launcher

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.LauncherApps
import android.content.pm.PackageManager
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.drawable.Drawable
import android.os.Process

/** The launcher as the device's home app: the apps it lists and launches, and their shortcuts. */
object HomeApp {

    /** An installed app with a launcher activity. [key] is its component, e.g. "com.example/.Main". */
    class LaunchableApp(
        val key: String,
        val label: String,
        val installedAt: Long,
        val updatedAt: Long,
        val system: Boolean,
        val game: Boolean,
    ) {
        /**
         * The key is unflattened on every read. A key that is not in ComponentName's flattened
         * form makes this throw, and launch() and shortcuts() pass that on.
         */
        val component: ComponentName get() = ComponentName.unflattenFromString(key)!!
    }

    /** Every launcher activity of the other apps, for the user we run as. */
    fun apps(context: Context): List<LaunchableApp> {
        val pm = context.packageManager
        val launcher = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        // Only activities that answer MAIN with the LAUNCHER category are returned, and this app's
        // own are dropped by package name.
        return pm.queryIntentActivities(launcher, 0)
            .filter { it.activityInfo.packageName != context.packageName }
            .map { resolved ->
                val info = resolved.activityInfo
                val app = info.applicationInfo
                // Install and update times come from the package info; when that lookup fails,
                // both fall back to 0.
                val pkg = runCatching { pm.getPackageInfo(info.packageName, 0) }.getOrNull()
                // The key is the short flattened form, which abbreviates a class that starts with
                // its package: package com.example with class com.example.Main gives
                // "com.example/.Main". A label that is blank after trimming falls back to the
                // package name.
                LaunchableApp(
                    key = ComponentName(info.packageName, info.name).flattenToShortString(),
                    label = resolved.loadLabel(pm).toString().trim().ifEmpty { info.packageName },
                    installedAt = pkg?.firstInstallTime ?: 0L,
                    updatedAt = pkg?.lastUpdateTime ?: 0L,
                    system = app.flags and ApplicationInfo.FLAG_SYSTEM != 0,
                    game = app.category == ApplicationInfo.CATEGORY_GAME,
                )
            }
    }

    /**
     * NEW_TASK is set because the context passed in need not be an activity. The component is the
     * one stored in the key, not a fresh lookup.
     */
    fun launch(context: Context, app: LaunchableApp) {
        context.startActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setComponent(app.component)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED),
        )
    }

    /** Whether the user picked this launcher as the home app. */
    fun isDefault(context: Context): Boolean =
        context.packageManager.resolveActivity(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME), PackageManager.MATCH_DEFAULT_ONLY,
        )?.activityInfo?.packageName == context.packageName

    /** Shortcuts (pinned or an app's own) are only open to the default home app. */
    fun canUseShortcuts(context: Context): Boolean =
        runCatching { context.getSystemService(LauncherApps::class.java).hasShortcutHostPermission() }
            .getOrDefault(false)

    /** The shortcuts [app] publishes for its launcher activity. */
    fun shortcuts(context: Context, app: LaunchableApp): List<ShortcutInfo> {
        // Without host permission the query would be refused, so an empty list is returned before
        // it is built.
        if (!canUseShortcuts(context)) return emptyList()
        val query = LauncherApps.ShortcutQuery()
            .setPackage(app.component.packageName)
            .setActivity(app.component)
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_MATCH_DYNAMIC or LauncherApps.ShortcutQuery.FLAG_MATCH_MANIFEST)
        // A query that throws or returns null gives an empty list. Disabled shortcuts are dropped,
        // and the rest are ordered by rank, lowest first.
        return runCatching {
            context.getSystemService(LauncherApps::class.java).getShortcuts(query, Process.myUserHandle())
        }.getOrNull().orEmpty().filter { it.isEnabled }.sortedBy { it.rank }
    }

    /** The shortcut's icon at [sizePx]; its app's icon when it has none, the default one past that. */
    fun shortcutIcon(context: Context, info: ShortcutInfo, sizePx: Int = 96): Bitmap {
        val density = context.resources.displayMetrics.densityDpi
        // The shortcut's own icon at the screen density comes first. If that throws or gives null,
        // the app's icon is used, and if the package is unknown, the platform's default activity
        // icon.
        val drawable = runCatching {
            context.getSystemService(LauncherApps::class.java).getShortcutIconDrawable(info, density)
        }.getOrNull() ?: runCatching { context.packageManager.getApplicationIcon(info.`package`) }
            .getOrElse { context.packageManager.defaultActivityIcon }
        return drawable.toBitmap(sizePx)
    }

    /**
     * Scales the drawable into a square ARGB_8888 bitmap of size by size pixels. setBounds changes
     * the drawable's own bounds, which it keeps after this returns.
     */
    private fun Drawable.toBitmap(size: Int): Bitmap {
        val bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
        setBounds(0, 0, size, size)
        draw(Canvas(bitmap))
        return bitmap
    }
}
