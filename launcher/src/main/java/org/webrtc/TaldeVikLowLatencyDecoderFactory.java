package org.webrtc;

import android.graphics.ImageFormat;
import android.media.Image;
import android.media.ImageReader;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaCrypto;
import android.media.MediaFormat;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.SystemClock;
import android.view.Surface;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

/**
 * Droid Deck low-latency decoding, in two modes behind one factory:
 *
 * <ul>
 *   <li><b>Copy</b>: output buffers are released to WebRTC's texture surface as the
 *       stock decoder asks.
 *   <li><b>Zero-copy</b>: each buffer is released with {@code render = true} straight
 *       onto the screen surface (or a stand-in while none is attached).
 * </ul>
 *
 * {@link #useScreen} switches a live decoder between modes and
 * {@link #setZeroCopySurface} between screen surfaces, both without reconfiguring it.
 * With low latency enabled the decoder is configured with the platform low-latency
 * key and the vendor keys below, falling back to the stock format if refused.
 */
public class TaldeVikLowLatencyDecoderFactory implements VideoDecoderFactory {
  /** Notified for each frame rendered straight to the screen surface in zero-copy
   *  mode. */
  public interface FrameCounter {
    void onFrameShown();
  }

  private final HardwareVideoDecoderFactory hardware;
  private final EglBase.Context sharedContext;
  private final boolean lowLatency;
  private final FrameCounter counter;

  private volatile int width;
  private volatile int height;
  private volatile boolean zeroCopy;
  /** The surface zero-copy renders to: the screen when shown, a stand-in while
   *  hidden. */
  private volatile Surface zeroCopySurface;
  private ImageReader standIn;
  private HandlerThread standInThread;
  /** The wrapper of the most recently configured decoder, cleared at its release. */
  private volatile Wrapper live;
  /** Forces the next output buffer to be rendered once after leaving zero-copy.
   *  Only consulted when not zero-copy. */
  private volatile boolean renderNext;

  /** Running sum/count of decode latencies since the last sample. */
  private final Object decodeLock = new Object();
  private double decodeSumMs;
  private int decodeCount;
  /** Queue timestamps by PTS, so outputs are matched to their inputs even when they
   *  don't leave the codec in input order. */
  private final HashMap<Long, Long> queuedAt = new HashMap<>();

  public TaldeVikLowLatencyDecoderFactory(EglBase.Context sharedContext, boolean lowLatency,
      Surface zeroCopySurface, FrameCounter counter) {
    this.hardware = new HardwareVideoDecoderFactory(sharedContext);
    this.sharedContext = sharedContext;
    this.lowLatency = lowLatency;
    this.zeroCopy = zeroCopySurface != null;
    this.zeroCopySurface = zeroCopySurface;
    this.counter = counter;
  }

  /**
   * Retargets the live decoder's output between the screen surface (non-null) and a
   * stand-in (null) without reconfiguring it. No-op in copy mode. Applies to
   * subsequent decoders too.
   */
  public synchronized void setZeroCopySurface(Surface surface) {
    if (!zeroCopy) {
      return;
    }
    moveTo(surface != null ? surface : standInSurface(), surface != null ? "the screen" : "a stand-in");
  }

  /**
   * Switches to zero-copy onto the given screen surface, or back to copy mode onto
   * WebRTC's texture surface when {@code surface} is null, without reconfiguring the
   * decoder. Returns false if the decoder rejected the target surface.
   */
  public synchronized boolean useScreen(Surface surface) {
    if (surface != null) {
      // With no live decoder there is nothing to retarget; the surface is only stored for the next
      // configure.
      if (live != null && !moveTo(surface, "the screen")) {
        return false;
      }
      this.zeroCopySurface = surface;
      this.zeroCopy = true;
      return true;
    }
    if (zeroCopy) {
      Wrapper wrapper = live;
      // The texture surface is the one the stock decoder passed to configure. If the decoder
      // rejects it, the factory stays in zero-copy and reports failure.
      if (wrapper != null && wrapper.texture != null && !moveTo(wrapper.texture, "WebRTC's texture")) {
        return false;
      }
      this.zeroCopy = false;
      // The stock decoder may release the next buffer without rendering it, waiting for a frame
      // already in flight; forcing one render gives the texture surface a frame straight away.
      this.renderNext = true; // render the first frame back on the texture surface
    }
    return true;
  }

