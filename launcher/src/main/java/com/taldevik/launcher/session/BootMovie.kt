package com.taldevik.launcher.session

import android.content.Context
import android.media.MediaCodec
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import com.taldevik.launcher.core.FileUtils
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.nio.ByteBuffer

/** The Steam boot movie: TaldeVik's shipped clips, a custom file and library movies, one
 *  selected at a time and converted to the chosen volume and length before Steam plays it. */
object BootMovie {
    private const val TAG = "BootMovie"

    const val TALDEVIK_30 = "dd30"
    const val TALDEVIK_60 = "dd60"
    const val CUSTOM = "custom"

    /** Largest file that is taken over as is, without converting. */
    const val MAX_BYTES = 50L * 1024 * 1024

    /** Longest clip that is converted on import. */
    const val MAX_CONVERT_SECONDS = 60

    /** Anything above these sides is converted rather than passed through. */
    const val MAX_LONG_SIDE = 1920
    const val MAX_SHORT_SIDE = 1080

    /** Extensions offered in the file picker. */
    val PICKER_EXTENSIONS = listOf("webm", "mkv", "mp4", "mov", "m4v", "3gp")

    private val ASSETS = mapOf(TALDEVIK_30 to "taldevik-startup.webm",
        TALDEVIK_60 to "taldevik-startup-60.webm")
    internal val VIDEO_CODECS = setOf(MediaFormat.MIMETYPE_VIDEO_VP8,
        MediaFormat.MIMETYPE_VIDEO_VP9, MediaFormat.MIMETYPE_VIDEO_AV1)
    private val REMUX_CODECS = setOf(MediaFormat.MIMETYPE_VIDEO_VP8, MediaFormat.MIMETYPE_VIDEO_VP9)
    internal val AUDIO_CODECS = setOf(MediaFormat.MIMETYPE_AUDIO_OPUS, MediaFormat.MIMETYPE_AUDIO_VORBIS)

    private fun dir(context: Context) = File(context.filesDir, "boot-movie")

    private fun customFile(context: Context) = File(dir(context), "$CUSTOM.webm")

    internal fun legacyCustomFile(context: Context) = customFile(context)

    internal fun assetFile(context: Context, id: String): File? =
        ASSETS[id]?.let { extractAsset(context, it) }

    /** Makes [id] the boot movie for the next launch and remembers which movie Steam names
     *  right now, so that it is not taken over as a change later. */
    fun select(context: Context, id: String) {
        SessionPrefs.setBootMovie(context, id)
        SessionPrefs.setBootMovieApplyNext(context, true)
        BootMovieReport.note(context, "picked $id here; Steam names " +
            SessionFiles.startupMoviePath(BootMovieLibrary.steamConfig(context)))
        // Recording the path Steam names now keeps syncFromSteam from treating it as a new choice
        // and overriding this selection.
        SessionFiles.startupMovieLocalPath(BootMovieLibrary.steamConfig(context))
            ?.let { SessionPrefs.setBootMovieSteamSeen(context, it) }
    }

    /** The custom movie's name as the user chose it, with a fallback when there is no name. */
    fun customName(context: Context): String? = if (customFile(context).isFile)
        SessionPrefs.bootMovieCustomName(context) ?: "$CUSTOM.webm"
    else null

    /** The selection, normalised against what actually exists behind it — missing files and
     *  unknown ids fall back to the movie TaldeVik ships. */
    fun choice(context: Context): String {
        val chose = SessionPrefs.bootMovie(context)
        return when {
            // Each id is kept only while its file exists. Anything else falls back to
            // TALDEVIK_30.
            chose == CUSTOM && customFile(context).isFile -> CUSTOM
            chose.isLibraryId() && BootMovieLibrary.file(context, chose) != null -> chose
            chose in ASSETS -> chose
            else -> TALDEVIK_30
        }
    }

    fun currentFile(context: Context): File? = sourceOf(context, choice(context))

    private fun sourceOf(context: Context, choice: String): File? = when {
        choice == CUSTOM -> customFile(context)
        choice.isLibraryId() -> BootMovieLibrary.file(context, choice)
        else -> ASSETS[choice]?.let { extractAsset(context, it) }
    }

    // Library movies carry file: (a file someone brought) or steam: (a file Steam's folder named) ids.
    private fun String.isLibraryId() = startsWith(BootMovieLibrary.PREFIX) || startsWith(BootMovieLibrary.STEAM_PREFIX)

