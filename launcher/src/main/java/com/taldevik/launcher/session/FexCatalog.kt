package com.taldevik.launcher.session

import android.content.Context
import android.util.Log
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.Downloader
import java.io.File
import java.util.Locale
import org.json.JSONObject

/**
 * The FEX build to install, read from the components manifest
 * (`fex.json`) rather than written in this application, so pointing the
 * installer at a newer release does not require a new launcher build.
 */
object FexCatalog {

    data class Build(val tag: String, val url: String, val sha256: String)

    const val CATALOG_URL =
        "https://catalog.example/main/fex.json"
    private const val RELEASES =
        "https://releases.example/download/"
    /**
     * 10 minutes, 600,000 ms.
     */
    private const val REFRESH_MS = 10 * 60_000L
    private const val TAG = "FexCatalog"

    private val TAG_FORMAT = Regex("fex-\\d+-r\\d+")
    private val VERSION_FORMAT = Regex("\\d+-r\\d+")
    private val SHA256 = Regex("[0-9a-f]{64}")
    @Volatile
    private var refreshedAt = 0L

    private fun file(context: Context) = File(context.filesDir, "fex-catalog.json")

    /** The build from the last refresh that succeeded, else null. */
    fun cached(context: Context): Build? = try {
        // The cached text goes through the same checks, so a damaged or stale-format file yields
        // null rather than a partial build.
        parse(file(context).readText())
    } catch (e: Throwable) {
        null
    }

    /**
     * Fetches the catalogue at most every 10 minutes, caches the file, and
     * returns what it gives as usable. On any failure it returns the last
     * one that worked, so FEX can still install without the network.
     */
    @Synchronized
    fun refresh(context: Context, now: Long = System.currentTimeMillis()): Build? {
        // A clock moved backwards makes this difference negative, which also skips the fetch.
        if (now - refreshedAt < REFRESH_MS) return cached(context)
        // The clock is stamped before the download, so a failed or unusable fetch still waits the
        // full 10 minutes before trying again.
        refreshedAt = now
        val text = Downloader.downloadDirect(CATALOG_URL) ?: return cached(context)
        val build = parse(text)
        if (build == null) {
            Log.w(TAG, "fex.json not usable; keeping the last one")
            return cached(context)
        }
        try {
            val target = file(context)
            val tmp = File("${target.path}.tmp")
            tmp.writeText(text)
            // Writing to a temporary file and renaming keeps a half-written cache from being read
            // by cached(); if the rename fails the old cache stays.
            if (!tmp.renameTo(target)) tmp.delete()
        } catch (e: Throwable) {
        }
        return build
    }

    /**
     * The three `BL_FEX_*` lines that the install script loads, with the URL
     * list space-separated.
     */
    fun environment(build: Build, sources: List<String> = DownloadSource.candidates(build.url)) =
        listOf(
            "BL_FEX_TAG=${build.tag}",
            "BL_FEX_SHA256=${build.sha256}",
            "BL_FEX_URLS=${sources.joinToString(" ")}",
        )

    /**
     * Two shapes are accepted: a release named `fex-NN-rN`, or the release
     * `fex` with a `version` of `NN-rN`. The URL must be that release's
     * `fex.tzst` and the hash a SHA-256 in hex; anything else is refused
     * rather than guessed at.
     */
    internal fun parse(text: String): Build? = runCatching {
        val o = JSONObject(text)
        val tag = o.getString("release")
        val url = o.getString("url")
        // Lowercased first so an uppercase hex hash in the manifest still passes the format check.
        val sha256 = o.getString("sha256").lowercase(Locale.ROOT)
        val fileTag = when {
            tag.matches(TAG_FORMAT) -> tag
            tag == "fex" && o.optString("version").matches(VERSION_FORMAT) ->
                "fex-${o.optString("version")}"
            else -> return null
        }
        // The URL is built from the raw release name, so a `fex` release with a version still
        // points at `releases.example/download/fex/fex.tzst`, while the returned tag carries the
        // version.
        if (url != RELEASES + tag + "/fex.tzst") return null
        if (!sha256.matches(SHA256)) return null
        Build(fileTag, url, sha256)
    }.getOrNull()
}
