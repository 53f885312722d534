/*
 * Lets the glasses panel render the hand camera rows as a column-scoped group by passing host,
 * track and inSession unchanged to HandCameraRows.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/** Hand camera rows of the glasses panel. */
internal class GlassesHandCameraGroup(
    private val host: MenuHost,
    private val track: (String) -> Modifier,
    private val inSession: Boolean,
) {

    @Composable
    fun ColumnScope.Render() {
        HandCameraRows(host, track, inSession)
    }
}
