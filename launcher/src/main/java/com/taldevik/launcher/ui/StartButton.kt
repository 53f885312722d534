/*
 * Shows a start button that is enabled purely by the ready flag and calls actions.start when
 * tapped.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R

internal class StartButton(
        private val ready: Boolean,
        private val actions: SpatialSetupActions,
    ) : @Composable () -> Unit {
        @Composable
        override fun invoke() {
            SecondaryButton(
                text = stringResource(R.string.spatial_start),
                enabled = ready,
                onClick = actions.start,
            )
        }
    }