  private boolean moveTo(Surface surface, String label) {
    Wrapper wrapper = live;
    if (wrapper == null || surface == null) {
      // zeroCopySurface is only updated while in zero-copy, so a move back to the texture never
      // overwrites the remembered screen surface.
      if (zeroCopy) {
        this.zeroCopySurface = surface;
      }
      return true;
    }
    try {
      // setOutputSurface swaps the target without stopping the codec. It throws if the codec or
      // surface refuses, which is reported as false.
      wrapper.raw.setOutputSurface(surface);
      if (zeroCopy) {
        this.zeroCopySurface = surface;
      }
      Logging.d("TaldeVikDecoder", "decoder output moved to " + label);
      return true;
    } catch (RuntimeException error) {
      Logging.w("TaldeVikDecoder", "decoder output change to " + label + " failed: " + error);
      return false;
    }
  }

  private Surface standInSurface() {
    if (standIn == null) {
      standInThread = new HandlerThread("bl-decoder-standin");
      standInThread.start();
      // A sink sized to the last known stream (at least 16x16) in the opaque PRIVATE
      // format; closing every image keeps the decoder's buffers flowing.
      standIn = ImageReader.newInstance(
          Math.max(width, 16), Math.max(height, 16), ImageFormat.PRIVATE, 3);
      standIn.setOnImageAvailableListener(reader -> {
        Image image = reader.acquireLatestImage();
        if (image != null) {
          image.close();
        }
      }, new Handler(standInThread.getLooper()));
    }
    return standIn.getSurface();
  }

  /** Current decoder output geometry for the debug readout, null before it is
   *  known. */
  public String videoSize() {
    return width > 0 ? width + "x" + height : null;
  }

  /** Average decode latency (queueInputBuffer → dequeueOutputBuffer) since the
   *  last call, or -1 if nothing decoded. */
  public double takeDecodeMs() {
    synchronized (decodeLock) {
      double avg = decodeCount > 0 ? decodeSumMs / decodeCount : -1;
      decodeSumMs = 0;
      decodeCount = 0;
      return avg;
    }
  }

  public synchronized void release() {
    if (standIn != null) {
      // The reader is closed before its handler thread quits; quitSafely lets any pending image
      // callbacks finish first.
      standIn.close();
      standIn = null;
    }
    if (standInThread != null) {
      standInThread.quitSafely();
      standInThread = null;
    }
  }

  private class Wrapper implements MediaCodecWrapper {
    final MediaCodec raw;
    Surface texture;

    Wrapper(MediaCodec raw) {
      this.raw = raw;
    }

