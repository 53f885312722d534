package com.taldevik.launcher.ui

/** The axes the apps view can be sorted by. */
interface AppEntryKey {
    /**
     * Epoch-style timestamps; larger means newer, and date sorts put larger first.
     */
    val installedAt: Long
    val label: String
    val updatedAt: Long
}
