/*
 * Returned from a DisposableEffect, it removes the given observer from its lifecycle when the
 * effect leaves composition.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class DropSheetOnDispose(
    private val lifecycle: Lifecycle,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(observer)
}
