package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Translates a filter key into the label shown on the filter button. */
internal object AppsFilterButtonLabel : @Composable (String) -> String {
    @Composable
    override fun invoke(it: String): String {
        // Resolved inside composition, so the label can follow the current configuration.
        return appsFilterLabel(it)
    }
}
