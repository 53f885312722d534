/*
 * Lists the Proton archives of all releases, and installs or removes each one in its own folder
 * under the guest Steam's compatibilitytools.d, named after the asset without .tar.zst. install
 * downloads into a .part sibling of that folder, checking the sha256, unpacks it into the folder,
 * and always deletes the archive. When any step fails or throws, the folder is deleted as well.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.core.TarZst
import java.io.File
import org.json.JSONArray

/**
 * Proton releases for the guest's Steam: the `proton*.tar.zst` assets of the launcher's GitHub releases (asked
 * directly, as the runtime's), each unpacked into a folder of its own under Steam's compatibilitytools.d.
 */
object ProtonReleases {
    private const val RELEASES = "https://api.github.com/repos/Droid-Deck/TaldeVik/releases"
    private const val ARCHIVE = ".tar.zst"

    /** The Proton archives of every release, newest release first; null when the list cannot be had. Blocks. */
    fun list(): List<RuntimeAsset>? {
        val releases = Downloader.downloadDirect(RELEASES)?.let { runCatching { JSONArray(it) }.getOrNull() } ?: return null
        // Releases are walked in the order they are listed and their matching assets are
        // flattened, so one release can give several entries; entries that are not objects are
        // skipped.
        return (0 until releases.length()).flatMap { r ->
            val assets = releases.optJSONObject(r)?.optJSONArray("assets") ?: return@flatMap emptyList()
            (0 until assets.length()).mapNotNull { i ->
                val asset = assets.optJSONObject(i) ?: return@mapNotNull null
                val name = asset.optString("name")
                // The name must start with proton, in any case, and end with .tar.zst, e.g.
                // "Proton-9.0.tar.zst" gives the name "Proton-9.0".
                if (!name.startsWith("proton", ignoreCase = true) || !name.endsWith(ARCHIVE)) return@mapNotNull null
                RuntimeAsset(
                    name.removeSuffix(ARCHIVE),
                    asset.optString("browser_download_url"),
                    asset.optLong("size"),
                    asset.optString("digest").removePrefix("sha256:"),
                )
            }
        }
    }

    private fun dir(context: Context, id: String) =
        File(LinuxRuntime.rootDir(context), "root/.local/share/Steam/compatibilitytools.d/$id")

    /** The installed version of release [id] (its version file holds "<timestamp> <version>"), or null. */
    fun installed(context: Context, id: String): String? {
        val dir = dir(context, id)
        if (!File(dir, "proton").isFile) return null
        // A proton file marks the install. A version file holding "<timestamp> 9.0-3" gives
        // "9.0-3", and a missing or empty version file gives the id.
        return runCatching { File(dir, "version").readText().trim().substringAfterLast(' ') }.getOrNull()?.ifEmpty { null } ?: id
    }

    /** Downloads [asset] and unpacks it as its release's folder; a failed install leaves nothing behind. Blocks. */
    fun install(context: Context, asset: RuntimeAsset, onProgress: (Float) -> Unit): Boolean {
        val dir = dir(context, asset.name)
        val archive = LinuxRuntimeInstaller.partFile(dir)
        val ok = runCatching {
            Downloader.downloadFile(asset.url, archive, true, asset.sha256, onProgress) &&
                archive.inputStream().use { TarZst.extract(it, dir) }
        }.getOrDefault(false)
        archive.delete()
        if (!ok) FileUtils.delete(dir)
        return ok
    }

    fun remove(context: Context, id: String) {
        FileUtils.delete(dir(context, id))
    }
}
