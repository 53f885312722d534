/*
 * Wraps a StoresState as a function that passes each string it receives to logLine.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.stores.StoresState

internal /* synthetic */ class GogMaintenanceEnsureIdleRc1(private val receiver: StoresState) : (String) -> Unit {
    override fun invoke(p0: String) {
        receiver.logLine(p0)
    }
}
