package com.taldevik.launcher.stores.gog

import org.json.JSONObject

/** A GOG game build chosen for download. Only Windows builds are considered. */
data class GogBuild(
    val id: String,
    val version: String,
    val generation: Int,
    val branch: String,
    val link: String,
) {
    companion object {
        /**
         * Selects the Windows build. With a non-blank [pinned] id it returns the build whose
         * build_id or legacy_build_id matches, or null. Otherwise it returns the first build on
         * [branch] (a "null" branch counts as empty), or null.
         */
        fun select(builds: JSONObject, pinned: String = "", branch: String = ""): GogBuild? {
            val all = builds.optJSONArray("items")?.objects() ?: emptyList()
            // A build without an "os" field counts as Windows.
            val windows = all.filter { it.optString("os", "windows") == "windows" }
            // A pinned id takes priority over branch; if it matches nothing the result is null,
            // with no fallback to the branch.
            val b = if (pinned.isNotBlank())
                // Matching legacy_build_id too lets older pinned ids keep resolving.
                windows.firstOrNull { it.optString("build_id") == pinned || it.optString("legacy_build_id") == pinned }
                    ?: return null
            else windows.firstOrNull { it.optString("branch").let { b -> if (b == "null") "" else b } == branch }
                ?: return null
            // generation defaults to 2 when absent.
            return GogBuild(
                b.optString("build_id"), b.optString("version_name"), b.optInt("generation", 2),
                b.optString("branch").let { if (it == "null") "" else it },
                // Some builds carry no "link"; fall back to "meta_url", then "urls[0].url".
                b.optString("link").ifBlank {
                    b.optString("meta_url").ifBlank {
                        // The link ends up empty when none of the three sources is present; the
                        // build is still returned.
                        b.optJSONArray("urls")?.optJSONObject(0)?.optString("url").orEmpty()
                    }
                },
            )
        }
    }
}
