package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp
import com.taldevik.launcher.HomeFolders
import com.taldevik.launcher.HomePins

/** One listed entry: an app, a shortcut, or a folder. */
sealed interface AppEntry : AppEntryKey {
    /** Stable identity: "app:&lt;key&gt;", the pinned shortcut's key, or "folder:&lt;id&gt;". */
    val key: String

    /**
     * Wraps a launchable app so it can be keyed and sorted next to folders and shortcuts.
     */
    class App(val app: HomeApp.LaunchableApp) : AppEntry {
        override val label: String get() = app.label
        /**
         * The "app:" prefix keeps app keys apart from folder keys and shortcut keys.
         */
        override val key: String get() = "app:${app.key}"
        override val installedAt: Long get() = app.installedAt
        override val updatedAt: Long get() = app.updatedAt
    }

    class Folder(val folder: HomeFolders.Folder, val apps: List<HomeApp.LaunchableApp>) : AppEntry {
        override val label: String get() = folder.name
        override val key: String get() = "folder:${folder.id}"

        /** Latest of the contained apps; throws when the folder is empty. */
        override val installedAt: Long get() = apps.maxOf { it.installedAt }
        /**
         * Folders sort by their newest app, so a folder with no apps must not reach a date sort.
         */
        override val updatedAt: Long get() = apps.maxOf { it.updatedAt }
    }

    class Shortcut(val pinned: HomePins.Pinned) : AppEntry {
        override val label: String get() = pinned.label
        override val key: String get() = pinned.key
        /**
         * Shortcuts carry no dates, so date sorts place them after apps and order them by label.
         */
        override val installedAt: Long get() = 0L
        override val updatedAt: Long get() = 0L
    }
}
