/*
 * Reads the guest's user Flatpak installation straight from its files for the app list and the
 * Flathub check, and makes every change by running the guest's flatpak program under proot through
 * run. The calls that change things block, pass each output line and any percentage to onStep, and
 * return null on success or an error text. checkUpdates fills a Compose-state set with the ids of
 * apps that have pending updates, and update and uninstall remove an id from it when they succeed.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import android.os.Environment
import android.util.Log
import androidx.compose.runtime.mutableStateOf
import com.taldevik.launcher.session.SessionPrefs
import java.io.File

/**
 * The Flatpak desktop apps of the Linux guest: the user installation under
 * `root/.local/share/flatpak`, read from its files, and the `flatpak` program run in the guest to
 * change it.
 */
object FlatpakManager {
    private const val TAG = "FlatpakManager"
    private const val FLATPAK = "/usr/bin/flatpak"
    private const val REMOTE = "flathub"
    private const val FLATHUB_REPO = "https://dl.flathub.org/repo/flathub.flatpakrepo"

    /**
     * The package a home-screen shortcut names to open a Flatpak app (the app id goes in its folder);
     * not a valid Android package name, so it never stands for an installed app.
     */
    const val FLATPAK_PACKAGE = "flatpak"

    class App(val id: String, val name: String)

    /**
     * Always replaced as a whole, never changed in place, so Compose readers of hasUpdate redraw;
     * it is empty until a check succeeds.
     */
    private val updates = mutableStateOf(emptySet<String>())

    /** The user installation in the guest. */
    private fun store(context: Context) = File(LinuxRuntime.rootDir(context), "root/.local/share/flatpak")

    /** The deployed apps, by id, each named by its desktop entry (else the last part of its id). */
    fun installedApps(context: Context): List<App> =
        File(store(context), "app").listFiles { f -> File(f, "current/active").exists() }.orEmpty()
            .map { App(it.name, desktopName(it) ?: it.name.substringAfterLast('.')) }
            .sortedBy { it.name.lowercase() }

    /**
     * Skips the lines before the [Desktop Entry] group and takes the first Name= line after it, so
     * localized Name[xx]= lines are passed over. A missing file or a blank name gives null, and
     * installedApps then uses the last part of the id, e.g. org.gnome.Calculator becomes
     * Calculator.
     */
    private fun desktopName(app: File): String? =
        runCatching { File(app, "current/active/export/share/applications/${app.name}.desktop").readLines() }
            .getOrNull()
            ?.dropWhile { it.trim() != "[Desktop Entry]" }
            ?.firstOrNull { it.startsWith("Name=") }
            ?.substringAfter('=')?.trim()?.takeIf { it.isNotEmpty() }

    /** Whether the last [checkUpdates] found an update for app [id]. */
    fun hasUpdate(id: String): Boolean = id in updates.value

    /** Asks the remotes which installed apps have updates; blocking. */
    fun checkUpdates(context: Context) {
        val found = mutableSetOf<String>()
        // Only lines with at least two dots and no spaces count as ids, e.g. org.mozilla.firefox,
        // so headings and messages in the output are dropped.
        val err = run(context, listOf("remote-ls", "--user", "--updates", "--app", "--columns=application")) { line, _ ->
            line.trim().takeIf { it.count { c -> c == '.' } >= 2 && ' ' !in it }?.let(found::add)
        }
        // A failed check keeps the previous set instead of clearing it.
        if (err == null) updates.value = found
    }

    /** Whether the guest has the `flatpak` program. */
    fun available(context: Context): Boolean = File(LinuxRuntime.rootDir(context), FLATPAK.removePrefix("/")).isFile

    /** Whether the user installation has the Flathub remote. */
    fun hasFlathub(context: Context): Boolean =
        runCatching { File(store(context), "repo/config").readText() }.getOrDefault("").contains("[remote \"$REMOTE\"]")

    /** Adds the Flathub remote to the user installation. */
    fun addFlathub(context: Context, onStep: (String, Any?) -> Unit): String? =
        run(context, listOf("remote-add", "--user", "--if-not-exists", REMOTE, FLATHUB_REPO), onStep)

