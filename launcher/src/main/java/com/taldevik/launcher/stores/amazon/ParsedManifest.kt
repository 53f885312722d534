/*
 * Holds a manifest's total install size and file count.
 */
package com.taldevik.launcher.stores.amazon

internal class ParsedManifest(@JvmField val totalInstallSize: Long, @JvmField val fileCount: Int)
