/*
 * Gives the staging-file rule shared by the runtime and Proton installs, and finds the root
 * filesystem archive in the newest release. latest takes the first asset whose name ends in
 * .tar.zst. It returns that name without the suffix, the download address, the size, and the hash
 * from the digest field with its sha256: prefix removed.
 */
package com.taldevik.launcher.runtime

import com.taldevik.launcher.core.Downloader
import java.io.File
import org.json.JSONObject

/** Installs files of the Linux runtime by staging each next to its final place. */
object LinuxRuntimeInstaller {
    /** The runtime's newest release, from the GitHub API (always asked directly, see DownloadSource). */
    private const val LATEST = "https://api.github.com/repos/Droid-Deck/TaldeVik/releases/latest"
    private const val ARCHIVE = ".tar.zst"

    /** The staging sibling of [target] (`<name>.part`), renamed over [target] once complete. */
    fun partFile(target: File): File = File(target.parentFile, target.name + ".part")

    /**
     * The root filesystem archive of the newest release: its `.tar.zst` asset, with the sha256 the
     * release gives as its digest. Null when the release cannot be had or holds no archive. Blocks.
     */
    fun latest(): RuntimeAsset? {
        // A failed download or parse, or a release without assets, gives null.
        val assets = Downloader.downloadDirect(LATEST)
            ?.let { runCatching { JSONObject(it).optJSONArray("assets") }.getOrNull() } ?: return null
        for (i in 0 until assets.length()) {
            val asset = assets.optJSONObject(i) ?: continue
            val name = asset.optString("name")
            if (!name.endsWith(ARCHIVE)) continue
            return RuntimeAsset(
                name.removeSuffix(ARCHIVE),
                asset.optString("browser_download_url"),
                asset.optLong("size"),
                asset.optString("digest").removePrefix("sha256:"),
            )
        }
        return null
    }
}
