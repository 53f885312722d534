/*
 * Builds a batch file's text from a game record and writes it into the game folder;
 * refreshLauncher rewrites the file only when that text would change.
 */
package com.taldevik.launcher.stores

import java.io.File

/**
 * The Windows batch file ([LAUNCHER]) in a game folder that starts the game as its record says:
 * from the executable's folder, with the record's environment and arguments.
 */
object StoreLaunch {
    const val LAUNCHER = ".taldevik-launch.bat"

    fun launcherText(sidecar: StoreGameSidecar): String {
        val exe = sidecar.exe.replace('/', '\\')
        // When the exe sits at the folder's top, dir is empty and the cd goes to the batch file's
        // own folder (%~dp0). For example, "bin/game.exe" with args ["-x", "a b"] gives cd /d
        // "%~dp0bin" and then game.exe -x "a b".
        val dir = exe.substringBeforeLast('\\', "")
        val lines = buildList {
            add("@echo off")
            add("cd /d \"%~dp0${escape(dir)}\"")
            sidecar.env.forEach { (k, v) -> add("set \"${escape(k)}=${escape(v)}\"") }
            add((listOf(exe.substringAfterLast('\\')) + sidecar.args).joinToString(" ") { quote(it) })
        }
        // Lines end in CR LF, the last line included.
        return lines.joinToString("\r\n", postfix = "\r\n")
    }

    fun writeLauncher(folder: File, sidecar: StoreGameSidecar) {
        File(folder, LAUNCHER).writeText(launcherText(sidecar))
    }

    /** Rewrites the launcher when it is missing or no longer matches [sidecar]. */
    fun refreshLauncher(folder: File, sidecar: StoreGameSidecar) {
        val text = launcherText(sidecar)
        val file = File(folder, LAUNCHER)
        if (runCatching { file.readText() }.getOrNull() != text) file.writeText(text)
    }

    // A percent sign would start a variable in a batch file.
    private fun escape(s: String) = s.replace("%", "%%")

    /**
     * Empty arguments, and any with whitespace or batch-special characters, are quoted, with inner
     * quotes doubled.
     */
    private fun quote(arg: String): String =
        if (arg.isNotEmpty() && arg.none { it.isWhitespace() || it in "&|<>^()\"" }) escape(arg)
        else "\"" + escape(arg.replace("\"", "\"\"")) + "\""
}
