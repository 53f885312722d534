/*
 * Gates the benchmark behind storage permission and a bench-app version check, then starts
 * ObbValidateService. When the version is acceptable, it starts the service and finishes
 * immediately. Otherwise a dialog appears, and its Continue choice starts the service in a second
 * mode. In that mode the activity binds to the service and registers a receiver that turns OBB
 * download and validation broadcasts into title, description and progress-bar updates. A
 * validation-finished broadcast tears everything down and opens the scene activity. The static
 * shouldFinish flag records which mode is active and is reset to true on Back and on destroy.
 */
package com.obmedor.benchmark.full;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.obb.ObbDownloadInfo;
import com.obmedor.benchmark.full.obb.ObbValidateService;
import com.obmedor.benchmark.full.utils.ActivityHelper;
import com.obmedor.benchmark.full.utils.Logger;
import com.obmedor.benchmark.full.witget.NumberProgressBar;

public class TransferActivity extends Activity implements ServiceConnection {
    private static final String TAG = TransferActivity.class.getSimpleName();
    /**
     * Public and static, so any class can read it; it is true whenever this activity will not wait
     * for OBB progress.
     */
    public static boolean shouldFinish = true;
    private View validateView;
    private TextView titleView;
    private TextView descView;
    private NumberProgressBar progressBar;
    /**
     * Null until registerObbReceiver runs, which happens only in the mode that waits for progress.
     */
    private BroadcastReceiver obbReceiver = null;
    /**
     * Set only in onServiceConnected and never cleared, because onServiceDisconnected is empty.
     */
    private ObbValidateService obbService;

    private void setupValidation() {
        findViews();
        checkObbState();
    }

    private void findViews() {
        validateView = findViewById(R.id.validate_view);
        titleView = findViewById(R.id.validate_title);
        descView = findViewById(R.id.validate_des);
        progressBar = findViewById(R.id.validate_progress);
    }

    /**
     * When the version is acceptable, startObbService calls finish, but execution still continues
     * to the shortcut removal.
     */
    private void checkObbState() {
        if (RefineryUtils.isBenchAppVersionOk(this)) {
            startObbService();
            RefineryUtils.uninstallShortcut(this);
        } else {
            showNeedBenchmarkDialog(this);
        }
    }

    /**
     * Returns silently without storage permission, so nothing starts and the activity stays open.
     */
    private void startObbService() {
        if(!RefineryUtils.checkStoragePermissions(this))
            return;

        // The version is checked again here because the dialog's Continue path also reaches this
        // method; that path takes the else branch, binding and listening for progress.
        if (RefineryUtils.isBenchAppVersionOk(this)) {
            shouldFinish = true;
        } else {
            shouldFinish = false;
            bindObbService();
            registerObbReceiver();
        }

        // API 26 and later require startForegroundService for a service started from this context.
        if(Build.VERSION.SDK_INT >= 26){
            startForegroundService(new Intent("com.obmedor.ABenchMark.full.START_OBB_VALIDATE", null, this, ObbValidateService.class));
        }else {
            startService(new Intent("com.obmedor.ABenchMark.full.START_OBB_VALIDATE", null, this, ObbValidateService.class));
        }
        Logger.info(TAG, "startObbValidate  run service");
        if (shouldFinish) {
            Logger.info(TAG, "startObbValidate  finish");
            finish();
        }
    }

