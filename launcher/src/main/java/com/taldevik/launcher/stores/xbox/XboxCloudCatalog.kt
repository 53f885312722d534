package com.taldevik.launcher.stores.xbox

/**
 * Product ids that stream in the cloud: [gamePass] for Game Pass access, and [all] together with
 * [gamePass] for owned titles.
 */
data class XboxCloudCatalog(
    val gamePass: Set<String>,
    val all: Set<String>,
) {
    /**
     * Any access value other than "gamepass" or "owned" never streams.
     */
    fun streams(id: String, access: String): Boolean = when (access) {
        "gamepass" -> id in gamePass
        "owned" -> id in all || id in gamePass
        else -> false
    }
}
