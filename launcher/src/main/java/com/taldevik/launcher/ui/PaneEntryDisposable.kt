/*
 * When disposed, decrements primaryAttached on the given focus object by one.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult

private class PaneEntryDisposable(val focus: FrontFocus) : DisposableEffectResult {
    override fun dispose() {
        focus.primaryAttached--
    }
}