    private void registerObbReceiver() {

        obbReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                if (intent.getAction() == null) return;
                // map the broadcast action to a state code
                int state = -1;
                String desc = "";
                switch (intent.getAction()) {
                    case "com.obmedor.benchmark.full.OBB_DOWNLOAD_START":
                        state = 0;
                        break;
                    case "com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT":
                        state = 1;
                        break;
                    case "com.obmedor.benchmark.full.OBB_DOWNLOAD_INTERRUPTED":
                        state = 2;
                        break;
                    // An error with no description leaves only the new title. One with a
                    // description falls through to the final setText.
                    case "com.obmedor.benchmark.full.OBB_DOWNLOAD_ERROR":
                        state = 3;
                        titleView.setText(getResources().getString(R.string.text_obb_download_error));
                        desc = intent.getStringExtra("state_desc");
                        if (TextUtils.isEmpty(desc)) {
                            return;
                        }
                        break;
                    case "com.obmedor.benchmark.full.OBB_DOWNLOAD_FINISHED":
                        state = 4;
                        break;
                    case "com.obmedor.benchmark.full.OBB_VALIDATE_START":
                        state = 5;
                        break;
                    case "com.obmedor.benchmark.full.OBB_VALIDATE_ERROR":
                        state = 6;
                        break;
                    case "com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED":
                        state = 7;
                        break;
                }

                // States 2, 4 and 6 and unknown actions (-1) hit default and change nothing.
                switch (state) {
                    case 0:
                        showValidateView();
                        titleView.setText(getResources().getString(R.string.text_obb_downloading));
                        break;
                    // This empty case exits the switch so the error description reaches descView
                    // below.
                    case 3:
                        break;
                    case 1: {
                        String step = intent.getStringExtra("step");
                        titleView.setText(step);
                        // The step title is applied even when no info parcel is attached; only the
                        // bar and description need it.
                        ObbDownloadInfo progress = intent.getParcelableExtra("info");
                        if (progress == null) {
                            break;
                        }
                        progressBar.setMax(progress.getOverallTotal());
                        progressBar.setProgress(progress.getOverallProgress());
                        // Builds text like "speed  size  time left" from the parcel's getters, and
                        // returns so the desc assignment below is skipped.
                        descView.setText(progress.getKilobytesPerSecond() + "  " + progress.getDownloadSize() + "  " + progress.getTimeRemaining() + " left");
                    }
                    return;
                    case 5: {
                        showValidateView();
                        titleView.setText(getResources().getString(R.string.text_verifying_download));
                        break;
                    }
                    // Validation is finished, so releaseObb unregisters, unbinds and opens the
                    // scene.
                    case 7:
                        releaseObb();
                        return;
                    default:
                        return;
                }
                // States 0 and 5 reach here with an empty desc, which clears any earlier text.
                descView.setText(desc);
            }
        };

        IntentFilter obbFilter = new IntentFilter();
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_DOWNLOAD_START");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_DOWNLOAD_INTERRUPTED");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_DOWNLOAD_ERROR");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_DOWNLOAD_FINISHED");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_VALIDATE_START");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_VALIDATE_ERROR");
        obbFilter.addAction("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED");
        // On API 33 and later, an export flag is required; NOT_EXPORTED keeps broadcasts from
        // other apps out.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(obbReceiver, obbFilter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(obbReceiver, obbFilter);
        }
    }

    private void bindObbService() {
        Intent serviceIntent = new Intent(this, ObbValidateService.class);
        bindService(serviceIntent, this, BIND_AUTO_CREATE);
    }

    private void showValidateView() {
        if (validateView == null) return;
        validateView.setVisibility(View.VISIBLE);
    }

    private void releaseObb() {
        try {
            // One try covers all three steps, so an exception in one skips the rest. The scene
            // activity launch below still runs either way.
            if (obbReceiver != null) unregisterReceiver(obbReceiver);
            unbindService(this);
            if (obbService != null) obbService.stopDownloadService();
        } catch (Exception ignored) {
        }
        RefineryUtils.startRefineryActivity(this);
    }

    public void showNeedBenchmarkDialog(final Activity activity) {
        // Paints the window black behind the dialog.
        activity.getWindow().setBackgroundDrawableResource(R.drawable.black);
        try {
            // The dialog is not cancelable, so Back and outside taps do nothing; only its three
            // buttons act, plus the cancel listener if it is cancelled programmatically.
            AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                    .setTitle(R.string.need_benchmark)
                    .setMessage(R.string.need_benchmark_info)
                    .setCancelable(false)
                    .setNeutralButton(R.string.exit, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            activity.finish();
                        }
                    })
                    .setNegativeButton(R.string.continue1, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Continue proceeds without the required version, which leads
                            // startObbService into its bind-and-listen branch.
                            startObbService();
                        }
                    })
                    .setPositiveButton(R.string.download, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            RefineryUtils.openStore(activity);
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            startObbService();
                        }
                    });
            AlertDialog dialog = builder.create();
            dialog.show();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onBackPressed() {
        // Unbinding and stopping happen only if the binding has connected; otherwise the service
        // keeps running.
        shouldFinish = true;
        try {
            if (obbReceiver != null) {
                unregisterReceiver(obbReceiver);
            }
            if (obbService != null) {
                unbindService(this);
                obbService.stopDownloadService();
            }
        } catch (Exception ignored) {
        }
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ActivityHelper.init(this);
        setContentView(R.layout.activity_transfer);

        RefineryUtils.handleOpenedIntent(this, getIntent());

        // Below API 23 permissions are granted at install. If they are missing and the request
        // helper returns false, setup waits for onRequestPermissionsResult.
        if (Build.VERSION.SDK_INT > 22 &&
                !RefineryUtils.hasAnyPermission(this,RefineryUtils.STORAGE_PERMISSIONS) &&
                !RefineryUtils.requestPermissions(this, RefineryUtils.STORAGE_PERMISSIONS)) {
            return;
        }

        setupValidation();
    }

    @Override
    protected void onDestroy() {
        // The receiver field is not cleared after releaseObb, so a second unregister may throw; it
        // is caught and logged here.
        shouldFinish = true;
        Logger.info(TAG, "onDestroy ");
        try {
            if (obbReceiver != null) {
                unregisterReceiver(obbReceiver);
            }
            if (obbService != null) {
                unbindService(this);
            }
        } catch (Exception e) {
            Logger.error(TAG, "onDestroy ", e);
        }
        super.onDestroy();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Setup resumes whether or not the permission was granted, and startObbService's own check
        // then stops it if still denied.
        if (21282 == requestCode){
            setupValidation();
        }
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
        // The binder is assumed to be the service's LocalBinder, which gives direct access for
        // stopDownloadService.
        obbService = ((ObbValidateService.LocalBinder) service).getService();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
    }
}
