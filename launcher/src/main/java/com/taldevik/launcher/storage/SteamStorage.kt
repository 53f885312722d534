package com.taldevik.launcher.storage

import java.io.File
import java.nio.file.Files

// Shared parsing of Steam's on-disk state: app manifests, config.vdf and compat tool files.
object SteamStorage {

    /** Steam app ids of runtimes and tools. */
    const val SCOUT = 1070560
    const val SOLDIER = 1391110
    const val SNIPER = 1628350
    const val ARM_RUNTIME = 4185400
    const val PROTON_ARM = 4427310
    const val PROTON_11_ARM = 4628740
    const val REDISTRIBUTABLES = 228980
    const val FEX = 3127680

    // Directory names of the ARM compatibility tools.
    const val ARM_TOOL = "taldevik-proton-arm64"
    const val ARM_11_TOOL = "taldevik-proton-11-arm64"

    // App ids of Valve's Proton/runtime tools, plus the ones above.
    private val VALVE_TOOLS = setOf(
        858280, 961940, 1054830, 1113280, 1245040, 1420170, 1493710, 1580130, 1887720,
        2180100, 2348590, 2805730, 3029110, 3658110, 4183110, 4628710, 4690330,
        SCOUT, SOLDIER, SNIPER, ARM_RUNTIME, PROTON_ARM, PROTON_11_ARM, REDISTRIBUTABLES, FEX,
    )

