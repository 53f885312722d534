/*
 * Page composable whose only job is to render the activity's ComponentsHost.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
    internal fun ComponentsPage(activity: FrontEndActivity) {
        activity.ComponentsHost()
    }
