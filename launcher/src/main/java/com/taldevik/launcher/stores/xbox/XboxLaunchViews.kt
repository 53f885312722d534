/*
 * Creates a fresh folder under the app cache for each game start, and deletes the whole tree when
 * asked.
 */
package com.taldevik.launcher.stores.xbox

import android.content.Context
import com.taldevik.launcher.stores.StoreInstalls
import java.io.File

/** The folder each start of an Xbox game works in (the Xodus service's TMPDIR): one per start, gone when it ends. */
object XboxLaunchViews {
    fun create(context: Context, id: String): File =
        File(context.cacheDir, "xbox-launch/$id-${System.nanoTime()}").apply { mkdirs() }

    fun remove(dir: File) {
        StoreInstalls.deleteTree(dir)
    }
}
