/*
 * Composable that renders the activity's ModeSheetHost with the given mode, tab and sheet extras.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

import com.taldevik.launcher.ui.SheetExtras

@Composable
internal fun ModeSheetContent(
    activity: FrontEndActivity,
    mode: String,
    tab: String,
    extras: SheetExtras,
) {
    activity.ModeSheetHost(mode, tab, extras)
}
