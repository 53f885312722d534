/*
 * Holds the saved state of one GOG install and moves it to and from installed.json in the
 * install's metadata directory, with the path and file I/O handled by GogFiles. json and parse
 * mirror each other: json writes every field plus schema 1, and parse rejects any other schema and
 * fills missing optional keys with the constructor's defaults. migrate is the entry point for an
 * install folder. It returns the stored record if one exists; otherwise it builds one from the
 * goggame id and info files, the manifest file and the sidecar, then writes it so later reads find
 * it.
 */
package com.taldevik.launcher.stores.gog

import com.taldevik.launcher.stores.StoreGameSidecar
import com.taldevik.launcher.stores.StoreLanguage
import java.io.File
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/** GOG installation record, stored as installed.json in the install's
 * metadata directory. */
data class GogInstallRecord(
    val id: String,
    val source: String,
    val generation: Int = 0,
    val build: String = "",
    val version: String = "",
    val branch: String = "",
    val language: String = "en-US",
    val products: List<String> = listOf(id),
    val manifest: JSONObject = JSONObject(),
    val files: JSONArray = JSONArray(),
    val verified: Boolean = true
) {
    /**
     * Serializes every field under its own name, plus schema 1, the only version parse accepts.
     */
    fun json(): JSONObject = JSONObject()
        .put("schema", 1)
        .put("id", id)
        .put("source", source)
        .put("generation", generation)
        .put("build", build)
        .put("version", version)
        .put("branch", branch)
        .put("language", language)
        .put("products", JSONArray(products))
        .put("manifest", manifest)
        .put("files", files)
        .put("verified", verified)

    fun write(folder: File) {
        val destination = File(GogFiles.dir(folder), FILE)
        GogFiles.write(destination, json())
    }

    companion object {
        private const val FILE = "installed.json"

        @Throws(JSONException::class)
        fun parse(o: JSONObject): GogInstallRecord = o.run {
            // A missing schema reads as 0, so a record without one fails here with
            // IllegalArgumentException rather than JSONException.
            require(optInt("schema") == 1) { "Unsupported GOG installation record" }
            // Arguments follow constructor order. id and source are required, and an absent or
            // empty products array falls back to a list holding only id.
            GogInstallRecord(
                getString("id"),
                getString("source"),
                optInt("generation"),
                optString("build"),
                optString("version"),
                optString("branch"),
                optString("language", "en-US"),
                optJSONArray("products")?.strings().orEmpty().ifEmpty { listOf(getString("id")) },
                optJSONObject("manifest") ?: JSONObject(),
                optJSONArray("files") ?: JSONArray(),
                optBoolean("verified", true))
        }

        @Throws(JSONException::class)
        fun read(folder: File): GogInstallRecord? =
            GogFiles.read(File(GogFiles.dir(folder), FILE))?.let(::parse)

        /** Build id from the goggame id file, falling back to the info file. */
        @Throws(JSONException::class)
        fun authenticBuild(folder: File, id: String): String =
            GogFiles.read(File(folder, "goggame-$id.id"))?.optString("buildId").orEmpty()
                .ifBlank {
                    // This file is read only when the id file is missing or has a blank buildId,
                    // and the result is empty if neither file gives one.
                    GogFiles.read(File(folder, "goggame-$id.info"))
                        ?.optString("buildId").orEmpty()
                }

        /** Returns the existing record, or builds one from the install's
         * metadata files and writes it. */
        @Throws(JSONException::class)
        fun migrate(folder: File, sidecar: StoreGameSidecar): GogInstallRecord {
            // A stored record is used instead of rebuilding one, but it must belong to the
            // sidecar's game or require throws.
            read(folder)?.let { existing ->
                require(existing.id == sidecar.id)
                return existing
            }
            val manifest = GogFiles.read(File(folder, "_gog_manifest.json"))
            val info = GogFiles.read(File(folder, "goggame-${sidecar.id}.info"))
            // The build comes from the id or info file first, then the manifest's buildId, then
            // the sidecar's install version.
            val build = authenticBuild(folder, sidecar.id).ifBlank {
                manifest?.optString("buildId").orEmpty().ifBlank { sidecar.installVersion }
            }
            // Each goggame-<digits>.info file in the folder adds its digits as a product id, and a
            // null listFiles result yields no products.
            val products = folder.listFiles().orEmpty().mapNotNull {
                Regex("""goggame-([0-9]+)\.info""").matchEntire(it.name)
                    ?.groupValues?.get(1)
            }
            // The source is offline only when there is neither a manifest nor an install version;
            // every other case counts as depot.
            val source = if (manifest == null && sidecar.installVersion.isBlank())
                "offline"
            else "depot"
            // Uses the manifest's generation when present. Without a manifest or its key, a blank
            // build gives 0 and any other build gives 2.
            val generation = manifest?.optInt("generation", if (build.isBlank()) 0 else 2)
                ?: if (build.isBlank()) 0 else 2
            // Branch stays empty, files stays empty and verified stays true. The sidecar id comes
            // first in products, and distinct drops it if the folder scan finds it again.
            return GogInstallRecord(
                id = sidecar.id,
                source = source,
                generation = generation,
                build = build,
                version = info?.optString("versionName").orEmpty(),
                language = sidecar.extra[StoreLanguage.EXTRA] ?: "en-US",
                products = (listOf(sidecar.id) + products).distinct())
                .also { record -> record.write(folder) }
        }
    }
}
