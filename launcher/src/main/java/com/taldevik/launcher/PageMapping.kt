/*
 * Page composable whose only job is to render the activity's MappingHost.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
    internal fun MappingPage(activity: FrontEndActivity) {
        activity.MappingHost()
    }
