/*
 * Keeps downloaded component packages, a cached listing of them and each game's package choice per
 * component, all as JSON and files under the app's files folder. A listing item is downloaded to a
 * part file, renamed into place and only then recorded in index.json, and the package list shows
 * only index entries whose file is still there. Every change to the choices is followed by
 * republish, which copies the whole choices object into each Proton build found under the
 * runtime's Steam folders. Writes go through a staged file renamed over the target, and the
 * methods that touch the shared files lock on the object.
 */
package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.core.DownloadSource
import com.taldevik.launcher.core.Downloader
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File
import java.io.IOException
import org.json.JSONArray
import org.json.JSONObject

/**
 * Component packages (FEX, DXVK, VKD3D, ... builds from the Nightlies listing) and which one each
 * game uses instead of the Proton build's own.
 *
 * Packages live in filesDir/components, the per-game choices in filesDir/components.json
 * (`{"<scope>": {"<comp>": "<package file>"}}`). [republish] hands the choices to every installed
 * Proton build as its taldevik-components.json; a Proton build keeps the component files a package
 * replaced under .taldevik-originals/<comp>.
 */
object ComponentsManager {

    /** The Nightlies listing: `{"items": [{"comp", "file", "url", "sha256", "size", "version"}]}`. */
    const val CATALOG_URL = "https://raw.githubusercontent.com/Droid-Deck/TaldeVik-Components/main/nightlies.json"

    /**
     * One listing entry, built by parseCatalog.
     */
    class CatalogItem(
        val comp: String,
        val file: String,
        val url: String,
        val sha256: String,
        val size: Long,
        val version: String,
    )

    /** A listing and when it was fetched, in epoch seconds (0 for none). */
    class Catalog(val items: List<CatalogItem>, val fetchedAt: Long)

    /** A downloaded package; [file] is its name in the components folder. */
    class Package(val comp: String, val version: String, val file: String, val size: Long)

    /**
     * A package, with whether any game's choices name its file.
     */
    class StoredPackage(val pkg: Package, val inUse: Boolean)

    /** The component files a package replaced in one Proton build; [kept] while a game still uses a package for it. */
    class Original(
        val comp: String,
        val protonId: String,
        val protonName: String,
        val protonVersion: String,
        val size: Long,
        val kept: Boolean,
    )

    /**
     * What stored returns: every package on disk and every originals folder found in the Proton
     * builds.
     */
    class Stored(val packages: List<StoredPackage>, val originals: List<Original>)

    /**
     * Inside a Proton build, one subfolder per replaced component; stored and deleteUnusedOriginal
     * read it.
     */
    private const val ORIGINALS = ".taldevik-originals"
    /**
     * File name of the choices copy that republish writes into each Proton build.
     */
    private const val MANIFEST = "taldevik-components.json"

    private fun dir(context: Context) = File(context.filesDir, "components")
    /**
     * Maps each package file name to its comp and version; only download and deletePackage write
     * it.
     */
    private fun index(context: Context) = File(dir(context), "index.json")
    /**
     * The last fetched listing with a fetchedAt field added, read back when no refresh is asked
     * for.
     */
    private fun catalogFile(context: Context) = File(context.filesDir, "components-catalog.json")
    private fun choices(context: Context) = File(context.filesDir, "components.json")

    /** A package file name that stays inside the components folder. */
    fun safeName(name: String): String =
        name.substringAfterLast('/').replace(Regex("[^A-Za-z0-9._+-]"), "_").trimStart('.')

    /** The cached listing, or with [refresh] a fresh one (throws when it cannot be had). */
    @Synchronized
    fun catalog(context: Context, refresh: Boolean): Catalog {
        // Without refresh, a missing or unparsable cache yields an empty listing with fetchedAt 0,
        // never an exception.
        if (!refresh) {
            return runCatching { parseCatalog(JSONObject(catalogFile(context).readText())) }
                .getOrDefault(Catalog(emptyList(), 0L))
        }
        // A failed fetch throws before the cache is touched, so the previous listing stays
        // readable.
        val text = Downloader.downloadDirect(CATALOG_URL) ?: throw IOException("the Nightlies listing could not be fetched")
        // The fetch time goes into the cached JSON itself, so the cached read recovers it;
        // 1,700,000,000,500 ms is stored as 1700000000.
        val json = JSONObject(text).put("fetchedAt", System.currentTimeMillis() / 1000)
        val catalog = parseCatalog(json)
        // The raw listing is cached, not the parsed items, so entries parseCatalog drops stay in
        // the file and are dropped again on every read.
        write(catalogFile(context), json.toString())
        return catalog
    }

