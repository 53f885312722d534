package com.taldevik.launcher

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import org.json.JSONArray
import org.json.JSONObject
import java.util.UUID

/** Folders of shortcuts that live on the home screen: a named group you open
 *  to browse its apps. An app belongs to at most one folder, and a folder left
 *  without members is dropped. */
object HomeFolders {

    data class Folder(val id: String, val name: String, val apps: List<String>)

    private const val PREFS = "home_launcher"
    private const val KEY = "folders"

    var folders by mutableStateOf<List<Folder>>(emptyList())
        private set

    private var loaded = false

    fun load(context: Context) {
        // Only the first call reads prefs; later calls keep the in-memory list, which is already
        // the state written by update.
        if (loaded) return
        loaded = true
        val json = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .getString(KEY, null) ?: return
        // Any malformed entry or missing field throws, and then every folder is discarded for an
        // empty list rather than loading part of the data.
        folders = runCatching {
            val list = JSONArray(json)
            (0 until list.length()).map { i ->
                val o = list.getJSONObject(i)
                val apps = o.getJSONArray("apps")
                Folder(
                    o.getString("id"),
                    o.getString("name"),
                    (0 until apps.length()).map { apps.getString(it) },
                )
            }
        }.getOrDefault(emptyList())
    }

    /** Creates a folder called `name` holding `appKey`, which leaves any
     *  folder it was in before. */
    fun create(context: Context, name: String, appKey: String): Folder {
        val folder = Folder(UUID.randomUUID().toString(), name, listOf(appKey))
        // The new folder goes last; without() runs first so the app never sits in two folders.
        update(context, without(appKey) + folder)
        return folder
    }

    fun add(context: Context, folderId: String, appKey: String) {
        // The app is stripped everywhere first, so adding it to the folder it already sits in
        // moves it to the end instead of duplicating it. If it was that folder's only member, the
        // folder is dropped before the map runs and the app ends up in no folder.
        val next = without(appKey).map { f ->
            if (f.id == folderId) f.copy(apps = f.apps + appKey) else f
        }
        update(context, next)
    }

    fun remove(context: Context, appKey: String) = update(context, without(appKey))

    fun rename(context: Context, folderId: String, name: String) =
        update(context, folders.map { if (it.id == folderId) it.copy(name = name) else it })

    fun delete(context: Context, folderId: String) =
        update(context, folders.filter { it.id != folderId })

    /** Rewrites members stored as bare ids (no '/') to whatever `keyFor`
     *  resolves them to; a member `keyFor` returns null for is kept as is. */
    fun migrateMembers(context: Context, keyFor: (String) -> String?) {
        // Nothing to rewrite means no prefs write.
        if (folders.none { f -> f.apps.any { !it.contains('/') } }) return
        update(
            context,
            folders.map { f ->
                f.copy(
                    apps = f.apps.map { if ('/' in it) it else keyFor(it) ?: it }.distinct(),
                )
            },
        )
    }

    /** The app leaves its folder; folders left empty are dropped. */
    private fun without(appKey: String): List<Folder> =
        folders.map { f -> f.copy(apps = f.apps - appKey) }.filter { it.apps.isNotEmpty() }

    /**
     * State is set before the write is queued; apply() commits asynchronously, so a caller reading
     * folders sees the change at once.
     */
    private fun update(context: Context, next: List<Folder>) {
        folders = next
        val json = JSONArray()
        next.forEach { f ->
            json.put(
                JSONObject()
                    .put("id", f.id)
                    .put("name", f.name)
                    .put("apps", JSONArray(f.apps)),
            )
        }
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
            .edit().putString(KEY, json.toString()).apply()
    }
}
