/*
 * Converts a source movie into a WebM file through a chain of per-track pipes that all feed one
 * shared muxer. The pipes are a plain sample copy, a video decode-scale-encode, or an audio
 * decode-resample-encode. `run` picks the first video track and, when asked, the first audio
 * track, and builds one pipe for each. It then steps every pipe in turn until all are done, and
 * reports progress from the video pipe's time. `Sink` holds early samples back until every pipe
 * has handed over its track format, because the muxer can only start once all tracks are added.
 * Output goes to a temporary file that is renamed onto the target only after the muxer has stopped
 * cleanly.
 */
package com.taldevik.launcher.session

import android.media.Image
import android.media.MediaCodec
import android.media.MediaCodecInfo
import android.media.MediaCodecList
import android.media.MediaExtractor
import android.media.MediaFormat
import android.media.MediaMuxer
import android.util.Log
import java.io.File
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * Re-encodes a boot movie into a WebM Steam can play: VP9 (else VP8) video no larger than
 * 1920 x 1080, Opus audio at the chosen volume. Decoding and encoding go through the device's
 * codecs; frames are scaled on the CPU.
 */
object BootMovieTranscoder {
    private const val TAG = "BootMovieTranscoder"
    /**
     * Wait of 10 ms used by every dequeue that may block.
     */
    private const val TIMEOUT_US = 10_000L
    private const val LONG_SIDE = 1920
    private const val SHORT_SIDE = 1080
    /**
     * Video bitrate of 8 Mbit/s for the VP9 or VP8 encoder.
     */
    private const val VIDEO_BITRATE = 8_000_000
    private const val AUDIO_BITRATE = 128_000
    /**
     * Every Opus track is encoded at 48 kHz, whatever the source rate; AudioPipe resamples to it.
     */
    private const val AUDIO_RATE = 48_000

    /** [audioDropped] when the source had sound that could not be carried over. */
    class Result(val audioDropped: Boolean)

    /** Whether a decoder exists for this video format. */
    fun canDecode(format: MediaFormat): Boolean = runCatching {
        /**
         * A format without a MIME type counts as not decodable; missing width or height keys
         * throw, and runCatching turns that into false as well.
         */
        val mime = format.getString(MediaFormat.KEY_MIME) ?: return false
        // Only the codec and size are asked about; other keys can make the lookup fail needlessly.
        val probe = MediaFormat.createVideoFormat(mime, format.getInteger(MediaFormat.KEY_WIDTH),
            format.getInteger(MediaFormat.KEY_HEIGHT))
        /**
         * Only regular codecs are searched, so a decoder listed only among all codecs is not
         * found.
         */
        MediaCodecList(MediaCodecList.REGULAR_CODECS).findDecoderForFormat(probe) != null
    }.getOrDefault(false)

    /**
     * Re-encodes [source] into [target] up to [limitUs], with sound at [volume] when [audio].
     * [onProgress] gets whole percents. Null when it failed.
     */
    fun transcode(
        source: File,
        target: File,
        audio: Boolean = true,
        limitUs: Long = Long.MAX_VALUE,
        volume: Float = 1f,
        onProgress: (Int) -> Unit,
    ): Result? = run(source, target, encodeVideo = true, audio = audio, gain = volume, limitUs = limitUs,
        onProgress = onProgress)

    /** Copies [source]'s video as is and re-encodes its sound at [gain], up to [limitUs]. */
    fun regain(source: File, target: File, gain: Float, limitUs: Long): Boolean =
        run(source, target, encodeVideo = false, audio = true, gain = gain, limitUs = limitUs, onProgress = {})
            ?.let { !it.audioDropped } ?: false

