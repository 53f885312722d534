/*
 * Removes the given lifecycle observer when the disposable effect is disposed, so it stops
 * receiving lifecycle events.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver

class LifecycleWatchDisposable(
    private val lifecycle: Lifecycle,
    private val watch: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() = lifecycle.removeObserver(watch)
}