    private fun parseCatalog(json: JSONObject): Catalog {
        // A listing without an items array gives an empty catalog.
        val items = json.optJSONArray("items") ?: JSONArray()
        return Catalog(
            (0 until items.length()).mapNotNull { i ->
                val o = items.optJSONObject(i) ?: return@mapNotNull null
                // Entries that are not objects or have no file name are skipped; other missing
                // fields become empty strings or size 0. A file "dxvk-2.3.tzst" with no version
                // gets version "dxvk-2.3".
                val file = o.optString("file").takeIf { it.isNotEmpty() } ?: return@mapNotNull null
                CatalogItem(
                    o.optString("comp"), file, o.optString("url"), o.optString("sha256"),
                    o.optLong("size"), o.optString("version").ifEmpty { file.substringBeforeLast('.') },
                )
            },
            json.optLong("fetchedAt"),
        )
    }

    /** The packages on disk. */
    @Synchronized
    fun packages(context: Context): List<Package> {
        // Follows the index's key order; an entry that is not an object, or whose file is gone, is
        // left out of the result but stays in the index.
        val index = readJson(index(context))
        return index.keys().asSequence().mapNotNull { file ->
            val entry = index.optJSONObject(file) ?: return@mapNotNull null
            val packageFile = File(dir(context), file).takeIf { it.isFile } ?: return@mapNotNull null
            // The size is that of the file on disk, not the one in the listing.
            Package(entry.optString("comp"), entry.optString("version"), file, packageFile.length())
        }.toList()
    }

    /** Downloads [item] into the components folder (blocking); throws when it fails. */
    fun download(context: Context, item: CatalogItem, onProgress: (Float) -> Unit) {
        // Runs without the lock, as the transfer is long; only the index update below is
        // synchronized.
        val dir = dir(context).apply { mkdirs() }
        // Any path part and unusual characters in the listing's name are stripped, so the package
        // and its part file land in the components folder.
        val name = safeName(item.file)
        val part = File(dir, "$name.part")
        // Mirrors are tried in the order DownloadSource gives; a failed try leaves no part behind.
        val done = DownloadSource.candidates(item.url).any { url ->
            Downloader.downloadFile(url, part, true, item.sha256, onProgress).also { if (!it) part.delete() }
        }
        // The package is kept only when downloadFile returned true for some mirror and the rename
        // worked; otherwise the part file goes and the call throws.
        if (!done || !part.renameTo(File(dir, name))) {
            part.delete()
            throw IOException("could not download ${item.file}")
        }
        // The index is read again under the lock, so downloads finishing together do not overwrite
        // each other's entries.
        synchronized(this) {
            val index = readJson(index(context))
            // A second download of the same file name replaces its entry.
            index.put(name, JSONObject().put("comp", item.comp).put("version", item.version))
            write(index(context), index.toString())
        }
    }

    /** The packages the game [scope] uses, by component. */
    @Synchronized
    fun gameComponents(context: Context, scope: String): Map<String, String> {
        // A game with no choices, or a missing or unreadable choices file, gives an empty map.
        val game = readJson(choices(context)).optJSONObject(scope) ?: return emptyMap()
        // Keys are component names, values package file names as setGameComponent stored them.
        return game.keys().asSequence().associateWith { game.optString(it) }
    }

    /** Makes the game [scope] use package [file] for [comp], and hands that to the Proton builds. */
    @Synchronized
    fun setGameComponent(context: Context, scope: String, comp: String, file: String) {
        val all = readJson(choices(context))
        // The game's object is created and attached on its first choice, so the put below lands in
        // all.
        val game = all.optJSONObject(scope) ?: JSONObject().also { all.put(scope, it) }
        game.put(comp, file)
        // Written before republish, since republish reads the choices back from disk.
        write(choices(context), all.toString())
        republish(context)
    }

    /** The game [scope] goes back to the Proton build's own components. */
    @Synchronized
    fun clearGameComponents(context: Context, scope: String) {
        val all = readJson(choices(context))
        // An unknown scope changes nothing and skips republish.
        if (all.remove(scope) == null) return
        write(choices(context), all.toString())
        republish(context)
    }

    /** Writes the choices into every installed Proton build; true when one of them changed. */
    @Synchronized
    fun republish(context: Context): Boolean {
        // The whole choices object, every game's, goes into each build.
        val text = readJson(choices(context)).toString()
        var changed = false
        for (proton in protonBuilds(context)) {
            val manifest = File(proton, MANIFEST)
            // An unchanged manifest is left alone, so the result reports only real changes; a
            // manifest that cannot be read counts as changed.
            if (runCatching { manifest.readText() }.getOrNull() == text) continue
            // A failed write throws, so builds after it in the list are not written in this call.
            write(manifest, text)
            changed = true
        }
        return changed
    }

