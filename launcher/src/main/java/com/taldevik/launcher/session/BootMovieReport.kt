/*
 * Builds a plain-text diagnostic report about the boot movie and writes it to the first folder
 * that accepts it. `note` keeps a rolling, timestamped trace of session starts, and `build` prints
 * that trace at the end of the report. Between those, `build` reads TaldeVik's saved settings, the
 * movie list, folder listings and each Steam root's `config.vdf` and `.webm` files. While doing so
 * it collects movie ids, which it then passes with `KNOWN_TITLES` to `search` to find where
 * Steam's text files mention them.
 */
package com.taldevik.launcher.session

import android.content.Context
import android.os.Environment
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.HashSet
import java.util.Locale

/**
 * Builds a plain-text report about the boot movie state and Steam's movie settings,
 * and keeps a short trace of what each session start did.
 */
object BootMovieReport {
    private const val TAG = "BootMovieReport"

    /* Trace of the session starts, kept under filesDir. */
    private fun traceFile(context: Context) =
        File(context.filesDir, "boot-movie/apply.log")

    /**
     * Rewrites the whole trace on each call: it reads the existing lines, appends the stamped one
     * and keeps the last `MAX_TRACE_LINES`, so a 201st line drops the oldest. The lock keeps two
     * concurrent notes in this process from losing each other's line. Any I/O error is swallowed,
     * so the trace stays unchanged.
     */
    fun note(context: Context, line: String) {
        synchronized(lock) {
            runCatching {
                val file = traceFile(context)
                file.parentFile?.mkdirs()
                val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date())
                val lines = (if (file.isFile) file.readLines() else emptyList()) + "$stamp $line"
                file.writeText(lines.takeLast(MAX_TRACE_LINES).joinToString("\n") + "\n")
            }
        }
    }

    /** Writes the report to the first folder that accepts it and returns the file, or null. */
    fun write(context: Context): File? {
        // If building fails, nothing is written and the caller gets null.
        val report = runCatching { build(context) }.getOrElse { e ->
            Log.w(TAG, "could not build the report", e)
            return null
        }
        // `getExternalFilesDir` can return null, so `listOfNotNull` drops it. The public Downloads
        // folder is tried first.
        val targets = listOfNotNull(
            File(
                Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS),
                "TaldeVik"
            ),
            context.getExternalFilesDir(null),
        )
        for (dir in targets) {
            val file = File(dir, "boot-movie-report.txt")
            // The result of `mkdirs` is ignored, so success depends only on `writeText` not
            // throwing.
            val ok = runCatching {
                dir.mkdirs()
                file.writeText(report)
            }
            if (ok.isSuccess) return file
            Log.w(TAG, "could not write the report to ${file.path}")
        }
        return null
    }

    /**
     * Gives the path, the size in bytes and the last-modified time in local time.
     */
    private fun describe(file: File): String {
        val stamp = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(Date(file.lastModified()))
        return "${file.path}  ${file.length()} bytes  $stamp"
    }

    internal fun build(context: Context): String = buildString {
        fun line(text: String) = append(text).append('\n')
        // `listFiles` returns null when the folder is absent or unreadable, which prints
        // "(missing)". An existing folder with no files prints "(empty)".
        fun listing(title: String, dir: File) {
            line("-- $title: ${dir.path}")
            val files = dir.listFiles()?.sortedBy { it.name.lowercase() }
            when {
                files == null -> line("   (missing)")
                files.isEmpty() -> line("   (empty)")
                else -> files.forEach { line("   ${describe(it)}") }
            }
        }

        line("TaldeVik boot movie report, ${Date()}")
        line("")
        line("== TaldeVik state")
        line(
            "choice=${BootMovie.choice(context)}  saved choice=${SessionPrefs.bootMovie(context)}" +
                "  pending pick=${SessionPrefs.bootMovieApplyNext(context)}"
        )
        line("last Steam path seen=${SessionPrefs.bootMovieSteamSeen(context)}")
        line(
            "sound=${SessionPrefs.bootMovieSound(context)}  volume=${
                SessionPrefs.bootMovieVolume(context)}  seconds=${
                SessionPrefs.bootMovieSeconds(context)}"
        )
        line("session running=${SessionState.running}")

        line("")
        line("== The movie list as shown")
        for (movie in BootMovieLibrary.list(context)) {
            line("${movie.id}  title=${movie.title}  source=${movie.source}" +
                "  removable=${movie.removable}  file=${movie.file?.path}")
        }

        line("")
        line("== TaldeVik folders")
        listing("library", BootMovieLibrary.libraryDir(context))
        listing("processed copies", File(context.filesDir, "boot-movie/variants"))
        val listFile = File(context.filesDir, "boot-movie/movies.json")
        // Only the first 8000 characters of the list file go into the report.
        line("-- movie list file: " + if (listFile.isFile) {
            listFile.readText().take(8000)
        } else "(missing)")

        /* Movie ids found in Steam's config and in movie file names. */
        val recorded = HashSet<String>()
        val steamRoots = BootMovieLibrary.steamRoots(context)
        for (root in steamRoots) {
            line("")
            line("== Steam folder ${root.path}")

            val vdf = File(root, "config/config.vdf")
            line("config.vdf: " + if (vdf.isFile) describe(vdf) else "(missing)")
            // When `config.vdf` is missing or unreadable, the block dumps and the id lookup are
            // skipped, but the folder listings below still run.
            val content = runCatching { vdf.readText() }.getOrNull()
            if (content != null) {
                line("-- StartupMovie block:")
                (SessionFiles.startupMovieBlock(vdf) ?: "   (none)")
                    .lines().forEach { line("   $it") }
                line("-- Customization section with the lines before it:")
                (SessionFiles.customizationBlock(vdf) ?: "   (none)")
                    .lines().forEach { line("   $it") }
                line("-- every line of config.vdf that mentions a movie:")
                content.lines()
                    .filter { it.contains("movie", ignoreCase = true) }
                    .take(40)
                    .forEach { line("   ${it.trim()}") }
                // Takes only the first `MovieID` entry. A value of "0" or an empty value is not
                // recorded, while a line such as `"MovieID"  "12345"` adds "12345".
                Regex("\"MovieID\"\\s+\"([^\"]*)\"").find(content)?.groupValues?.get(1)
                    ?.takeIf { it.isNotEmpty() && it != "0" }?.let { recorded.add(it) }
            }

            listing("custom movies", File(root, "config/uioverrides/movies"))
            listing("Steam's own movies", File(root, "steamui/movies"))
            listing("config/movies", File(root, "config/movies"))

            // The count spans all four subfolders of one root and restarts for the next root.
            // After 300 files, `break` leaves only the current walk, but each later subfolder
            // breaks on its first `.webm`, so at most 300 are listed per root.
            var listed = 0
            line("-- every .webm below config, userdata, appcache and steamui:")
            for (rel in listOf("config", "userdata", "appcache", "steamui")) {
                val dir = File(root, rel)
                if (!dir.isDirectory) continue
                for (f in dir.walkTopDown().maxDepth(8).onEnter { it.name !in SKIPPED_DIRS }) {
                    if (f.isFile && f.name.endsWith(".webm", ignoreCase = true)) {
                        if (listed++ >= 300) break
                        line("   ${describe(f)}")
                        // Reads a leading id from names shaped as digits, an underscore, then hex.
                        // For example, `12345_ab12cd.webm` records "12345".
                        Regex("^(\\d+)_[0-9a-fA-F]+").find(f.name)?.groupValues?.get(1)
                            ?.let { recorded.add(it) }
                    }
                }
            }
        }

        line("")
        line("== Where Steam keeps movie names (text found in Steam's files)")
        // `distinct` keeps the known titles first and drops ids that were found more than once.
        val needles = (KNOWN_TITLES + recorded).distinct()
        line("looking for: " + needles.joinToString(", "))
        search(steamRoots, needles) { line("   $it") }

        line("")
        line("== What each session start did to Steam's config (latest last)")
        val trace = traceFile(context)
        if (trace.isFile) {
            trace.readLines().forEach { line("   $it") }
        } else {
            line("   (nothing yet: start a session after picking a movie)")
        }
    }

    /** Titles that are always searched for. */
    private val KNOWN_TITLES = listOf("Turret Factory")

    /* Folders that are not entered when walking Steam's tree. */
    private val SKIPPED_DIRS = setOf("steamapps", "compatdata", "shadercache", "logs")
    private val BINARY = setOf(
        "webm", "jpg", "jpeg", "png", "ico", "mp4", "ogg", "mp3", "wav", "ttf",
        "woff", "woff2", "gif", "webp", "bin", "so", "dll", "exe", "zip", "pak",
    )

    /**
     * Searches Steam's text files for the needles, passing each hit and a final summary to [report].
     * Stops after 20000 files, 25 seconds or [MAX_HITS] hits.
     */
    private fun search(roots: List<File>, needles: List<String>, report: (String) -> Unit) {
        // With no needles, nothing is reported, not even the summary line.
        if (needles.isEmpty()) return
        var scanned = 0
        var hits = 0
        val deadline = System.currentTimeMillis() + 25_000
        for (root in roots) for (rel in listOf("config", "userdata", "appcache", "steamui")) {
            val dir = File(root, rel)
            if (!dir.isDirectory) continue
            for (f in dir.walkTopDown().maxDepth(8).onEnter { it.name !in SKIPPED_DIRS }) {
                // Large files and those with listed binary extensions are skipped before counting,
                // so they use up no share of the 20000-file limit.
                if (!f.isFile || f.length() > 2L * 1024 * 1024 ||
                    f.extension.lowercase() in BINARY) continue
                scanned++
                if (scanned > 20_000 || System.currentTimeMillis() > deadline ||
                    hits >= MAX_HITS) {
                    report("(searched $scanned files, $hits matches)")
                    return
                }
                // ISO-8859-1 maps every byte to one character, so any file decodes and character
                // offsets equal byte offsets.
                val text = runCatching { String(f.readBytes(), Charsets.ISO_8859_1) }
                    .getOrNull() ?: continue
                for (needle in needles) {
                    // Only the first occurrence of each needle in a file counts as a hit.
                    val i = text.indexOf(needle)
                    if (i < 0) continue
                    hits++
                    val snippet = text.substring(
                        (i - 60).coerceAtLeast(0),
                        (i + needle.length + 100).coerceAtMost(text.length)
                    ).map { if (it.code in 32..126) it else '.' }.joinToString("")
                    report("$needle in ${f.path}: $snippet")
                }
            }
        }
        // This summary is reached only when every walk finishes without hitting a limit.
        report("(searched $scanned files, $hits matches)")
    }

    private const val MAX_TRACE_LINES = 200
    private const val MAX_HITS = 60
    /**
     * Guards only `note`, so trace writes from different threads in this process are serialised.
     */
    private val lock = Any()
}