    /**
     * Returns null on any failure, and the target file is only replaced when the whole conversion
     * finished.
     */
    private fun run(
        source: File, target: File, encodeVideo: Boolean, audio: Boolean, gain: Float, limitUs: Long,
        onProgress: (Int) -> Unit,
    ): Result? {
        // The movie is written beside the target under a `.transcode` suffix, so a failed run
        // never leaves a half-written target.
        val temp = File(target.parentFile, "${target.name}.transcode")
        val pipes = ArrayList<Pipe>()
        var muxer: MediaMuxer? = null
        return try {
            // A source with no video track fails at once; a missing audio track just leaves the
            // output silent.
            val videoTrack = track(source, "video/") ?: return null
            val audioTrack = if (audio) track(source, "audio/") else null
            val mux = MediaMuxer(temp.path, MediaMuxer.OutputFormat.MUXER_OUTPUT_WEBM)
            muxer = mux
            val sink = Sink(mux)
            val video = if (encodeVideo) VideoPipe(source, videoTrack, sink, limitUs)
                else CopyPipe(source, videoTrack, sink, limitUs)
            pipes += video
            var audioDropped = false
            if (audioTrack != null) {
                // If no audio decoder or Opus encoder can be built, the movie is still converted
                // without sound and the result says so.
                val sound = runCatching { AudioPipe(source, audioTrack, sink, limitUs, gain) }
                    .onFailure { Log.w(TAG, "no audio for ${source.name}", it) }.getOrNull()
                if (sound != null) pipes += sound else audioDropped = true
            }
            // This must be set before any prepare, because CopyPipe.prepare adds its track right
            // away and the muxer starts when the count is reached.
            sink.expected = pipes.size
            pipes.forEach { it.prepare() }
            // With an unknown duration (0) no progress is reported; otherwise progress is measured
            // against the shorter of duration and limit.
            val durationUs = minOf(videoTrack.second.longOr(MediaFormat.KEY_DURATION, 0L), limitUs)
            var percent = -1
            // Pipes advance in turn, one step each per pass, so neither track runs far ahead of
            // the other into the Sink's waiting list.
            while (pipes.any { !it.done }) {
                pipes.forEach { if (!it.done) it.step() }
                if (durationUs > 0) {
                    // Progress follows the video pipe only: 15 s written of a 60 s movie gives 25,
                    // and each value is sent once.
                    val now = (video.timeUs * 100 / durationUs).toInt().coerceIn(0, 100)
                    if (now != percent) { percent = now; onProgress(now) }
                }
            }
            // Stopping the muxer finishes the file; this must happen before the rename.
            mux.stop()
            mux.release()
            // Cleared so the finally block does not release the muxer a second time.
            muxer = null
            // A failed rename returns null, and the finally block then deletes the temp file;
            // after a successful rename that delete finds nothing.
            if (!temp.renameTo(target)) return null
            Result(audioDropped)
        } catch (e: Exception) {
            Log.w(TAG, "could not convert ${source.name}", e)
            null
        } finally {
            // Releases run on every path, success included, and each codec release is guarded
            // inside the pipe.
            pipes.forEach { it.release() }
            runCatching { muxer?.release() }
            temp.delete()
        }
    }

    /** The index and format of the first track whose MIME type starts with [kind]. */
    private fun track(source: File, kind: String): Pair<Int, MediaFormat>? {
        // This extractor only reads track formats; each pipe opens its own to read samples.
        val extractor = MediaExtractor()
        return try {
            extractor.setDataSource(source.path)
            (0 until extractor.trackCount).map { it to extractor.getTrackFormat(it) }
                .firstOrNull { it.second.getString(MediaFormat.KEY_MIME)?.startsWith(kind) == true }
        } finally {
            extractor.release()
        }
    }

    /**
     * Falls back to [default] instead of throwing when the key is absent.
     */
    private fun MediaFormat.longOr(key: String, default: Long) = if (containsKey(key)) getLong(key) else default
    private fun MediaFormat.intOr(key: String, default: Int) = if (containsKey(key)) getInteger(key) else default

    /** The muxer, started once every track has its format; samples that come earlier wait. */
    private class Sink(private val muxer: MediaMuxer) {
        /**
         * Number of tracks that must be added before the muxer starts; set by run.
         */
        var expected = 0
        private val tracks = HashMap<Pipe, Int>()
        /**
         * Samples that arrived before start, held as copies with their timing.
         */
        private val waiting = ArrayList<Triple<Pipe, ByteArray, MediaCodec.BufferInfo>>()
        private var started = false

        fun add(pipe: Pipe, format: MediaFormat) {
            tracks[pipe] = muxer.addTrack(format)
            // Until every pipe has added its track, the muxer stays unstarted and samples keep
            // collecting in waiting.
            if (tracks.size < expected) return
            muxer.start()
            started = true
            // Held samples are written in arrival order, each to the track of the pipe that
            // produced it.
            waiting.forEach { (p, bytes, info) -> muxer.writeSampleData(tracks.getValue(p), ByteBuffer.wrap(bytes), info) }
            waiting.clear()
        }