    /** Installs app [id] from Flathub; [onStep] as for [uninstall]. */
    fun install(context: Context, id: String, onStep: (String, Any?) -> Unit): String? {
        // An id with any character besides letters, digits, dot, underscore and hyphen gets an
        // error text and flatpak is not run; update and uninstall check ids the same way.
        if (!Regex("[A-Za-z0-9_.-]+").matches(id)) return "Not a Flatpak app id: $id"
        return run(context, listOf("install", "--user", "-y", "--noninteractive", REMOTE, id), onStep)
    }

    /** Updates app [id]; [onStep] as for [uninstall]. */
    fun update(context: Context, id: String, onStep: (String, Any?) -> Unit): String? {
        if (!Regex("[A-Za-z0-9_.-]+").matches(id)) return "Not a Flatpak app id: $id"
        // Success drops the id from the pending set, so hasUpdate turns false without a new check;
        // uninstall does the same.
        return run(context, listOf("update", "--user", "-y", "--noninteractive", id), onStep)
            .also { if (it == null) updates.value = updates.value - id }
    }

    /** Uninstalls app [id]; [onStep] gets each line of progress. Returns an error text, or null when done. */
    fun uninstall(context: Context, id: String, onStep: (String, Any?) -> Unit): String? {
        if (!Regex("[A-Za-z0-9_.-]+").matches(id)) return "Not a Flatpak app id: $id"
        return run(context, listOf("uninstall", "--user", "-y", "--noninteractive", id), onStep)
            .also { if (it == null) updates.value = updates.value - id }
    }

    /** Removes runtimes and data no installed app uses. */
    fun prune(context: Context, onStep: (String, Any?) -> Unit): String? =
        run(context, listOf("uninstall", "--user", "-y", "--noninteractive", "--unused"), onStep)

    /**
     * Runs `flatpak` with [args] in the guest, handing each output line and the percentage it
     * names (or null) to [onStep]. Returns null on success, else the last line it printed.
     */
    private fun run(context: Context, args: List<String>, onStep: (String, Any?) -> Unit): String? {
        if (!available(context)) return "Flatpak is not installed"
        // flatpak runs through env with HOME=/root, so its user installation is the same one store
        // reads on the host; external storage is bound, but no Steam root.
        val command = LinuxRuntime.command(
            context, null, null, Environment.getExternalStorageDirectory(),
            listOf("/usr/bin/env", "HOME=/root", FLATPAK) + args,
        )
        // Error output shares the same stream, so failures reach onStep and can become the last
        // line that is returned.
        val builder = ProcessBuilder(command).redirectErrorStream(true)
        val env = builder.environment()
        // The app's own loader variables are cleared so proot does not inherit them;
        // LD_LIBRARY_PATH is set again below, and only while the proot pack is installed.
        env.remove("LD_PRELOAD")
        env.remove("LD_AUDIT")
        env.remove("LD_LIBRARY_PATH")
        env["PROOT_LOADER"] = LinuxRuntime.prootLoader(context).path
        env["PROOT_TMP_DIR"] = LinuxRuntime.prootTempDir(context).path
        if (SessionPrefs.prootNoSeccomp(context)) env["PROOT_NO_SECCOMP"] = "1"
        LinuxRuntime.prootLibraryPath(context).takeIf { it.isNotEmpty() }?.let { env["LD_LIBRARY_PATH"] = it }
        return try {
            val process = builder.start()
            var last = ""
            process.inputStream.bufferedReader().useLines { lines ->
                // Progress redraws with carriage returns; each redraw counts as a line.
                lines.flatMap { it.split('\r').asSequence() }.map { it.trim() }.filter { it.isNotEmpty() }.forEach { line ->
                    last = line
                    // Takes the first one to three digits before a percent sign, e.g. "Installing
                    // 42%" gives 42; a line without one passes null.
                    onStep(line, Regex("(\\d{1,3})%").find(line)?.groupValues?.get(1)?.toIntOrNull())
                }
            }
            val code = process.waitFor()
            // A non-zero exit with no output gives a text that names the exit code.
            if (code == 0) null else last.ifEmpty { "flatpak exited with $code" }
        } catch (e: Exception) {
            Log.w(TAG, "flatpak ${args.firstOrNull()}: ${e.javaClass.simpleName}")
            // A failure to start or to read gives the exception's message, or else its class name,
            // so an error is never null.
            e.message ?: e.javaClass.simpleName
        }
    }
}