    @Override
    public void configure(MediaFormat format, Surface ignored, MediaCrypto crypto, int flags) {
      // These are the configured (uncropped) sizes; getOutputFormat later refines them to the
      // visible size.
      width = format.getInteger(MediaFormat.KEY_WIDTH);
      height = format.getInteger(MediaFormat.KEY_HEIGHT);
      // The surface the stock decoder asked for is kept so copy mode can be restored later with
      // useScreen(null).
      texture = ignored;
      // Set before configure, so a surface switch that races with configure already targets this
      // codec.
      live = this;

      if (zeroCopy) {
        synchronized (TaldeVikLowLatencyDecoderFactory.this) {
          if (zeroCopySurface != null) {
            ignored = zeroCopySurface; // decode straight onto the app's Surface
          } else {
            ignored = standInSurface();
          }
        }
      }

      if (lowLatency) {
        // A fresh format holding only the mime, size, colour format and latency keys; everything
        // else in the stock format is dropped on this path.
        MediaFormat lowLatencyFormat = MediaFormat.createVideoFormat(
            format.getString(MediaFormat.KEY_MIME), width, height);
        copyInt(format, lowLatencyFormat, MediaFormat.KEY_COLOR_FORMAT);
        if (Build.VERSION.SDK_INT >= 30) {
          lowLatencyFormat.setInteger(MediaFormat.KEY_LOW_LATENCY, 1);
        }
        // Priority 0 asks for real-time decoding.
        lowLatencyFormat.setInteger(MediaFormat.KEY_PRIORITY, 0);
        lowLatencyFormat.setInteger("vendor.qti-ext-dec-low-latency.enable", 1);
        lowLatencyFormat.setInteger("vendor.qti-ext-dec-picture-order.enable", 1);
        try {
          raw.configure(lowLatencyFormat, ignored, crypto, flags);
          Logging.d("TaldeVikDecoder",
              "low-latency decoder configured" + (zeroCopy ? " (zero-copy)" : ""));
          return;
        } catch (RuntimeException e) {
          Logging.w("TaldeVikDecoder", "decoder refused low-latency keys: " + e);
        }
      }
      // Reached when low latency is off or the low-latency configure threw; the stock format then
      // goes to the same target surface.
      raw.configure(format, ignored, crypto, flags);
    }

    private void copyInt(MediaFormat source, MediaFormat target, String key) {
      if (source.containsKey(key)) {
        target.setInteger(key, source.getInteger(key));
      }
    }

    @Override
    public void releaseOutputBuffer(int index, boolean ignored) {
      if (zeroCopy) {
        raw.releaseOutputBuffer(index, true);
        FrameCounter fc = counter;
        if (fc != null) {
          fc.onFrameShown();
        }
      } else if (renderNext) {
        // First frame after leaving zero-copy is always rendered.
        renderNext = false;
        raw.releaseOutputBuffer(index, true);
      } else {
        raw.releaseOutputBuffer(index, ignored);
      }
    }

    @Override
    public void queueInputBuffer(
        int index, int offset, int size, long presentationTimeUs, int flags) {
      // Cap on pending timestamps: inputs whose outputs never come back (dropped or flushed
      // frames) would otherwise pile up. Once more than 64 are held the map is emptied, losing
      // latency samples for frames still in flight.
      synchronized (decodeLock) {
        if (queuedAt.size() > 64) {
          queuedAt.clear();
        }
        queuedAt.put(presentationTimeUs, SystemClock.elapsedRealtimeNanos());
      }
      raw.queueInputBuffer(index, offset, size, presentationTimeUs, flags);
    }

    @Override
    public int dequeueOutputBuffer(MediaCodec.BufferInfo info, long timeoutUs) {
      int outputIndex = raw.dequeueOutputBuffer(info, timeoutUs);
      if (outputIndex >= 0) {
        synchronized (decodeLock) {
          // Matched by PTS, not arrival order, so reordered outputs are timed against their own
          // inputs. A repeated PTS overwrites the earlier entry, so only the latest queue time
          // counts.
          Long start = queuedAt.remove(info.presentationTimeUs);
          if (start != null) {
            // Nanoseconds to milliseconds, e.g. 8,500,000 ns gives 8.5 ms.
            decodeSumMs += (SystemClock.elapsedRealtimeNanos() - start) / 1e6;
            decodeCount++;
          }
        }
      }
      return outputIndex;
    }

