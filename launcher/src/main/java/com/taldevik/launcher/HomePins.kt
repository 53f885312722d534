package com.taldevik.launcher

import android.content.Context
import android.content.pm.LauncherApps
import android.content.pm.ShortcutInfo
import android.graphics.Bitmap
import android.os.Handler
import android.os.Looper
import android.os.UserManager
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/** Shortcuts other apps pinned to the launcher. They live in `LauncherApps`,
 *  not in our prefs, so they have to be read from the system. */
object HomePins {

    class Pinned(
        val info: ShortcutInfo,
        val icon: Bitmap?,
        val appLabel: String,
        /** 0 for the user we're running as, otherwise that profile's serial
         *  number. */
        val userSerial: Long,
    ) {
        /** Package and shortcut id, with the profile serial appended for pins
         *  outside our own user. */
        val key: String
            get() = "pin:${info.`package`}/${info.id}" +
                if (userSerial != 0L) "#$userSerial" else ""

        val label: String
            get() = info.shortLabel?.toString()?.trim().orEmpty().ifEmpty { appLabel }

        val work: Boolean get() = userSerial != 0L
    }

    var pinned by mutableStateOf<List<Pinned>>(emptyList())
        private set

    /** Bumped before every listing, so only the newest finished one publishes. */
    private var listing = 0

    private val main = Handler(Looper.getMainLooper())

    /** Re-reads everything pinned. Runs off the main thread. */
    fun refresh(context: Context) {
        val app = context.applicationContext
        // Each call takes a new generation; a slower earlier thread finds listing has moved on and
        // its result is dropped.
        val generation = ++listing
        Thread({
            // Any failure publishes an empty list rather than keeping the previous pins.
            val result = runCatching { load(app) }.getOrDefault(emptyList())
            // The generation check and the write to pinned both run on the main thread, so the
            // comparison cannot race another post.
            main.post { if (generation == listing) pinned = result }
        }, "home-pins").start()
    }

    private fun load(context: Context): List<Pinned> {
        // Without shortcut access the result is empty, which clears pinned.
        if (!HomeApp.canUseShortcuts(context)) return emptyList()
        val launcher = context.getSystemService(LauncherApps::class.java)
        val users = context.getSystemService(UserManager::class.java)
        val pm = context.packageManager
        val me = android.os.Process.myUserHandle()
        val query = LauncherApps.ShortcutQuery()
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_GET_PINNED)
        return users.userProfiles.flatMap { user ->
            val serial = if (user == me) 0L else users.getSerialNumberForUser(user)
            // One profile failing must not take the others' pins down with it.
            runCatching { launcher.getShortcuts(query, user) }
                .getOrNull().orEmpty()
                .filter { it.isEnabled && it.isPinned }
                .map { info ->
                    Pinned(
                        info = info,
                        icon = HomeApp.shortcutIcon(context, info),
                        appLabel = runCatching {
                            // The label is looked up in our own user's package list; if it isn't
                            // found there the package name is used.
                            pm.getApplicationLabel(
                                pm.getApplicationInfo(info.`package`, 0),
                            ).toString()
                        }.getOrDefault(info.`package`),
                        userSerial = serial,
                    )
                }
        }
    }

    /** Accepts a pin request; a successful one triggers a refresh. */
    fun accept(context: Context, request: LauncherApps.PinItemRequest): Boolean {
        val accepted = runCatching {
            // An invalid or already handled request yields false without calling accept(); an
            // exception also counts as false.
            request.isValid && request.accept()
        }.getOrDefault(false)
        if (accepted) refresh(context)
        return accepted
    }

    fun unpin(context: Context, pinned: Pinned) {
        val info = pinned.info
        val launcher = context.getSystemService(LauncherApps::class.java)
        val query = LauncherApps.ShortcutQuery()
            .setPackage(info.`package`)
            .setQueryFlags(LauncherApps.ShortcutQuery.FLAG_GET_PINNED)
        // Pinning is a flag on the shortcut, so removing one means pinning the
        // rest of the set without it. There's no unpin call to make instead.
        runCatching {
            // A null listing throws here, so nothing is re-pinned and the local list stays
            // unchanged.
            val remaining = checkNotNull(launcher.getShortcuts(query, info.userHandle))
                .map { it.id } - info.id
            launcher.pinShortcuts(info.`package`, remaining, info.userHandle)
        }.onSuccess {
            // Removal is shown locally right away rather than by waiting on another query.
            listing++  // don't let an in-flight refresh bring it back
            this.pinned = this.pinned.filterNot { it.key == pinned.key }
        }
    }
}
