/*
 * Looks up and removes installed driver pairs. Each record is keyed by bundle id in the
 * gpu_bundles preferences and holds the Android id and the Linux id joined by a newline. Removal
 * deletes both driver folders before the record.
 */
package com.taldevik.launcher.gpu

import android.content.Context

/** A release installed as a pair: its Android-side and Linux-side drivers, recorded in the "gpu_bundles" preferences. */
class DriverBundle(val id: String, val androidId: String, val linuxId: String) {
    companion object {
        private fun prefs(context: Context) = context.getSharedPreferences("gpu_bundles", Context.MODE_PRIVATE)

        /** The bundle whose Linux half (when [linux]) or Android half is [id], or null. */
        fun containing(context: Context, id: String, linux: Boolean): DriverBundle? =
            prefs(context).all.entries.firstNotNullOfOrNull { (bundle, halves) ->
                val (android, linuxId) = (halves as? String)?.split('\n')?.takeIf { it.size == 2 } ?: return@firstNotNullOfOrNull null
                // Records that are not a string splitting into exactly two parts were skipped
                // above. The result is the first record found whose requested half equals id.
                DriverBundle(bundle, android, linuxId).takeIf { (if (linux) linuxId else android) == id }
            }

        /** Deletes both halves and the record. */
        fun remove(context: Context, bundle: DriverBundle) {
            TurnipDriver(context).remove(bundle.androidId)
            LinuxVulkanDriverManager(context).removeDriver(bundle.linuxId)
            prefs(context).edit().remove(bundle.id).commit()
        }
    }
}
