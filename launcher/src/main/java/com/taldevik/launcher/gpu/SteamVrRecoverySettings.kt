/*
 * Clears the blocked_by_safe_mode flag in the driver_taldevik section of a SteamVR settings JSON
 * file. It returns true only when the file is rewritten, and false when the file, the section or a
 * true flag is absent. The rewrite goes through AtomicFile, so the file holds either the old
 * content or the whole new content.
 */
package com.taldevik.launcher.gpu

import android.util.AtomicFile
import java.io.File
import java.io.IOException
import org.json.JSONException
import org.json.JSONObject

object SteamVrRecoverySettings {
    @Throws(IOException::class, JSONException::class)
    fun unblockHeadset(file: File): Boolean {
        if (!file.isFile) return false
        val root = JSONObject(file.readText())
        val taldeVik = root.optJSONObject("driver_taldevik") ?: return false
        if (!taldeVik.optBoolean("blocked_by_safe_mode")) return false
        taldeVik.put("blocked_by_safe_mode", false)

        val atomicFile = AtomicFile(file)
        val stream = atomicFile.startWrite()
        try {
            // The JSON is written back with three-space indentation.
            stream.write(root.toString(3).toByteArray())
            atomicFile.finishWrite(stream)
            return true
        } catch (error: Exception) {
            // failWrite drops the partial write; the error is rethrown so the caller can log it.
            atomicFile.failWrite(stream)
            throw error
        }
    }
}
