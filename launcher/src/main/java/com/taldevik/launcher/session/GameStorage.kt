/*
 * Turns the games-drive setting into a folder. "off" gives none, an empty setting looks up the
 * first mounted removable volume, and any other value is used as a path without checking that it
 * exists. On API 30 and up the volume's own directory is used; older releases trim an app-specific
 * external files folder back to its volume root.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.Build
import android.os.Environment
import android.os.storage.StorageManager
import java.io.File

/** The games drive the [SessionPrefs.gameStorage] setting stands for. */
object GameStorage {

    /**
     * The games drive's folder: none when the setting is "off", the removable drive when it is
     * "" (null without one), else the folder it names, whether it is there right now or not.
     */
    fun effective(context: Context): File? = when (val setting = SessionPrefs.gameStorage(context)) {
        "off" -> null
        "" -> removable(context)
        else -> File(setting)
    }

    /** The first mounted removable volume. */
    private fun removable(context: Context): File? {
        // StorageVolume.getDirectory exists only from API 30, so older releases take the fallback
        // below.
        if (Build.VERSION.SDK_INT >= 30) {
            val storage = context.getSystemService(StorageManager::class.java) ?: return null
            return storage.storageVolumes
                .firstOrNull { it.isRemovable && it.state == Environment.MEDIA_MOUNTED }
                ?.directory
        }
        // Before API 30 a volume names no folder; the app's folder on it leads to its root.
        return context.getExternalFilesDirs(null).filterNotNull()
            .firstOrNull { runCatching { Environment.isExternalStorageRemovable(it) }.getOrDefault(false) }
            ?.let { File(it.path.substringBefore("/Android/")) }
    }
}