    /** The packages with whether a game uses them, and the originals the Proton builds keep. */
    @Synchronized
    fun stored(context: Context): Stored {
        val choices = readJson(choices(context))
        // Flattens the choices into (component, package file) pairs across all games; a scope
        // whose value is not an object adds none.
        val used = choices.keys().asSequence().flatMap { scope ->
            val game = choices.optJSONObject(scope) ?: JSONObject()
            game.keys().asSequence().map { comp -> comp to game.optString(comp) }
        }.toList()
        // A package counts as used when any game names its file, whatever component it was chosen
        // for.
        val packages = packages(context).map { StoredPackage(it, used.any { (_, file) -> file == it.file }) }
        // Each subfolder of a build's originals folder is one kept component, sized as the sum of
        // all files under it; kept is true when any game chooses a package for that component
        // name, in any build.
        val originals = protonBuilds(context).flatMap { proton ->
            File(proton, ORIGINALS).listFiles { f -> f.isDirectory }.orEmpty().map { comp ->
                Original(
                    comp.name, proton.name, protonName(proton), protonVersion(proton),
                    comp.walkBottomUp().filter { it.isFile }.sumOf { it.length() },
                    used.any { (c, _) -> c == comp.name },
                )
            }
        }
        return Stored(packages, originals)
    }

    /** Deletes package [name]; throws when a game uses it or it cannot be removed. */
    @Synchronized
    fun deletePackage(context: Context, name: String) {
        // Reduced the same way download names packages, so a listing file name finds the stored
        // file.
        val file = safeName(name)
        // Throws IllegalStateException, not IOException, while a game still names the file.
        check(gameScopesUsing(context, file).isEmpty()) { "$file is in use" }
        val target = File(dir(context), file)
        // A missing file is not an error; its index entry is still removed.
        if (target.exists() && !target.delete()) throw IOException("could not delete $file")
        val index = readJson(index(context))
        // The index is rewritten only when it held the entry.
        if (index.remove(file) != null) write(index(context), index.toString())
    }

    /** Deletes the original [comp] kept in Proton build [protonId] at [version] when no game needs it. */
    @Synchronized
    fun deleteUnusedOriginal(context: Context, protonId: String, comp: String, version: String): Boolean {
        // stored is synchronized on the same object; the lock is re-entrant, so calling it here
        // does not block.
        val original = stored(context).originals.firstOrNull {
            it.protonId == protonId && it.comp == comp && it.protonVersion == version
        } ?: return false
        // Nothing is deleted while any game chooses a package for this component.
        if (original.kept) return false
        // The build is looked up again by folder name; false when it is no longer installed.
        val proton = protonBuilds(context).firstOrNull { it.name == protonId } ?: return false
        return File(proton, "$ORIGINALS/$comp").deleteRecursively()
    }

    /**
     * Scopes whose choices name file for any component; deletePackage requires this list to be
     * empty.
     */
    private fun gameScopesUsing(context: Context, file: String): List<String> {
        val choices = readJson(choices(context))
        return choices.keys().asSequence().filter { scope ->
            val game = choices.optJSONObject(scope) ?: return@filter false
            game.keys().asSequence().any { game.optString(it) == file }
        }.toList()
    }

    /** The Proton builds installed as Steam compatibility tools, in both Steam clients. */
    private fun protonBuilds(context: Context): List<File> {
        val root = LinuxRuntime.rootDir(context)
        // Two Steam homes inside the Linux root are searched; a folder counts as a Proton build
        // only when it holds a file named proton.
        return listOf("root/.local/share/Steam", "root/.taldevik-x64/.local/share/Steam")
            .flatMap { File(root, "$it/compatibilitytools.d").listFiles { f -> f.isDirectory }.orEmpty().toList() }
            .filter { File(it, "proton").isFile }
    }

    private fun protonName(proton: File): String =
        runCatching {
            // display_name is taken from compatibilitytool.vdf; a missing file, no match or a
            // blank value falls back to the folder name. A line "display_name" "My Build" gives My
            // Build.
            Regex("\"display_name\"\\s+\"([^\"]*)\"").find(File(proton, "compatibilitytool.vdf").readText())
                ?.groupValues?.get(1)
        }.getOrNull()?.takeIf { it.isNotBlank() } ?: proton.name

    /** Proton's version file holds "<timestamp> <version>". */
    private fun protonVersion(proton: File): String =
        runCatching { File(proton, "version").readText().trim().substringAfterLast(' ') }.getOrDefault("")

    /**
     * A missing or malformed file reads as an empty object, so callers see no entries rather than
     * an error.
     */
    private fun readJson(file: File): JSONObject =
        runCatching { JSONObject(file.readText()) }.getOrDefault(JSONObject())

    private fun write(target: File, text: String) {
        target.parentFile?.mkdirs()
        // The staged file sits beside the target so the rename stays in one folder, and a reader
        // gets the old text or the new, never half.
        val staged = File(target.parentFile, "${target.name}.staged")
        staged.writeText(text)
        // On a failed rename the staged file is removed and the call throws, leaving the target as
        // it was.
        if (!staged.renameTo(target)) {
            staged.delete()
            throw IOException("could not write ${target.path}")
        }
    }
}
