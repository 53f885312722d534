/*
 * Wraps a bitmap as a composable lambda that draws it with MenuIcon.
 */
package com.taldevik.launcher.ui

import android.graphics.Bitmap

import androidx.compose.runtime.Composable

/** Draws [icon] through [MenuIcon]. */
internal class AppMenuIconContent(private val icon: Bitmap) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        MenuIcon(icon)
    }
}
