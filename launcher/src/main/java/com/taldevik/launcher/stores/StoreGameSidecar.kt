package com.taldevik.launcher.stores

import com.taldevik.launcher.core.FileUtils
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * The install record a store game keeps in its folder ([FILE]): which store game it is, how it
 * starts ([exe] relative to the folder, [args], [env]), what was installed and when, its art
 * ([cover] the portrait, [hero] the wide image) and the [state] of the install.
 */
data class StoreGameSidecar(
    val store: Store,
    val id: String,
    val title: String,
    val exe: String = "",
    val args: List<String> = emptyList(),
    val env: Map<String, String> = emptyMap(),
    val installVersion: String = "",
    val installedAt: Long = 0,
    val cover: String? = null,
    val hero: String? = null,
    val logoUrl: String? = null,
    val extra: Map<String, String> = emptyMap(),
    val achievements: Boolean = true,
    val state: String = INSTALLED,
) {
    /** The install finished and no update is replacing its files. */
    fun isInstalled(): Boolean = state == INSTALLED

    fun toJson(): JSONObject = JSONObject()
        .put("store", store.id).put("id", id).put("title", title)
        .put("exe", exe).put("args", JSONArray(args)).put("env", JSONObject(env))
        .put("installVersion", installVersion).put("installedAt", installedAt)
        .put("cover", cover ?: "").put("hero", hero ?: "").put("logo", logoUrl ?: "")
        .put("extra", JSONObject(extra)).put("achievements", achievements).put("state", state)

    /** Writes the record into [folder] through a temporary file, so a crash never leaves half of it. */
    fun write(folder: File) {
        folder.mkdirs()
        val target = file(folder)
        val part = File(folder, "$FILE.part")
        part.writeText(toJson().toString(2))
        if (!part.renameTo(target)) {
            part.delete()
            throw IOException("could not write ${target.path}")
        }
    }

    companion object {
        const val FILE = ".taldevik-store.json"
        const val INSTALLING = "installing"
        const val UPDATING = "updating"
        const val INSTALLED = "installed"

        fun file(folder: File): File = File(folder, FILE)

        /** The record in [folder]; null when there is none or it does not parse. */
        fun read(folder: File): StoreGameSidecar? = FileUtils.readString(file(folder))?.let(::parse)

        /** A record from its JSON text; null when it is not one (unknown store, no id). */
        fun parse(text: String): StoreGameSidecar? = runCatching {
            val o = JSONObject(text)
            val store = Store.byId(o.optString("store")) ?: return null
            val id = o.optString("id").ifEmpty { return null }
            StoreGameSidecar(
                store = store,
                id = id,
                title = o.optString("title").ifEmpty { id },
                exe = o.optString("exe"),
                args = o.optJSONArray("args")?.let { a -> List(a.length()) { a.optString(it) } }.orEmpty(),
                env = strings(o.optJSONObject("env")),
                installVersion = o.optString("installVersion"),
                installedAt = o.optLong("installedAt"),
                cover = o.optString("cover").ifEmpty { null },
                hero = o.optString("hero").ifEmpty { null },
                logoUrl = o.optString("logo").ifEmpty { null },
                extra = strings(o.optJSONObject("extra")),
                achievements = o.optBoolean("achievements", true),
                state = o.optString("state", INSTALLED),
            )
        }.getOrNull()

        private fun strings(o: JSONObject?): Map<String, String> =
            o?.keys()?.asSequence()?.associateWith { o.optString(it) }.orEmpty()
    }
}

/** An installed store game: its record and the folder it is installed in. */
data class InstalledStoreGame(val sidecar: StoreGameSidecar, val folder: File) {
    val key: String get() = "${sidecar.store.id}:${sidecar.id}"
}
