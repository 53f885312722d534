package com.taldevik.launcher.session

import java.io.File

/**
 * A Steam library outside the client's own folder (on the games drive or an added folder).
 * Its games stay where they are; what Steam keeps beside them that the drive cannot hold
 * (Proton prefixes, shader caches) goes to a private data root inside the app.
 */
object SecondaryLibrary {

    /** Where the guest sees the games drive. */
    val CARD_GUESTS = listOf("/mnt/taldevik-sd")

    /** The folder of [base] to bind into the guest: [base] with its links resolved. */
    fun contentPath(base: File): File = runCatching { base.canonicalFile }.getOrDefault(base.absoluteFile)

    /** The private data root of the library at [root], one folder per library under filesDir/steam-libraries. */
    fun privateRoot(filesDir: File, root: File): File =
        File(filesDir, "steam-libraries/" + root.absolutePath.trim('/').replace(Regex("[^A-Za-z0-9._-]"), "_"))
}
