/*
 * Routes an incoming launch or result intent to the benchmark scene activity, or to the Unity
 * player when RefineryUtils reports no support and the benchmark id is not 1. handleIntent copies
 * the benchmark id, off-screen flag and smooth-FPS flag into static fields, then picks one of
 * three paths. A fresh request starts RefineryActivity at once and finishes. A result intent
 * (request code 350) stores the FPS and either relaunches the same scene after two seconds or
 * sends a broadcast. onCreate and onNewIntent both run this routing, and onDestroy ends the whole
 * process.
 */
package com.obmedor.benchmark.full;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;

import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.utils.ActivityHelper;
import com.obmedor.benchmark.full.utils.Logger;

public class RefineryTransferActivity extends Activity {

    private static final String TAG = RefineryTransferActivity.class.getSimpleName();
    /**
     * Stays -1 until a request-code-350 intent arrives, then holds its FPS extra, which is 0 when
     * that extra is absent.
     */
    public float fps = -1f;
    /**
     * These are static, so the delayed Runnable and later onNewIntent calls see them. Each
     * handleIntent overwrites all three, with 0 for any missing extra.
     */
    private static int benchmarkId = 0;
    private static int smoothFpsEnabled = 0;
    private static int offScreen = 0;

    private void handleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        benchmarkId = intent.getIntExtra("com.obmedor.3d.what", 0);
        offScreen = intent.getIntExtra("com.obmedor.refinery.OffScreen", 0);
        smoothFpsEnabled = intent.getIntExtra("com.obmedor.refinery.SmoothFPSEnabled", 0);
        // Id 1 bypasses the support check. Any other id on an unsupported device goes to the Unity
        // player with only the id extra, and this activity is not finished on that path.
        if (!RefineryUtils.isSupported(this) && benchmarkId != 1) {
            Intent unityIntent = new Intent(this, UnityPlayerActivity.class).setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(unityIntent.putExtra("com.obmedor.3d.what", benchmarkId));
            return;
        }

        // Code 350 marks an intent that carries a finished run's result rather than a new launch
        // request.
        if (intent.getIntExtra("com.obmedor.refinery.RequestCode", 0) == 350) {
            boolean complete = intent.getBooleanExtra("com.obmedor.refinery.complete", false);
            fps = intent.getFloatExtra("com.obmedor.refinery.FPS", 0f);
            // Only a complete off-screen run is relaunched. For example, complete=true with
            // offScreen=0 falls through to openRefinery and this activity stays open.
            if (complete && offScreen == 1) {
                try {
                    // Failures of the delete are swallowed so the relaunch below is still
                    // scheduled.
                    getContentResolver().delete(RefineryUtils.DATA_URI, "3", null);
                } catch (Exception ignored) {
                }

                // The handler binds to the calling thread's looper. The Runnable runs two seconds
                // later and re-sends the same three static values, so the same benchmark repeats
                // in the same mode before this activity finishes.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        Intent refineryIntent = new Intent();
                        refineryIntent.setComponent(new ComponentName("com.obmedor.benchmark.full", "com.obmedor.benchmark.full.RefineryActivity"));
                        refineryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        refineryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
                        refineryIntent.putExtra("com.obmedor.3d.what", benchmarkId);
                        refineryIntent.putExtra("com.obmedor.refinery.OffScreen", offScreen);
                        refineryIntent.putExtra("com.obmedor.refinery.SmoothFPSEnabled", smoothFpsEnabled);
                        startActivity(refineryIntent);
                        finish();
                    }
                }, 2000);
                return;
            }
            openRefinery();
            return;
        }

        // NO_HISTORY keeps RefineryActivity off the back stack once the user leaves it.
        Intent refineryIntent = new Intent();
        refineryIntent.setComponent(new ComponentName("com.obmedor.benchmark.full", "com.obmedor.benchmark.full.RefineryActivity"));
        refineryIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        refineryIntent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
        refineryIntent.putExtra("com.obmedor.3d.what", benchmarkId);
        refineryIntent.putExtra("com.obmedor.refinery.OffScreen", offScreen);
        refineryIntent.putExtra("com.obmedor.refinery.SmoothFPSEnabled", smoothFpsEnabled);
        startActivity(refineryIntent);
        Logger.debug(TAG, "start");
        finish();
    }

    /**
     * Uses the application context, so the broadcast does not depend on this activity's lifetime.
     */
    private void openRefinery() {
        RefineryUtils.broadcastMessage(getApplicationContext(), "com.obmedor.benchmark.refinery", 2);
    }

    /**
     * super is not called, so Back never closes this screen; it only sends the broadcast.
     */
    @Override
    public void onBackPressed() {
        openRefinery();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        setContentView(R.layout.activity_refinery_transfer);
        handleIntent(getIntent());
        Logger.debug(TAG, "create");
    }

    /**
     * System.exit terminates the entire app process, including any other running components,
     * whenever this activity is destroyed.
     */
    @Override
    protected void onDestroy() {
        try {
            System.gc();
            System.exit(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        super.onDestroy();
    }

    /**
     * setIntent is not called, so getIntent keeps returning the first intent while the routing
     * runs on the new one.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        handleIntent(intent);
    }
}
