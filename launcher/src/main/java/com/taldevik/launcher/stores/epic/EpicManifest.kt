package com.taldevik.launcher.stores.epic

/**
 * The parsed result of fetching and decoding one install manifest.
 */
class EpicManifest(
    /** The serialized manifest bytes. */
    internal val bytes: ByteArray,
    val files: List<FileEntry>,
    val buildVersion: String,
    val launchExe: String,
    /** Name of the suggested prerequisite, or "" when there is none. */
    val prereqName: String,
    /** Path of the suggested prerequisite, or "" when there is none. */
    val prereqPath: String,
    /** Whether the prerequisite fields were read from this manifest. */
    val prereqRead: Boolean,
) {
    /**
     * One file in the manifest; its size is read only through fileSize().
     */
    class FileEntry(
        /** Path relative to the install root. */
        val path: String,
        private val size: Long,
        /** The install tags that select this file. */
        val tags: List<String>,
    ) {
        /**
         * Size in bytes as recorded in the manifest.
         */
        fun fileSize(): Long = size
    }
}
