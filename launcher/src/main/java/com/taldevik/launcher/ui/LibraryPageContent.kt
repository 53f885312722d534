/*
 * Wraps a composable lambda as a class whose invoke calls it.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

private class LibraryPageContent(val content: @Composable () -> Unit) : @Composable () -> Unit {
    @Composable override fun invoke() = content()
}
