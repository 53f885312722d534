/*
 * Deletes one Android-side driver folder, recursively, by id under the app's files/drivers.
 */
package com.taldevik.launcher.gpu

import android.content.Context
import java.io.File

/** The Android-side Vulkan drivers (Turnip builds) the launcher keeps, one folder each under files/drivers. */
class TurnipDriver(context: Context) {
    private val dir = File(context.filesDir, "drivers")

    fun remove(id: String) {
        File(dir, id).deleteRecursively()
    }
}