    /**
     * Each field regex is anchored at line start and takes the first match, so a same-named key
     * nested deeper in the manifest is ignored only when it comes later.
     */
    private val APP_ID = Regex("""^\s*"appid"\s*"(\d+)"""", RegexOption.MULTILINE)
    private val NAME = Regex("""^\s*"name"\s*"([^"]*)"""", RegexOption.MULTILINE)
    private val INSTALL_DIR = Regex("""^\s*"installdir"\s*"([^"]*)"""", RegexOption.MULTILINE)
    private val STATE = Regex("""^\s*"StateFlags"\s*"(\d+)"""", RegexOption.MULTILINE)
    private val LAST_PLAYED = Regex("""^\s*"LastPlayed"\s*"(\d+)"""", RegexOption.MULTILINE)
    private val MAPPING = Regex(""""(\d+)"\s*\{\s*"name"\s*"([^"]*)"""")
    private val COMPAT_NAME = Regex("""\"compat_tools\"\s*\{\s*"([^"]+)"""")

    // Valve KeyValues tokens: a quoted string (with backslash escapes), a brace, or a `//` comment.
    private val VDF_TOKEN = Regex(""""((?:\\.|[^"\\])*)"|[{}]|//[^\n]*""")

    // Key path of the setting that disables shader pre-caching; matched case-insensitively.
    private val SHADER_CACHE_OFF = listOf(
        "InstallConfigStore", "Software", "Valve", "Steam", "ShaderCacheManager", "DisableShaderCache",
    )

    // An `appmanifest_<id>.acf.<suffix>` file left by a write that hasn't been renamed into place.
    private val PENDING_MANIFEST = Regex("""appmanifest_(\d+)\.acf\..+""")

    // The ARM architecture tag in a tool name.
    private val ARM_IN_NAME = Regex("""arm64|aarch64""")

    /** The kinds of Steam tool package. */
    enum class Kind {
        // Order matters only to readers; kind() decides precedence.
        ARM_PROTON,
        REQUIRED,
        OLD_RUNTIME,

        /** An x86 Proton build. */
        X86_PROTON,
    }

    /**
     * One `appmanifest_*.acf`, with the fields the callers need. Missing fields fall back to `null`,
     * an empty name or `0`.
     */
    data class Manifest(
        val file: File,
        val appId: Int,
        val name: String,
        val installDir: String?,
        val installed: Boolean,
        val lastPlayed: Long,
    )

    /**
     * @param complete false when a manifest couldn't be read and its id couldn't be taken from the
     *   filename either, so the listing may be missing an app.
     */
    class Listing(val manifests: List<Manifest>, val otherIds: Set<Int>, val complete: Boolean) {
        /**
         * Ids from parsed manifests joined with ids known only from filenames or download
         * directories.
         */
        val ids: Set<Int> get() = manifests.map(Manifest::appId).toSet() + otherIds
    }

    /** Which compat tools the games use, from `CompatToolMapping`. */
    class ToolUse(val mappings: Map<String, String>, val installed: Set<String>, val x64: Boolean = false) {

        // The name the tool is mapped under; an x64 client uses the x64 name.
        private fun key(tool: String): String = if (x64) SteamStorage.x64ToolName(tool) else tool

        /** The number of installed games mapped to [tool]. */
        fun games(tool: String): Int =
            mappings.count { (game, mapped) -> mapped == key(tool) && game in installed }

        /** Is [tool] the default mapping ("0")? */
        fun isDefault(tool: String): Boolean = mappings["0"] == key(tool)
    }

    /** Parse one manifest; the id falls back to the filename when the body can't name it. */
    fun parseManifest(file: File, text: String): Manifest? {
        // Body id first, then the filename; with neither the manifest is dropped, e.g.
        // `appmanifest_abc.acf` with no "appid" gives null.
        val appId = APP_ID.find(text)?.groupValues?.get(1)?.toIntOrNull()
            ?: file.name.removePrefix("appmanifest_").removeSuffix(".acf").toIntOrNull()
            ?: return null
        // StateFlags is a bit set: "6" has bit 4 set and counts as installed, "2" does not.
        return Manifest(
            file = file,
            appId = appId,
            name = NAME.find(text)?.groupValues?.get(1)?.trim().orEmpty(),
            installDir = INSTALL_DIR.find(text)?.groupValues?.get(1)?.trim()
                // A bare `.`/`..` has no separator and still escapes; a caller joining this onto a
                // directory would address the library's own root.
                ?.takeIf { it.isNotEmpty() && it != "." && it != ".." && '/' !in it && '\\' !in it },
            // StateFlags value 4 marks the app as fully installed.
            installed = ((STATE.find(text)?.groupValues?.get(1)?.toIntOrNull() ?: 0) and 4) != 0,
            lastPlayed = LAST_PLAYED.find(text)?.groupValues?.get(1)?.toLongOrNull() ?: 0L,
        )
    }

    /** Does this install root hold an x64 Steam client? */
    fun x64ClientPresent(root: File): Boolean =
        File(root, "steamrt64/steam").isFile ||
            File(root, "package/taldevik-installed").isFile ||
            File(root, "steamapps").isDirectory

    /** Enumerate `<library>/steamapps` with parse and listing failures distinguished. */
    fun manifests(library: File): Listing? {
        val steamapps = File(library, "steamapps")
        // null = the directory read failed.
        val names = steamapps.list() ?: return null
        val otherIds = HashSet<Int>()
        val manifests = ArrayList<Manifest>()
        var complete = true
        // Sorted so the listing order does not depend on the order the directory returns.
        for (name in names.sorted()) {
            // A manifest still being written: only its id is recorded.
            PENDING_MANIFEST.matchEntire(name)?.let {
                it.groupValues[1].toIntOrNull()?.let(otherIds::add)
                continue
            }
            // Pending files were handled above; anything else without the exact
            // `appmanifest_*.acf` shape is skipped.
            if (!(name.startsWith("appmanifest_") && name.endsWith(".acf"))) continue
            val file = File(steamapps, name)
            if (!file.isFile) continue
            // Parsed before reading so an unreadable file can still contribute its id.
            val id = name.removePrefix("appmanifest_").removeSuffix(".acf").toIntOrNull()
            val text = runCatching { file.readText() }.getOrNull()
            if (text == null) {
                // Unreadable: keep the id if the filename gives one, otherwise the listing is incomplete.
                if (id != null) otherIds.add(id) else complete = false
                continue
            }
            // A readable manifest whose id comes from neither body nor filename is dropped without
            // marking the listing incomplete.
            parseManifest(file, text)?.let(manifests::add)
        }
        // Apps being downloaded have a directory named by their id.
        File(steamapps, "downloading").list()?.forEach { name ->
            name.toIntOrNull()?.let(otherIds::add)
        }
        return Listing(manifests, otherIds, complete)
    }

    /** Is this one of the shared compat tools (Proton/runtime) rather than a game? */
    fun isTool(m: Manifest): Boolean =
        m.appId in VALVE_TOOLS ||
            m.installDir?.let { it.startsWith("Proton ") || it.startsWith("SteamLinuxRuntime") } == true

    /** Classify a tool package. */
    fun kind(m: Manifest): Kind {
        val dir = m.installDir.orEmpty()
        return when {
            // Runtime checks come first so scout and soldier are never classed as Proton.
            m.appId == SCOUT || m.appId == SOLDIER || dir == "SteamLinuxRuntime" ||
                dir == "SteamLinuxRuntime_soldier" -> Kind.OLD_RUNTIME
            // An ARM64 Proton is recognised by directory before the generic "Proton " prefix,
            // which would otherwise claim it as x86.
            dir.startsWith("Proton") && dir.contains("ARM64") -> Kind.ARM_PROTON
            m.appId == PROTON_ARM || m.appId == PROTON_11_ARM -> Kind.ARM_PROTON
            dir.startsWith("Proton ") -> Kind.X86_PROTON
            else -> Kind.REQUIRED
        }
    }

    /** `CompatToolMapping` from `config.vdf`'s text: appid -> tool ("0" = default). */
    fun compatMappings(configVdf: String): Map<String, String> {
        // Only the first CompatToolMapping block is read.
        val start = configVdf.indexOf("\"CompatToolMapping\"")
        if (start < 0) return emptyMap()
        val open = configVdf.indexOf('{', start).takeIf { it >= 0 } ?: return emptyMap()
        var depth = 0
        var close = -1
        // Brace counting starts at the opening brace, so the block's end is the brace that returns
        // depth to zero, past any nested entries.
        for (i in open until configVdf.length) {
            when (configVdf[i]) {
                '{' -> depth++
                '}' -> if (--depth == 0) {
                    close = i
                    break
                }
            }
        }
        // An unterminated block runs to the end of the text.
        val body = configVdf.substring(open, if (close >= 0) close else configVdf.length)
        return buildMap {
            // A later entry for the same app id overwrites an earlier one.
            MAPPING.findAll(body).forEach { put(it.groupValues[1], it.groupValues[2]) }
        }
    }

    /**
     * Is shader pre-caching enabled? Only a `DisableShaderCache` value of "1" turns it off; the first
     * matching key wins and `//` comments are skipped.
     */
    fun shaderPrecache(configVdf: String): Boolean =
        vdfValue(configVdf, SHADER_CACHE_OFF) != "1"

    private fun vdfValue(text: String, path: List<String>): String? {
        val stack = ArrayList<String>()
        var pendingKey: String? = null
        for (token in VDF_TOKEN.findAll(text)) {
            val word = token.value
            when {
                word.startsWith("//") -> continue
                word == "{" -> {
                    // A `{` with no key before it pushes an empty name, which keeps the stack
                    // depth in step with the braces so later paths still line up.
                    stack += pendingKey ?: ""
                    pendingKey = null
                }
                word == "}" -> {
                    // An unmatched `}` on an empty stack is ignored rather than thrown, so stray
                    // closers never abort the scan.
                    stack.removeLastOrNull()
                    pendingKey = null
                }
                // A string with no pending key becomes the key; the next string is its value, so
                // strings alternate key, value.
                pendingKey == null -> pendingKey = token.groupValues[1]
                else -> {
                    // The full path of this value is the open sections plus its key; it matches
                    // only at exactly the target depth, so a deeper or shallower key of the same
                    // name is skipped.
                    val section = stack + pendingKey
                    pendingKey = null
                    if (section.size == path.size &&
                        section.zip(path).all { (a, b) -> a.equals(b, ignoreCase = true) }
                    ) return token.groupValues[1]
                }
            }
        }
        // null when the path never occurs, which shaderPrecache reads as pre-caching enabled.
        return null
    }

    /** `"compat_tools"`'s first key from a tool's `compatibilitytool.vdf`. */
    fun compatToolName(compatibilityToolVdf: String): String? =
        COMPAT_NAME.find(compatibilityToolVdf)?.groupValues?.get(1)

    /** The x64 name of the tool [name]: `arm64`/`aarch64` become `a64`. */
    fun x64ToolName(name: String): String = name.replace(ARM_IN_NAME, "a64")

    /** A leftover entry's name as an app id: a number from 1 to `Int.MAX_VALUE`, else null. */
    fun leftoverId(name: String): Int? =
        name.toLongOrNull()?.takeIf { it in 1..Int.MAX_VALUE }?.toInt()

    /**
     * Is this a stub prefix: no regular files besides `steam_autocloud.vdf`? Symlinks are neither
     * followed nor counted.
     */
    fun isStubPrefix(prefix: File): Boolean =
        prefix.walkTopDown()
            .onEnter { !Files.isSymbolicLink(it.toPath()) }
            .none { it.isFile && it.name != "steam_autocloud.vdf" && !Files.isSymbolicLink(it.toPath()) }
}