    /** Copies a shipped clip out of the assets, again whenever the app was updated since. */
    private fun extractAsset(context: Context, name: String): File? {
        val file = File(dir(context), name)
        // When the package info cannot be read, current becomes Long.MAX_VALUE, so no extracted
        // copy counts as fresh and the asset is copied again.
        val current = runCatching {
            context.packageManager.getPackageInfo(context.packageName, 0).lastUpdateTime
        }.getOrDefault(Long.MAX_VALUE)
        // A copy written after the last app update is reused. An update makes every extracted clip
        // stale.
        if (file.isFile && file.lastModified() >= current) return file
        val pending = File(file.parentFile, "$name.staged")
        return try {
            file.parentFile?.mkdirs()
            context.assets.open("steam-startup/$name").use { input ->
                pending.outputStream().use { FileUtils.copy(input, it) }
            }
            // The asset is written to a staged name and renamed, so an interrupted copy never sits
            // under the real name. A failed rename yields null.
            file.takeIf { pending.renameTo(it) }
        } catch (e: Exception) {
            Log.w(TAG, "could not extract $name", e)
            null
        } finally {
            // After a successful rename this finds nothing to delete. After a failure it removes
            // the partial copy.
            pending.delete()
        }
    }

    /**
     * The file Steam should play: the source itself when volume and length are untouched,
     * otherwise a cached variant at the effective volume and length.
     *
     * null → Steam falls back to its default.
     *
     * This blocks — it decodes and encodes.
     */
    fun prepare(context: Context): File? {
        BootMovieLibrary.restore(context)
        val source = sourceOf(context, choice(context)) ?: return null
        return variant(context, source)
    }

    private fun variant(context: Context, source: File): File? {
        // muted counts as volume 0
        val volume = if (SessionPrefs.bootMovieSound(context)) SessionPrefs.bootMovieVolume(context) else 0
        val seconds = SessionPrefs.bootMovieSeconds(context)
        val dir = File(dir(context), "variants")
        val plan = if (isOversized(source)) oversizedPlan(volume) else plan(volume, seconds)
        if (plan.passthrough) {
            // Passthrough needs no variant, so every cached variant is removed.
            prune(dir, keep = null)
            return source
        }
        dir.mkdirs()
        // Zero seconds means the whole clip. For example, 15 gives a limit of 15_000_000 µs.
        val limitUs = if (seconds > 0) seconds * 1_000_000L else Long.MAX_VALUE
        val target = File(dir, "${BootMovieLibrary.variantPrefix(source)}v$volume-s$seconds.webm")
        // The variant name holds volume and seconds, so a change to either misses the cache. A
        // source modified after the variant was built also forces a rebuild.
        if (target.isFile && target.length() > 0 && target.lastModified() >= source.lastModified()) {
            prune(dir, keep = target.name)
            return target
        }
        // staged under the variant's own name, renamed into place only when a step succeeded
        val staged = File(dir, "${target.name}.staged")
        // steps run in order until the first one succeeds
        val ok = try {
            // any() stops at the first step that returns true, so later steps run only after
            // earlier ones fail. A step that throws ends the whole chain as a failure rather than
            // moving on to the next step.
            plan.steps.any { step -> when (step) {
                Step.REMUX_SILENT -> remux(source, staged, audio = false, limitUs)
                Step.REMUX_AUDIO -> remux(source, staged, audio = true, limitUs)
                Step.TRANSCODE_SILENT -> transcodeSilent(source, staged, limitUs)
                Step.TRANSCODE_AUDIO -> BootMovieTranscoder.transcode(
                    source, staged, limitUs = limitUs, volume = volume / 100f, onProgress = {},
                ) != null
                Step.REGAIN -> BootMovieTranscoder.regain(source, staged, volume / 100f, limitUs)
            } }
        } catch (error: Throwable) {
            false
        }
        if (ok && staged.renameTo(target)) {
            prune(dir, keep = target.name)
            return target
        }
        staged.delete()
        Log.e(TAG, "could not prepare ${source.name} (volume $volume, $seconds s)")
        // Whether the unconverted source may stand in depends on the plan. Otherwise null lets
        // Steam use its own default.
        return if (plan.sourceOnFailure) source else null
    }

