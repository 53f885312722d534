/*
 * Page composable whose only job is to render the activity's PerformanceHost.
 */
package com.taldevik.launcher

import androidx.compose.runtime.Composable

@Composable
    internal fun PerformancePage(activity: FrontEndActivity) {
        activity.PerformanceHost()
    }