        fun write(pipe: Pipe, buffer: ByteBuffer, info: MediaCodec.BufferInfo) {
            if (started) {
                muxer.writeSampleData(tracks.getValue(pipe), buffer, info)
                return
            }
            // The bytes are copied because the extractor or codec buffer is reused after write
            // returns.
            val bytes = ByteArray(info.size)
            buffer.position(info.offset)
            buffer.get(bytes, 0, info.size)
            // The copy starts at offset 0, so the stored info keeps size, time and flags but drops
            // the original offset.
            waiting += Triple(pipe, bytes, MediaCodec.BufferInfo().apply {
                set(0, info.size, info.presentationTimeUs, info.flags)
            })
        }
    }

    /** One track from the source to the muxer. */
    private abstract class Pipe(source: File, track: Int) {
        /**
         * Each pipe reads its track through its own extractor, positioned on that track alone.
         */
        val extractor = MediaExtractor().apply { setDataSource(source.path); selectTrack(track) }
        var done = false
        /** How far the track got. */
        var timeUs = 0L
        /**
         * Codec pipes start their codecs here; CopyPipe adds its track format here.
         */
        open fun prepare() {}
        abstract fun step()
        open fun release() { extractor.release() }
    }

    /** The source's samples as they are. */
    private class CopyPipe(source: File, track: Pair<Int, MediaFormat>, private val sink: Sink, private val limitUs: Long) :
        Pipe(source, track.first) {
        private val format = track.second
        /**
         * Room for the largest sample: at least 8 MiB, or more when the format declares a larger
         * maximum input size.
         */
        private val buffer = ByteBuffer.allocate(maxOf(8 * 1024 * 1024,
            if (format.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) format.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE) else 0))
        private val info = MediaCodec.BufferInfo()

        /**
         * The source format goes to the muxer unchanged, since the samples are not re-encoded.
         */
        override fun prepare() = sink.add(this, format)