    /** Which steps run for a clip at this volume and length. */
    internal fun plan(volume: Int, seconds: Int): Plan = when {
        // Full volume and full length need no conversion, so Steam gets the source itself.
        // sourceOnFailure true there and at volume 100 means that falling back to the source still
        // matches the chosen volume.
        volume == 100 && seconds == 0 -> Plan(passthrough = true, steps = emptyList(), sourceOnFailure = true)
        // The muted plan never falls back to the source, since the source would play with sound.
        // If both silent steps fail, Steam plays its default instead.
        volume == 0 -> Plan(false, listOf(Step.REMUX_SILENT, Step.TRANSCODE_SILENT), sourceOnFailure = false)
        volume == 100 -> Plan(false, listOf(Step.REMUX_AUDIO, Step.TRANSCODE_AUDIO), sourceOnFailure = true)
        else -> Plan(false, listOf(Step.REGAIN, Step.REMUX_SILENT, Step.TRANSCODE_AUDIO), sourceOnFailure = false)
    }

    /** Frames larger than [MAX_LONG_SIDE] x [MAX_SHORT_SIDE] in either orientation. */
    internal fun oversized(width: Int, height: Int): Boolean =
        maxOf(width, height) > MAX_LONG_SIDE || minOf(width, height) > MAX_SHORT_SIDE

    /**
     * A format without both dimensions never counts as oversized.
     */
    private fun oversized(format: MediaFormat) = format.containsKey(MediaFormat.KEY_WIDTH) &&
        format.containsKey(MediaFormat.KEY_HEIGHT) &&
        oversized(format.getInteger(MediaFormat.KEY_WIDTH), format.getInteger(MediaFormat.KEY_HEIGHT))

    /**
     * A file that cannot be probed is treated as not oversized and follows the normal plan.
     */
    private fun isOversized(source: File): Boolean =
        probe(source)?.first?.let(::oversized) ?: false

    /** An oversized clip is always transcoded, and never handed over unconverted. */
    internal fun oversizedPlan(volume: Int) = Plan(
        passthrough = false,
        steps = listOf(if (volume == 0) Step.TRANSCODE_SILENT else Step.TRANSCODE_AUDIO),
        sourceOnFailure = false,
    )

    private fun transcodeSilent(source: File, target: File, limitUs: Long): Boolean =
        BootMovieTranscoder.transcode(source, target, false, limitUs, onProgress = {}) != null

    /** @param steps the steps, in the order they are tried. */
    internal class Plan(
        val passthrough: Boolean,
        val steps: List<Step>,
        /** Whether the unconverted source is handed over when every step failed. */
        val sourceOnFailure: Boolean,
    )

    internal enum class Step { REMUX_SILENT, REMUX_AUDIO, TRANSCODE_SILENT, TRANSCODE_AUDIO, REGAIN }

    /** Deletes every file in [dir] except the one named [keep]. */
    private fun prune(dir: File, keep: String?) {
        dir.listFiles()?.forEach { if (it.name != keep) it.delete() }
    }

    /** Takes over the movie Steam names when it changed since it was last seen; true when the
     *  selection changed. */
    fun syncFromSteam(context: Context): Boolean {
        val file = SessionFiles.startupMovieLocalPath(BootMovieLibrary.steamConfig(context))
            ?: return false
        val known = SessionPrefs.bootMovieSteamSeen(context)
        if (file == known) return false
        // The path is recorded before the checks below, so an ignored path is not evaluated again
        // on the next sync.
        SessionPrefs.setBootMovieSteamSeen(context, file)
        // This path is never taken over.
        if (file == "/uioverrides/movies/bigpicture_startup.webm") return false
        // an empty path seen for the first time is nothing to take over
        if (file.isEmpty() && known == null) return false

        // empty: Steam is back on its own default movie
        val movie = file.ifEmpty { "/movies/steam_os_startup.webm" }
        // Paths outside /uioverrides/movies/ are matched against existing steam: library entries
        // by suffix. Only when none matches is a new steam: id built from the path.
        val id = if (!movie.startsWith("/uioverrides/movies/")) {
            BootMovieLibrary.list(context)
                .find { it.id.startsWith(BootMovieLibrary.STEAM_PREFIX) && it.id.endsWith(movie) }?.id
                ?: "${BootMovieLibrary.STEAM_PREFIX}$movie"
        } else {
            BootMovieLibrary.idOf(movie.removePrefix("/uioverrides/movies/"))
        }
        // The selection changes only when the id resolves to a file that exists.
        if (BootMovieLibrary.file(context, id) == null) return false
        val changed = SessionPrefs.bootMovie(context) != id
        BootMovieReport.note(context, "Steam names $movie, taken over as $id")
        SessionPrefs.setBootMovie(context, id)
        return changed
    }

