/*
 * Keeps the chosen executables as a JSON array in a file under the app's files folder. Every
 * change reads the whole list, edits it and writes it back through write. The methods synchronize
 * on the object, so the read-modify-write steps of put and drop do not interleave within this
 * process.
 */
package com.taldevik.launcher.frontend

import android.content.Context
import android.util.Log
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * The executable chosen for each added game folder. An entry also registers its folder as an added
 * game, so a folder outside the added roots shows up without a scan.
 */
object AddedExes {
    private const val TAG = "AddedExes"
    private const val FILE = "added-exes.json"

    /** [exe] runs the game in [folder]; [picked] when the user chose it rather than an import. */
    class Entry(val folder: String, val exe: String, val picked: Boolean)

    private fun file(context: Context) = File(context.applicationContext.filesDir, FILE)

    /** Every entry, in the order they were put. */
    @Synchronized
    fun list(context: Context): List<Entry> {
        /**
         * A missing or unreadable file counts as an empty list.
         */
        val text = runCatching { file(context).readText() }.getOrNull() ?: return emptyList()
        val array = runCatching { JSONArray(text) }.getOrElse {
            Log.w(TAG, "unreadable list: ${it.javaClass.simpleName}")
            return emptyList()
        }
        /**
         * Elements that are not objects, and entries lacking folder or exe, are skipped. picked
         * defaults to false.
         */
        return (0 until array.length()).mapNotNull { array.optJSONObject(it) }.mapNotNull {
            val folder = it.optString("folder")
            val exe = it.optString("exe")
            if (folder.isEmpty() || exe.isEmpty()) null else Entry(folder, exe, it.optBoolean("picked"))
        }
    }

    /** Stores [entry] in place of any entry for the same folder. */
    @Synchronized
    fun put(context: Context, entry: Entry) =
        write(context, list(context).filter { it.folder != entry.folder } + entry)

    /** Forgets the entry of [folder]. */
    @Synchronized
    fun drop(context: Context, folder: String) {
        val all = list(context)
        // The file is only rewritten when something is actually removed.
        if (all.any { it.folder == folder }) write(context, all.filter { it.folder != folder })
    }

    private fun write(context: Context, entries: List<Entry>) {
        val array = JSONArray(entries.map {
            JSONObject().put("folder", it.folder).put("exe", it.exe).put("picked", it.picked)
        })
        val target = file(context)
        target.parentFile?.mkdirs()
        // Writes to a .tmp sibling, then renames it over the target, so readers never meet a
        // half-written list.
        val tmp = File(target.path + ".tmp")
        tmp.writeText(array.toString())
        // If the rename fails, the temporary file is deleted and the stored list stays as it was.
        // The change is lost.
        if (!tmp.renameTo(target)) {
            tmp.delete()
            Log.w(TAG, "could not save the list")
        }
    }
}
