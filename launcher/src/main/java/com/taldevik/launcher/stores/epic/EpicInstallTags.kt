package com.taldevik.launcher.stores.epic

import java.util.Locale

/**
 * Which of a build's files an install takes: a manifest marks optional files with install tags,
 * and an install names the tags it wants. The untagged files ("") always come.
 */
object EpicInstallTags {
    /** The tags for an install in [locale]: the untagged files and those of its language. */
    fun tagsFor(locale: Locale): List<String> =
        listOf("", locale.toLanguageTag(), locale.language).filter { it != "und" }.distinct()

    /** The tags for the device's own language. */
    fun tagsForDevice(): List<String> = tagsFor(Locale.getDefault())

    /** The locale a game is started in, as Epic writes it ("en-US"). */
    fun launchLocale(locale: Locale): String = locale.toLanguageTag().takeIf { it != "und" } ?: "en-US"
}
