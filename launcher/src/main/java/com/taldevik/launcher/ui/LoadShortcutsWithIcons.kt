package com.taldevik.launcher.ui

import android.content.Context
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap

import com.taldevik.launcher.HomeApp

/** Fetch a package's published shortcuts, each paired with its 64 px icon. */
internal suspend fun loadShortcutsWithIcons(
    ctx: Context,
    app: HomeApp.LaunchableApp,
): List<Pair<ShortcutInfo, Bitmap>> =
    HomeApp.shortcuts(ctx, app).map { it to HomeApp.shortcutIcon(ctx, it, 64) }
