/*
 * Makes every account in both Steam installs' loginusers.vdf carry an offline flag that matches
 * the stored setting. apply reads the setting once and passes each existing file's text through
 * withOffline. It writes only when the text changed, by writing a staged copy beside the file and
 * renaming it over the original. withOffline is a line-based pass that counts braces, so it
 * touches only keys two levels deep.
 */
package com.taldevik.launcher.session

import android.content.Context
import java.io.File
import java.io.IOException

/**
 * Steam's offline mode, as the "steam_offline" setting asks: written into each Steam account
 * of loginusers.vdf ("WantsOfflineMode"), so the client starts offline or online.
 */
object OfflineMode {

    /** The Steam installs inside the Linux root [rootDir]: the normal one and the x64 client's. */
    private fun steamRoots(rootDir: File) = listOf(
        File(rootDir, "root/.local/share/Steam"),
        File(rootDir, "root/.taldevik-x64/.local/share/Steam"),
    )

    private fun enabled(context: Context): Boolean =
        SessionPrefs.sessionPrefs(context).getBoolean("steam_offline", false)

    /** Writes the setting into every account Steam knows; throws when a file cannot be written. */
    fun apply(context: Context, rootDir: File) {
        val on = enabled(context)
        for (root in steamRoots(rootDir)) {
            val file = File(root, "config/loginusers.vdf")
            if (!file.isFile) continue
            val text = file.readText()
            val changed = withOffline(text, on)
            // When the flag already matches, the file is neither rewritten nor touched.
            if (changed == text) continue
            val staged = File(file.parentFile, "${file.name}.staged")
            staged.writeText(changed)
            // The rename swaps in the whole new file at once. On failure the staged copy is
            // deleted, and the throw also skips any Steam roots not yet processed.
            if (!staged.renameTo(file)) {
                staged.delete()
                throw IOException("could not write ${file.path}")
            }
        }
    }

    private val KEY = Regex("^(\\s*)\"WantsOfflineMode\"(\\s+)\"[^\"]*\"")
    private val SKIP_WARNING = Regex("^\\s*\"SkipOfflineModeWarning\"\\s")

    /**
     * [text] with "WantsOfflineMode" set in every account block (the blocks one level inside
     * "users"); turning it on also skips Steam's offline warning.
     */
    internal fun withOffline(text: String, on: Boolean): String {
        val value = if (on) "1" else "0"
        // Splitting and joining on the same separator keeps the file's own line endings.
        val newline = if (text.contains("\r\n")) "\r\n" else "\n"
        val out = ArrayList<String>()
        // depth 1 is inside the outer block and depth 2 is inside one account. hasKey and hasSkip
        // record what the current account already has, and are cleared at each account's opening
        // brace.
        var depth = 0
        var hasKey = false
        var hasSkip = false
        for (line in text.split(newline)) {
            val trimmed = line.trim()
            when {
                trimmed == "{" -> {
                    depth++
                    if (depth == 2) { hasKey = false; hasSkip = false }
                    out += line
                }
                trimmed == "}" -> {
                    if (depth == 2) {
                        // Added at the end of an account block that lacks them.
                        val indent = line.substring(0, line.indexOf('}')) + "\t"
                        if (!hasKey) out += "$indent\"WantsOfflineMode\"\t\t\"$value\""
                        if (on && !hasSkip) out += "$indent\"SkipOfflineModeWarning\"\t\t\"1\""
                    }
                    depth--
                    out += line
                }
                depth == 2 && KEY.containsMatchIn(line) -> {
                    hasKey = true
                    // Only the quoted value changes; groups 1 and 2 keep the original indent and
                    // spacing, so a tab-indented "0" line keeps its layout and now reads "1".
                    out += KEY.replace(line) { "${it.groupValues[1]}\"WantsOfflineMode\"${it.groupValues[2]}\"$value\"" }
                }
                depth == 2 && on && SKIP_WARNING.containsMatchIn(line) -> {
                    hasSkip = true
                    // The last quoted value on the line becomes "1", whatever it held before.
                    out += line.replace(Regex("\"[^\"]*\"\\s*$"), "\"1\"")
                }
                else -> {
                    if (depth == 2 && SKIP_WARNING.containsMatchIn(line)) hasSkip = true
                    out += line
                }
            }
        }
        return out.joinToString(newline)
    }
}
