package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/** Translates a sort key into the label shown on the sort button. */
internal object AppsSortButtonLabel : @Composable (String) -> String {
    @Composable
    override fun invoke(it: String): String {
        // Resolved inside composition, like the filter label.
        return appsSortLabel(it)
    }
}
