/*
 * Pairs a download URL with its version id as Java-visible fields.
 */
package com.taldevik.launcher.stores.amazon

internal class GameDownloadSpec(@JvmField val downloadUrl: String, @JvmField val versionId: String)
