/*
 * Records a game folder's install state through the life of an install. begin marks the folder as
 * installing, markUpdating turns an installed record into updating, and complete or discard end
 * the install. complete and discard both start a library rescan in StoresState, and that rescan
 * uses unfinished. StoreInstallRoot supplies the folders, which unfinished and StoresState treat
 * as root/store id/game folder.
 */
package com.taldevik.launcher.stores

import android.content.Context
import com.taldevik.launcher.core.FileUtils
import java.io.File

/**
 * The steps of a store install, recorded in the game folder's [StoreGameSidecar]: [begin] marks a
 * folder as installing, [markUpdating] marks an installed game whose files are about to be
 * replaced, [complete] records the finished install and [discard] drops one that did not finish.
 */
object StoreInstalls {

    /** A game folder whose install did not finish; [id] is null when its record cannot be read. */
    data class Unfinished(val store: Store, val id: String?, val folder: File)

    /**
     * Records that [store]'s game [id] is being installed into [folder], with its portrait
     * [cover] and wide [hero] art. A folder that already holds this game (installed, or an install
     * being resumed) keeps its record.
     */
    fun begin(folder: File, store: Store, id: String, title: String, cover: String?, hero: String?) {
        val current = StoreGameSidecar.read(folder)
        /**
         * A matching record keeps its state, so resuming an install does not turn an installed or
         * updating game back into installing. Any other record, including one for a different game
         * or store, is overwritten.
         */
        if (current != null && current.store == store && current.id == id) return
        StoreGameSidecar(store, id, title, cover = cover, hero = hero, state = StoreGameSidecar.INSTALLING).write(folder)
    }

    /** Marks the installed game in [folder] as updating; throws when the record cannot be written. */
    fun markUpdating(folder: File) {
        // With no readable record nothing is written. A record that is not installed, such as one
        // still installing or already updating, is left as it is.
        val current = StoreGameSidecar.read(folder) ?: return
        if (current.isInstalled()) current.copy(state = StoreGameSidecar.UPDATING).write(folder)
    }

    /**
     * Finishes an install: goes over the installed files (reporting files done of total to
     * [onScan]) to learn the game's size, writes [sidecar] as installed and refreshes the library.
     */
    fun complete(context: Context, folder: File, sidecar: StoreGameSidecar, onScan: ((Int, Int) -> Unit)? = null) {
        val files = folder.walkTopDown().filter { it.isFile }.toList()
        var bytes = 0L
        files.forEachIndexed { i, file ->
            bytes += file.length()
            // Reports on the first file, on every 64th file after it and on the last. For 130
            // files that is 1, 65, 129 and 130 of 130. An empty folder reports nothing and records
            // 0 bytes.
            if (i % 64 == 0 || i == files.lastIndex) onScan?.invoke(i + 1, files.size)
        }
        // The size is stored before the record turns installed, under the same store:id key that
        // StoreSizes.size looks up.
        StoreSizes.record("${sidecar.store.id}:${sidecar.id}", bytes)
        sidecar.copy(state = StoreGameSidecar.INSTALLED).write(folder)
        StoresState.notifyLibraryChanged(context)
    }

    /**
     * Drops an install that is stopped for good: the [extra] folders it used go, and so does
     * [folder] unless it holds an installed game (an update that never replaced its files) or one
     * whose update already began replacing them, which a later run can finish.
     */
    fun discard(context: Context, folder: File, extra: List<File>) {
        extra.forEach(::deleteTree)
        val record = StoreGameSidecar.read(folder)
        // Only a null record or the INSTALLING state leads to deletion; any other state keeps the
        // folder.
        if (record == null || record.state == StoreGameSidecar.INSTALLING) deleteTree(folder)
        StoresState.notifyLibraryChanged(context)
    }

    /** Deletes [file] and everything below it without following links; true when it is gone. */
    fun deleteTree(file: File): Boolean = FileUtils.delete(file)

    /** The game folders holding a record of an install that did not finish. */
    fun unfinished(context: Context): List<Unfinished> = StoreInstallRoot.gameFolders(context).mapNotNull { folder ->
        val store = Store.byId(folder.parentFile?.name) ?: return@mapNotNull null
        // A folder with no record file at all is not counted as unfinished.
        if (!StoreGameSidecar.file(folder).isFile) return@mapNotNull null
        val record = StoreGameSidecar.read(folder)
        when {
            // No record can be read here, so the store comes from the parent folder's name
            // instead.
            record == null -> Unfinished(store, null, folder)
            record.isInstalled() -> null
            else -> Unfinished(record.store, record.id, folder)
        }
    }
}
