/*
 * Counts the frames after the first until at least one second has passed; for example, 60 frames
 * over 1.0 s give 60 fps. The rate is saved as off-screen or on-screen FPS according to the
 * OffScreen extra, and the incoming extras are passed on to RefineryTransferActivity before the
 * activity finishes.
 */
package com.obmedor.benchmark.full;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Choreographer;

import com.obmedor.benchmark.full.gpu.RefineryUtils;

/**
 * Stand-in for the Refinery GL scene runner (a renderer, not rebuilt here). It renders no scene: it counts the
 * display frames of one second, stores that rate as the run's on-screen or off-screen FPS, and hands the run back
 * to RefineryTransferActivity as a completed run (RequestCode 350 with its FPS and complete extras).
 */
public class RefineryActivity extends Activity implements Choreographer.FrameCallback {
    private long firstFrame;
    private int frames;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Choreographer.getInstance().postFrameCallback(this);
    }

    @Override
    public void doFrame(long frameTimeNanos) {
        if (firstFrame == 0) firstFrame = frameTimeNanos;
        else frames++;
        long elapsed = frameTimeNanos - firstFrame;
        if (elapsed < 1_000_000_000L) {
            Choreographer.getInstance().postFrameCallback(this);
            return;
        }
        float fps = frames * 1e9f / elapsed;
        int offScreen = getIntent().getIntExtra("com.obmedor.refinery.OffScreen", 0);
        if (offScreen == 1) RefineryUtils.saveOffFps(this, fps);
        else RefineryUtils.saveOnFps(this, fps);
        startActivity(new Intent(this, RefineryTransferActivity.class)
                .putExtra("com.obmedor.3d.what", getIntent().getIntExtra("com.obmedor.3d.what", 0))
                .putExtra("com.obmedor.refinery.OffScreen", offScreen)
                .putExtra("com.obmedor.refinery.SmoothFPSEnabled", getIntent().getIntExtra("com.obmedor.refinery.SmoothFPSEnabled", 0))
                .putExtra("com.obmedor.refinery.RequestCode", 350)
                .putExtra("com.obmedor.refinery.complete", true)
                .putExtra("com.obmedor.refinery.FPS", fps));
        finish();
    }
}
