/*
 * One file of a GOG offline download, with its link, byte size and md5.
 */
package com.taldevik.launcher.stores.gog

data class GogOfflinePart(
    val id: String,
    val name: String,
    val url: String,
    val size: Long,
    val md5: String,
)
