/*
 * Root content composable that places the activity's OnCreateInnerContent inside a FocusGlideHost.
 * The host fills the whole screen, and its modifier chain ends with exposeTestTags.
 */
package com.taldevik.launcher

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

import com.taldevik.launcher.ui.FocusGlideHost
import com.taldevik.launcher.ui.exposeTestTags

@Composable
internal fun OnCreateContent(activity: FrontEndActivity) {
    FocusGlideHost(
        modifier = Modifier.fillMaxSize().exposeTestTags(),
    ) {
        activity.OnCreateInnerContent()
    }
}