        override fun step() {
            val size = extractor.readSampleData(buffer, 0)
            // A sample stamped exactly at limitUs is still copied; the first one later than it
            // ends the track.
            if (size < 0 || extractor.sampleTime > limitUs) { done = true; return }
            // Sync samples from the extractor become key frames for the muxer.
            val flags = if (extractor.sampleFlags and MediaExtractor.SAMPLE_FLAG_SYNC != 0) MediaCodec.BUFFER_FLAG_KEY_FRAME else 0
            info.set(0, size, extractor.sampleTime, flags)
            timeUs = extractor.sampleTime
            sink.write(this, buffer, info)
            // Advancing only after the write lets the buffer be reused for the next sample.
            extractor.advance()
        }
    }

    /** Decoder to encoder, with [feed] moving each decoded buffer over. */
    private abstract class CodecPipe(source: File, track: Int, private val sink: Sink, private val limitUs: Long) :
        Pipe(source, track) {
        abstract val decoder: MediaCodec
        abstract val encoder: MediaCodec
        /**
         * inputDone: end-of-stream was queued to the decoder. decoded: the decoder emitted its
         * end-of-stream and the encoder was told.
         */
        private var inputDone = false
        private var decoded = false
        private val info = MediaCodec.BufferInfo()
        private val out = MediaCodec.BufferInfo()

        override fun prepare() {
            decoder.start()
            encoder.start()
        }

        /**
         * Each step does at most one decoder input, one decoder output and one encoder drain, so a
         * single pipe cannot block the loop for long.
         */
        override fun step() {
            if (!inputDone) {
                val index = decoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) {
                    val size = extractor.readSampleData(decoder.getInputBuffer(index)!!, 0)
                    // Running out of samples or passing the limit both end decoder input with an
                    // empty end-of-stream buffer.
                    if (size < 0 || extractor.sampleTime > limitUs) {
                        decoder.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
                        inputDone = true
                    } else {
                        decoder.queueInputBuffer(index, 0, size, extractor.sampleTime, 0)
                        extractor.advance()
                    }
                }
            }
            if (!decoded) {
                val index = decoder.dequeueOutputBuffer(info, TIMEOUT_US)
                when {
                    // AudioPipe takes its real channel count and rate from here; VideoPipe ignores
                    // it.
                    index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> decoderFormat(decoder.outputFormat)
                    index >= 0 -> {
                        // Empty output buffers, such as a bare end-of-stream buffer, are not
                        // passed to the encoder.
                        if (info.size > 0) feed(index, info)
                        // Released only after feed, since feed reads the decoded buffer or image
                        // in place.
                        decoder.releaseOutputBuffer(index, false)
                        // The decoder's end-of-stream is passed on to the encoder, and from then
                        // on drain waits for the encoder's tail.
                        if (info.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) {
                            endInput()
                            decoded = true
                        }
                    }
                }
            }
            drain()
        }

        /** Moves encoded output to the muxer. */
        fun drain() {
            // While decoding still runs, drain only polls without waiting; once decoding ends it
            // waits up to 10 ms for the remaining output.
            val index = encoder.dequeueOutputBuffer(out, if (decoded) TIMEOUT_US else 0)
            when {
                // The muxer track uses the encoder's output format, not the source format.
                index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED -> sink.add(this, encoder.outputFormat)
                index >= 0 -> {
                    // Codec-config buffers are not written as samples; the config reaches the
                    // muxer with the output format.
                    if (out.flags and MediaCodec.BUFFER_FLAG_CODEC_CONFIG == 0 && out.size > 0) {
                        sink.write(this, encoder.getOutputBuffer(index)!!, out)
                        timeUs = out.presentationTimeUs
                    }
                    encoder.releaseOutputBuffer(index, false)
                    // The pipe is done only when the encoder's end-of-stream comes out, so all
                    // encoded frames are drained first.
                    if (out.flags and MediaCodec.BUFFER_FLAG_END_OF_STREAM != 0) done = true
                }
            }
        }

        /** A free encoder input buffer; output is drained meanwhile so the encoder never stalls. */
        fun encoderInput(): Int {
            // Loops for as long as it takes, draining encoded output after each wait until an
            // input buffer frees up.
            while (true) {
                val index = encoder.dequeueInputBuffer(TIMEOUT_US)
                if (index >= 0) return index
                drain()
            }
        }

        open fun decoderFormat(format: MediaFormat) {}
        abstract fun feed(index: Int, info: MediaCodec.BufferInfo)

        open fun endInput() {
            // The end-of-stream buffer carries the last muxed time.
            encoder.queueInputBuffer(encoderInput(), 0, 0, timeUs, MediaCodec.BUFFER_FLAG_END_OF_STREAM)
        }

        override fun release() {
            // Each stop and release is guarded, so a codec that never started or already failed
            // still lets the rest be freed.
            runCatching { decoder.stop() }
            runCatching { decoder.release() }
            runCatching { encoder.stop() }
            runCatching { encoder.release() }
            super.release()
        }
    }

    private class VideoPipe(source: File, track: Pair<Int, MediaFormat>, sink: Sink, limitUs: Long) :
        CodecPipe(source, track.first, sink, limitUs) {
        private val width: Int
        private val height: Int
        override val decoder: MediaCodec
        override val encoder: MediaCodec

        /**
         * Example: 3840 x 2160 scales by 0.5 to 1920 x 1080; 1000 x 2500 scales by 0.768 to 768 x
         * 1920; an odd 1001 wide source is trimmed to 1000.
         */
        init {
            val format = track.second
            val w = format.getInteger(MediaFormat.KEY_WIDTH)
            val h = format.getInteger(MediaFormat.KEY_HEIGHT)
            // Fitted inside 1920 x 1080 in its own orientation, sides even.
            val scale = minOf(1.0, LONG_SIDE.toDouble() / maxOf(w, h), SHORT_SIDE.toDouble() / minOf(w, h))
            width = ((w * scale).toInt() / 2 * 2).coerceAtLeast(2)
            height = ((h * scale).toInt() / 2 * 2).coerceAtLeast(2)
            // A source format without a frame rate is encoded at 30 frames per second.
            val frameRate = format.intOr(MediaFormat.KEY_FRAME_RATE, 30)
            var decoding: MediaCodec? = null
            try {
                decoding = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME)!!)
                decoding.configure(MediaFormat(format).apply {
                    // Flexible YUV 4:2:0 output lets feed read each decoded frame as an Image with
                    // separate planes.
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                }, null, null, 0)
                // VP9 is tried first; VP8 is used only when no VP9 encoder accepts this size.
                encoder = listOf(MediaFormat.MIMETYPE_VIDEO_VP9, MediaFormat.MIMETYPE_VIDEO_VP8)
                    .firstNotNullOfOrNull { mime -> videoEncoder(mime, frameRate) }
                    ?: throw IllegalStateException("no VP9 or VP8 encoder")
            } catch (e: Exception) {
                // The constructor throws, so run never holds this pipe and cannot release it; its
                // codecs and extractor are freed here instead.
                decoding?.release()
                extractor.release()
                throw e
            }
            decoder = decoding
        }

        /** A configured encoder for [mime], or null when the device has none that takes this size. */
        private fun videoEncoder(mime: String, frameRate: Int): MediaCodec? {
            // A device without an encoder for this MIME type yields null, and the next type is
            // tried.
            val codec = runCatching { MediaCodec.createEncoderByType(mime) }.getOrNull() ?: return null
            return try {
                codec.configure(MediaFormat.createVideoFormat(mime, width, height).apply {
                    setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420Flexible)
                    setInteger(MediaFormat.KEY_BIT_RATE, VIDEO_BITRATE)
                    setInteger(MediaFormat.KEY_FRAME_RATE, frameRate)
                    // A key frame is requested every 2 seconds.
                    setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 2)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
                codec
            } catch (e: Exception) {
                codec.release()
                null
            }
        }

        override fun feed(index: Int, info: MediaCodec.BufferInfo) {
            // A decoded buffer with no image is skipped, so no frame is queued for it.
            val frame = decoder.getOutputImage(index) ?: return
            val input = encoderInput()
            val target = encoder.getInputImage(input)
            if (target != null) scale(frame, target)
            // The queued size is a full 4:2:0 frame, 1.5 bytes per pixel: 1920 x 1080 gives
            // 3,110,400 bytes.
            encoder.queueInputBuffer(input, 0, width * height * 3 / 2, info.presentationTimeUs, 0)
            // The image is closed after the encoder has its copy, and before step releases the
            // decoder buffer.
            frame.close()
        }

        /** Nearest-neighbour scaling of each YUV plane, reading inside the frame's crop. */
        private fun scale(from: Image, to: Image) {
            val crop = from.cropRect
            for (p in 0 until 3) {
                val src = from.planes[p]
                val dst = to.planes[p]
                // Plane 0 is luma at full size; planes 1 and 2 are chroma at half width and
                // height.
                val shift = if (p == 0) 0 else 1
                val sx0 = crop.left shr shift
                val sy0 = crop.top shr shift
                // Half sizes round up, so an odd 1081-row crop gives 541 chroma rows.
                val sw = (crop.width() + shift) shr shift
                val sh = (crop.height() + shift) shr shift
                val dw = (to.width + shift) shr shift
                val dh = (to.height + shift) shr shift
                val inBuf = src.buffer
                val outBuf = dst.buffer
                for (y in 0 until dh) {
                    // Source rows and columns are picked by integer ratio; halving 3840 to 1920
                    // columns takes every second source pixel.
                    val row = (sy0 + y * sh / dh) * src.rowStride
                    val outRow = y * dst.rowStride
                    for (x in 0 until dw) {
                        // Absolute get and put leave the buffer positions untouched and follow
                        // each plane's row and pixel strides.
                        outBuf.put(outRow + x * dst.pixelStride, inBuf.get(row + (sx0 + x * sw / dw) * src.pixelStride))
                    }
                }
            }
        }
    }

    private class AudioPipe(source: File, track: Pair<Int, MediaFormat>, sink: Sink, limitUs: Long, private val gain: Float) :
        CodecPipe(source, track.first, sink, limitUs) {
        override val decoder: MediaCodec
        override val encoder: MediaCodec
        /**
         * Taken from the container for now; decoderFormat may replace the count and rate once the
         * decoder reports its real output.
         */
        private var inChannels = track.second.intOr(MediaFormat.KEY_CHANNEL_COUNT, 2)
        private var inRate = track.second.intOr(MediaFormat.KEY_SAMPLE_RATE, AUDIO_RATE)
        /** Opus takes at most two channels. */
        private val channels = inChannels.coerceIn(1, 2)
        /** Sample frames handed to the encoder so far, for the timestamps. */
        private var frames = 0L
        /** Position in the source between two output frames, for resampling. */
        private var phase = 0.0

        /**
         * As in VideoPipe, a failure here must free everything itself, since run only learns of it
         * through the thrown exception.
         */
        init {
            var decoding: MediaCodec? = null
            var encoding: MediaCodec? = null
            try {
                decoding = MediaCodec.createDecoderByType(track.second.getString(MediaFormat.KEY_MIME)!!)
                decoding.configure(track.second, null, null, 0)
                encoding = MediaCodec.createEncoderByType(MediaFormat.MIMETYPE_AUDIO_OPUS)
                // The encoder is fixed at 48 kHz and the channel count chosen at construction, so
                // later format changes only alter how input is read.
                encoding.configure(MediaFormat.createAudioFormat(MediaFormat.MIMETYPE_AUDIO_OPUS, AUDIO_RATE, channels).apply {
                    setInteger(MediaFormat.KEY_BIT_RATE, AUDIO_BITRATE)
                }, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE)
            } catch (e: Exception) {
                encoding?.release()
                decoding?.release()
                extractor.release()
                throw e
            }
            decoder = decoding
            encoder = encoding
        }

        override fun decoderFormat(format: MediaFormat) {
            inChannels = format.intOr(MediaFormat.KEY_CHANNEL_COUNT, inChannels)
            inRate = format.intOr(MediaFormat.KEY_SAMPLE_RATE, inRate)
        }

        override fun feed(index: Int, info: MediaCodec.BufferInfo) {
            // Decoder output is read as interleaved 16-bit samples in native byte order.
            val buffer = decoder.getOutputBuffer(index)!!.order(ByteOrder.nativeOrder())
            buffer.position(info.offset)
            buffer.limit(info.offset + info.size)
            val pcm = buffer.asShortBuffer()
            // One frame is one sample per input channel; with six input channels only the first
            // two of each frame are used.
            val inFrames = pcm.remaining() / inChannels
            // Linear resampling to 48 kHz, the gain applied on the way; the position carries over
            // into the next buffer. The loop's summed steps can fall a rounding short of the quotient, and
            // take one frame more than it counts: the array has room for that frame.
            val step = inRate.toDouble() / AUDIO_RATE
            // At 44.1 kHz the step is 0.91875: 1024 frames from phase 0 size the array for 1114 +
            // 2 frames, and the loop takes 1115.
            val samples = ShortArray((((inFrames - phase) / step).toInt() + 2).coerceAtLeast(0) * channels)
            var n = 0
            while (phase < inFrames) {
                val at = phase.toInt()
                val t = phase - at
                for (c in 0 until channels) {
                    val a = pcm.get(at * inChannels + c)
                    // At the buffer's last frame there is no next frame to blend with, so that
                    // sample is used on its own.
                    val b = if (at + 1 < inFrames) pcm.get((at + 1) * inChannels + c) else a
                    val mixed = (a + (b - a) * t) * gain
                    // The result is clamped to 16 bits: a sample of 20000 at gain 2 becomes 32767.
                    samples[n++] = mixed.toInt().coerceIn(Short.MIN_VALUE.toInt(), Short.MAX_VALUE.toInt()).toShort()
                }
                phase += step
            }
            // Continuing the example, the last position 1024.32 leaves a phase of 0.32 for the
            // next buffer.
            phase -= inFrames
            var offset = 0
            while (offset < n) {
                val input = encoderInput()
                val target = encoder.getInputBuffer(input)!!.order(ByteOrder.nativeOrder())
                target.clear()
                // Only whole frames go into each encoder buffer, so channels never split across
                // buffers.
                val count = minOf(target.remaining() / 2 / channels * channels, n - offset)
                for (i in 0 until count) target.putShort(samples[offset + i])
                // Timestamps come from the frames already sent at 48 kHz; after 960 frames the
                // next buffer is stamped 20,000 µs.
                encoder.queueInputBuffer(input, 0, count * 2, frames * 1_000_000L / AUDIO_RATE, 0)
                frames += count / channels
                offset += count
            }
        }
    }
}