    @Override
    public MediaFormat getOutputFormat() {
      MediaFormat format = raw.getOutputFormat();
      // Track the visible (cropped) output size for videoSize().
      if (format.containsKey(MediaFormat.KEY_WIDTH) && format.containsKey(MediaFormat.KEY_HEIGHT)) {
        // Crop bounds are inclusive, hence +1: crop-left 0 and crop-right 1919 give a width of
        // 1920, even when KEY_WIDTH is padded (e.g. 1920x1088 with crop-bottom 1079 gives height
        // 1080).
        width = format.containsKey("crop-right")
            ? format.getInteger("crop-right") - format.getInteger("crop-left") + 1
            : format.getInteger(MediaFormat.KEY_WIDTH);
        height = format.containsKey("crop-bottom")
            ? format.getInteger("crop-bottom") - format.getInteger("crop-top") + 1
            : format.getInteger(MediaFormat.KEY_HEIGHT);
      }
      return format;
    }

    // --- delegation ---

    @Override
    public int dequeueInputBuffer(long timeoutUs) {
      return raw.dequeueInputBuffer(timeoutUs);
    }

    @Override
    public void flush() {
      // Pending timestamps belong to discarded input, so they are dropped before the codec
      // flushes.
      synchronized (decodeLock) {
        queuedAt.clear();
      }
      raw.flush();
    }

    @Override
    public void stop() {
      raw.stop();
    }

    @Override
    public void release() {
      // Cleared only if no newer decoder has replaced this one, so releasing an old codec cannot
      // detach the current one.
      if (live == this) {
        live = null;
      }
      raw.release();
    }

    @Override
    public MediaFormat getInputFormat() {
      return raw.getInputFormat();
    }

    @Override
    public MediaFormat getOutputFormat(int index) {
      return raw.getOutputFormat(index);
    }

    @Override
    public ByteBuffer getInputBuffer(int index) {
      return raw.getInputBuffer(index);
    }

    @Override
    public ByteBuffer getOutputBuffer(int index) {
      return raw.getOutputBuffer(index);
    }

    @Override
    public void start() {
      raw.start();
    }

    @Override
    public Surface createInputSurface() {
      return raw.createInputSurface();
    }

    @Override
    public void setParameters(Bundle params) {
      raw.setParameters(params);
    }

    @Override
    public MediaCodecInfo getCodecInfo() {
      return raw.getCodecInfo();
    }
  }

  private class WrapperFactory implements MediaCodecWrapperFactory {
    @Override
    public MediaCodecWrapper createByCodecName(String name) throws IOException {
      return new Wrapper(MediaCodec.createByCodecName(name));
    }
  }

  @Override
  public VideoCodecInfo[] getSupportedCodecs() {
    return hardware.getSupportedCodecs();
  }

  @Override
  public VideoDecoder createDecoder(VideoCodecInfo codecInfo) {
    VideoCodecMimeType type;
    try {
      // Names with no matching mime type fall back to the stock hardware factory.
      type = VideoCodecMimeType.valueOf(codecInfo.getName());
    } catch (IllegalArgumentException e) {
      return hardware.createDecoder(codecInfo);
    }

    MediaCodecInfo codecusage = findHardwareDecoder(type);
    if (codecusage == null) {
      return hardware.createDecoder(codecInfo);
    }
    Integer colorFormat = MediaCodecUtils.selectColorFormat(
        MediaCodecUtils.DECODER_COLOR_FORMATS, codecusage.getCapabilitiesForType(type.mimeType()));
    if (colorFormat == null) {
      return hardware.createDecoder(codecInfo);
    }
    // The wrapper only retargets the output surface and times the codec.
    return new AndroidVideoDecoder(
        new WrapperFactory(), codecusage.getName(), type, colorFormat, sharedContext);
  }

  private static MediaCodecInfo findHardwareDecoder(VideoCodecMimeType type) {
    // The first hardware-accelerated decoder in the platform list that handles the type is chosen.
    for (MediaCodecInfo info : new MediaCodecList(MediaCodecList.REGULAR_CODECS).getCodecInfos()) {
      if (!info.isEncoder() && MediaCodecUtils.codecSupportsType(info, type)
          && MediaCodecUtils.isHardwareAccelerated(info)) {
        return info;
      }
    }
    return null;
  }
}