    /**
     * Adds [file] to the library: copied as is when it already is a fitting WebM, remuxed when
     * only the container is wrong, transcoded otherwise ([onStart] fires before a transcode).
     * With [use] the new movie is selected right away.
     */
    fun import(
        context: Context,
        file: File,
        onStart: () -> Unit = {},
        onProgress: (Int) -> Unit = {},
        title: String? = null,
        source: String = "import",
        repoId: String? = null,
        cover: ByteArray? = null,
        use: Boolean = true,
    ): Import {
        val (format, audio) = probe(file) ?: return Import.Unsupported(null)
        val mime = format.getString(MediaFormat.KEY_MIME)
        val audioOk = audio == null || audio in AUDIO_CODECS
        // AV1 counts as fitting video for a straight copy but is not in REMUX_CODECS. An AV1 clip
        // in the wrong container is therefore transcoded rather than remuxed.
        val videoOk = mime in VIDEO_CODECS && file.length() <= MAX_BYTES && !oversized(format)
        val copy = videoOk && audioOk && isWebm(file)
        // A remux covers a fitting VP8 or VP9 track in a non-WebM container or next to unusable
        // audio.
        val remux = !copy && videoOk && mime in REMUX_CODECS
        if (!copy && !remux) {
            if (!BootMovieTranscoder.canDecode(format)) return Import.Unsupported(mime)
            // An unknown duration counts as 0 and passes the length check. The limit is 60 s,
            // which is 60_000_000 µs.
            val durationUs = if (format.containsKey(MediaFormat.KEY_DURATION)) {
                format.getLong(MediaFormat.KEY_DURATION)
            } else 0L
            if (durationUs > MAX_CONVERT_SECONDS * 1_000_000L) return Import.TooLong
            // onStart fires only on the transcode path.
            onStart()
        }
        val name = title?.takeIf { it.isNotBlank() } ?: file.nameWithoutExtension
        val libraryDir = BootMovieLibrary.libraryDir(context)
        // The nanosecond timestamp keeps concurrent imports from sharing a staged file.
        val staged = File(libraryDir, ".import-${System.nanoTime()}.staged")
        // a remux leaves out audio tracks it cannot carry
        var audioDropped = remux && !audioOk
        return try {
            libraryDir.mkdirs()
            val ok = when {
                copy -> {
                    FileInputStream(file).use { input ->
                        FileOutputStream(staged).use { FileUtils.copy(input, it) }
                    }
                    true
                }
                remux -> remux(file, staged, audio = true)
                else -> {
                    val result = BootMovieTranscoder.transcode(file, staged, onProgress = onProgress)
                    // A transcode reports for itself whether audio was dropped, replacing the
                    // remux estimate.
                    if (result != null) audioDropped = result.audioDropped
                    result != null
                }
            }
            // The staged file must be world-readable before commit. Otherwise the import fails.
            if (!ok || !staged.setReadable(true, false)) return Import.Failed
            val path = BootMovieLibrary.commit(context, staged, name, source, repoId, cover)
                ?: return Import.Failed
            if (use) select(context, BootMovieLibrary.idOf(path))
            Import.Done(name, audioDropped, BootMovieLibrary.idOf(path))
        } catch (e: Exception) {
            Log.w(TAG, "could not import ${file.name}", e)
            Import.Failed
        } finally {
            // This removes whatever commit left behind, or the partial file after a failure.
            staged.delete()
        }
    }

    /** Deletes the custom movie with its variants and falls back to the shipped movie when it
     *  was selected. */
    fun removeCustom(context: Context) {
        customFile(context).delete()
        File(dir(context), "custom-muted.webm").delete()
        File(dir(context), "variants").listFiles { variant ->
            variant.name.startsWith(BootMovieLibrary.variantPrefix(customFile(context)))
        }?.forEach { it.delete() }
        SessionPrefs.setBootMovieCustomName(context, null)
        // The fallback goes through select, so Steam's current path is recorded again.
        if (SessionPrefs.bootMovie(context) == CUSTOM) select(context, TALDEVIK_30)
    }

