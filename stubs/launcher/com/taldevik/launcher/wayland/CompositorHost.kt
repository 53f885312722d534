package com.taldevik.launcher.wayland

import android.content.Context
import android.view.Surface

/**
 * Stand-in for the host of the native Wayland compositor (its process and render surface), which
 * is not built here. It only remembers whether a compositor was "started" and which surface it
 * was attached to.
 */
object CompositorHost {
    @Volatile private var started = false
    @Volatile var surface: Surface? = null; private set

    fun isStarted(): Boolean = started

    /** True when this call started the compositor, false when one was already running. */
    fun startOrAttach(
        context: Context, surface: Surface, runtimeDir: String, config: String?, extra: String?,
        nativeLibraryDir: String, width: Int, height: Int, refreshHz: Float, flags: Int,
    ): Boolean = synchronized(this) {
        this.surface = surface
        if (started) return false
        started = true
        true
    }

    fun attachXr() = Unit

    fun detach(surface: Surface?) = synchronized(this) {
        if (this.surface === surface) this.surface = null
    }
}
