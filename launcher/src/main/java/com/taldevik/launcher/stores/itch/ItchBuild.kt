package com.taldevik.launcher.stores.itch

/* One downloadable upload of an itch game. */
class ItchBuild(
    val uploadId: String,
    val filename: String,
    val size: Long,
    val updatedAt: String,
    /** platform names as itch gives them, such as "windows" */
    val platforms: Set<String>,
    val demo: Boolean,
) {
    /** only Windows builds can be installed */
    val installable: Boolean get() = "windows" in platforms
}