    /** A .webm name whose content starts with the EBML header. */
    private fun isWebm(file: File): Boolean {
        if (!file.name.endsWith(".webm", ignoreCase = true)) return false
        val header = ByteArray(4)
        // A read error counts as zero bytes read, so the file is not treated as WebM.
        val read = runCatching { FileInputStream(file).use { it.read(header) } }.getOrDefault(0)
        return read == 4 && header.contentEquals(byteArrayOf(0x1A, 0x45, 0xDF.toByte(), 0xA3.toByte()))
    }

    /** The first video track's format and the first audio track's MIME type, or null without video. */
    private fun probe(file: File): Pair<MediaFormat, String?>? {
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(file.path)
            var video: MediaFormat? = null
            var audio: String? = null
            // Only the first video track and the first audio track are kept. Later tracks are
            // ignored.
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                if (video == null && mime.startsWith("video/")) video = format
                if (audio == null && mime.startsWith("audio/")) audio = mime
            }
            // A file with audio but no video yields null.
            video?.let { it to audio }
        } catch (e: Exception) {
            Log.w(TAG, "could not read ${file.name}", e)
            null
        } finally {
            extractor.release()
        }
    }

    /** Copies the first video track (and with [audio] the first usable audio track) into a
     *  WebM without re-encoding, up to [limitUs]. */
    private fun remux(source: File, target: File, audio: Boolean, limitUs: Long = Long.MAX_VALUE): Boolean {
        val temp = File(target.parentFile, "${target.name}.remux")
        val extractor = MediaExtractor()
        var muxer: MediaMuxer? = null
        return try {
            extractor.setDataSource(source.path)
            val mux = MediaMuxer(temp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            muxer = mux
            val tracks = HashMap<Int, Int>()
            // The sample buffer is at least 8 MiB and grows to the largest KEY_MAX_INPUT_SIZE
            // among the selected tracks.
            var bufferSize = 8 * 1024 * 1024
            var hasVideo = false
            var hasAudio = false
            for (i in 0 until extractor.trackCount) {
                val format = extractor.getTrackFormat(i)
                val mime = format.getString(MediaFormat.KEY_MIME) ?: continue
                // At most one video track and, with audio, one audio track are selected.
                // Unselected tracks never reach the muxer.
                if (mime in VIDEO_CODECS && !hasVideo || audio && mime in AUDIO_CODECS && !hasAudio) {
                    if (mime in VIDEO_CODECS) hasVideo = true else hasAudio = true
                    extractor.selectTrack(i)
                    tracks[i] = mux.addTrack(format)
                    if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                        bufferSize = maxOf(bufferSize, format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE))
                    }
                }
            }
            // Without a video track nothing is muxed. The temp file is removed in finally.
            if (!hasVideo) return false
            mux.start()
            val buffer = ByteBuffer.allocate(bufferSize)
            val info = MediaCodec.BufferInfo()
            while (true) {
                val size = extractor.readSampleData(buffer, 0)
                // Reading stops at the first sample past the limit, so the clip is cut at limitUs.
                if (size < 0 || extractor.sampleTime > limitUs) break
                tracks[extractor.sampleTrackIndex]?.let { track ->
                    val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) {
                        MediaCodec.BUFFER_FLAG_KEY_FRAME
                    } else 0
                    info.set(0, size, extractor.sampleTime, flags)
                    mux.writeSampleData(track, buffer, info)
                }
                extractor.advance()
            }
            mux.stop()
            mux.release()
            // Clearing muxer keeps the finally block from releasing it a second time.
            muxer = null
            // The result is the rename's success, so a failed rename counts as a failed remux.
            temp.renameTo(target)
        } catch (e: Exception) {
            Log.w(TAG, "could not remux ${source.name}", e)
            false
        } finally {
            runCatching { muxer?.release() }
            extractor.release()
            // The temp file is written under its own name and moved into place only after stop(),
            // so target never holds a partial mux.
            temp.delete()
        }
    }

    sealed class Import {
        data class Done(val name: String, val audioDropped: Boolean, val id: String = "") : Import()
        object Failed : Import()
        object TooLong : Import()
        data class Unsupported(val codec: String?) : Import()
    }
}
