package com.obmedor.benchmark.full;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.PixelFormat;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Window;
import android.view.WindowManager;

import com.obmedor.benchmark.full.model.Ratio;
import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.utils.ActivityHelper;
import com.obmedor.benchmark.full.utils.Logger;
import com.obmedor.benchmark.full.utils.jni3d;
import com.unity3d.player.UnityPlayer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

/**
 * Hosts the UnityPlayer for one benchmark run and relays its results through RefineryUtils. The
 * Unity side reads loadType, renderType and scorePath through the public getters and reports back
 * through SendUnityMessage, unityResult and FinishUnity.
 */
public class UnityPlayerActivity extends Activity {
    protected UnityPlayer unityPlayer;
    public final int scoreType = 10;
    public final int langCodeCn = 40;
    public final int langCodeTw = 41;

    private String userId = "";
    private int loadType = -1;
    public int testMode = 0;
    private int renderType = 0;
    private int resultCode = 1;
    private final int deferredType = 0x659;
    private String scorePath = "";

    private boolean finishing = false;

    /**
     * Returns 0 when a save succeeds, 1 when both attempts fail, and 2 without reading anything
     * when userId is empty. The second attempt reads scorePath with the type appended and saves it
     * under type + scoreType, so type 0 is retried as type 10. Each failure hands the last data
     * read, which may be null, to cacheRecord.
     */
    private int saveBenchScore(final String scorePath, int type) {
        if (userId.isEmpty()) {
            return 2;
        }
        byte[] data = null;
        try {
            data = readData(scorePath);
            RefineryUtils.saveData(this, type, data);
            return 0;
        } catch (Exception e) {
            Logger.error("UnityPlayerActivity", "getBenchScore " + type + " : ", e);
            RefineryUtils.cacheRecord(type, data);
        }
        try {
            data = readData(scorePath + type);
            RefineryUtils.saveData(this, type + scoreType, data);
            return 0;
        } catch (Exception e) {
            Logger.error("UnityPlayerActivity", "getBenchScore " + type + " : ", e);
        }
        RefineryUtils.cacheRecord(type + scoreType, data);
        return 1;
    }

    /**
     * Maps the result codes from saveBenchScore to actions: 0 sends FINISHED, 2 sends EXIT, and
     * any other value, including the initial 1, sends ERROR.
     */
    private void broadcastResult(int res) {
        Context appContext;
        String action;
        if (res == 0) {
            appContext = this.getApplicationContext();
            action = "com.obmedor.benchmark.marooned.FINISHED";
        } else if (res == 2) {
            appContext = this.getApplicationContext();
            action = "com.obmedor.benchmark.marooned.EXIT";
        } else {
            appContext = this.getApplicationContext();
            action = "com.obmedor.benchmark.marooned.ERROR";
        }
        RefineryUtils.broadcastMessage(appContext, action, 0);
    }

    /**
     * With an empty userId the path is ignored and the data always comes from jni3d. Any read
     * failure also falls back to jni3d. If that fallback throws too, data stays null, and the
     * debug line below throws a NullPointerException that the caller catches.
     */
    private byte[] readData(String scorePath) {
        byte[] data = null;
        try {
            if (TextUtils.isEmpty(userId)) {
                return jni3d.getData();
            } else {
                File file = new File(scorePath);
                // Opened before the buffer is made, so a file that cannot be read leaves data null.
                BufferedInputStream stream = new BufferedInputStream(new FileInputStream(file));
                // The file length is narrowed to int, and a single read call may fill only part of
                // the buffer, so a short read leaves trailing zero bytes.
                data = new byte[(int) file.length()];
                stream.read(data, 0, data.length);
                stream.close();
            }
        } catch (Exception e) {
            try {
                data = jni3d.getData();
            } catch (Exception e1) {
                Logger.error("UnityPlayerActivity", "getData ", e1);
            }
        }
        Logger.debug("UnityPlayerActivity", data.toString());
        return data;
    }

    /**
     * Does nothing when no userId was passed. The finishing flag makes sure finish() runs only
     * once, whether this call or onPause gets there first.
     */
    public void FinishUnity() {
        if (!TextUtils.isEmpty(userId)) {
            RefineryUtils.monitorBenchApp(this);
            broadcastResult(resultCode);
            try {
                if (unityPlayer != null) {
                    unityPlayer.pause();
                }
                if (!finishing) {
                    finishing = true;
                    finish();
                }
            } catch (Exception e) {
                Logger.error("UnityPlayerActivity", "FinishUnity ", e);
            }
        }
    }

    /**
     * Only type 0 updates resultCode, which is the value later broadcast from FinishUnity and
     * onStop. Other types are saved, but their outcome is not recorded.
     */
    public int SendUnityMessage(final String scorePath, int type) {
        if (type == 0) {
            resultCode = saveBenchScore(scorePath, type);
        } else {
            saveBenchScore(scorePath, type);
        }
        return loadType;
    }

    /**
     * Hook for subclasses to rewrite the "unity" intent extra before UnityPlayer reads it. The
     * default returns the value unchanged.
     */
    protected String filterArgs(String args) {
        return args;
    }

    Ratio helper;

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        this.unityPlayer.configurationChanged(newConfig);
    }

    public void removeShortcut() {
        Intent i = new Intent(
                "com.android.launcher.action.UNINSTALL_SHORTCUT");
        i.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.app_name));
        String appClass = getPackageName() + ".MainActivity";
        ComponentName comp = new ComponentName(getPackageName(), appClass);
        i.putExtra(Intent.EXTRA_SHORTCUT_INTENT,
                new Intent(Intent.ACTION_MAIN).setComponent(comp));
        sendBroadcast(i);
    }

    /**
     * An unknown language code falls back to English. If the asset cannot be read, the result is
     * an empty string. The bytes are decoded with the platform default charset.
     */
    public String getJson(int lang) {
        String fileName;
        switch (lang) {
            case langCodeCn:
                fileName = "lang/cn.json";
                break;
            case langCodeTw:
                fileName = "lang/tw.json";
                break;
            default:
                fileName = "lang/en.json";
                break;
        }
        String text = "";
        try {
            InputStream input = getAssets().open(fileName);
            // available() is taken as the full asset size, and a single read is assumed to fill
            // the buffer.
            byte[] buffer = new byte[input.available()];
            input.read(buffer);
            input.close();
            text = new String(buffer);
        } catch (Exception e) {
        }
        return text;
    }

    public int getLoadType() {
        Logger.info("UnityPlayerActivity", "loadType：： " + loadType);
        return loadType;
    }

    public String getRefineryResult() {
        float off = RefineryUtils.getOffFps(this);
        // The first field is the off-screen FPS scaled by 5000, so 12.5 becomes 62500.0. The raw
        // on-screen and off-screen values follow.
        return (off * 5000) + ","
                + RefineryUtils.getOnFps(this) + ","
                + RefineryUtils.getOffFps(this);
    }

    public int getRenderType() {
        return renderType;
    }

    public String getScorePath() {
        return scorePath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // requestWindowFeature must run before any content is set. This holds because
        // setContentView is only called at the end of this method.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        ActivityHelper.setup(this);
        String unityArgs = filterArgs(getIntent().getStringExtra("unity"));
        getIntent().putExtra("unity", unityArgs);
        getWindow().setFormat(PixelFormat.RGBX_8888);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        scorePath = RefineryUtils.getFilesPath(this);
        try {
            File file = new File(scorePath);
            if (!file.exists()) {
                file.mkdirs();
            }
        } catch (Exception e) {
        }

        try {
            testMode = getIntent().getIntExtra("com.obmedor.3d.what", 0);
            userId = getIntent().getStringExtra("uid");
            if (userId == null) {
                userId = "";
            }
            // In test mode 1 with a userId, loadType stays -1 and is resolved from the provider
            // below. Any other mode starts at 1694, which becomes 1727 (1694 + 0x20 + 1) when
            // Vulkan is available.
            if (testMode == 1) {
                if (userId.isEmpty()) {
                    loadType = 0;
                }
            } else {
                loadType = 1694;
                if (RefineryUtils.hasVulkan(this)) {
                    loadType += 0x20;
                    loadType++;
                }
            }
        } catch (Exception ex) {
            Logger.debug("UnityPlayerActivity", "onCreate ", ex);
        }

        // The provider's MIME type is parsed as a number. When it cannot be read or parsed,
        // loadType stays -1. Without Vulkan, bits 1 and 0x20 are cleared, each only if it is set,
        // so no borrow reaches other bits.
        if (loadType == -1) {
            try {
                loadType = Integer.parseInt(getContentResolver().getType(RefineryUtils.TYPE2_URI));
            } catch (Exception e) {
            }
            if (!RefineryUtils.hasVulkan(this)) {
                if ((loadType & 1) > 0) {
                    loadType = loadType - 1;
                }
                if ((loadType & 0x20) > 0) {
                    loadType = loadType - 0x20;
                }
            }
        }

        if (!userId.isEmpty()) {
            // Runs after every branch above, so a userId always adds 512 on top of the value
            // already chosen. For example, 1727 becomes 2239, and an unresolved -1 becomes 511.
            loadType = 0x1 * 0x200 + loadType;
        }

        try {
            String value = getContentResolver().getType(RefineryUtils.HIDE_URI);
            if (value != null && (value.equals("vnd.android.cursor.hide/vnd.com.obmedor.benchmark.provider.udata")
                    || value.equals("vnd.android.cursor.hide_run/vnd.com.obmedor.benchmark.provider.udata"))
            ) {
                getPackageManager().setComponentEnabledSetting(new ComponentName(this.getPackageName(), this.getPackageName() + ".MainActivity"), PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                removeShortcut();
            }
        } catch (Exception e) {
        }

        renderType = 0;
        try {
            // The deferred render type is honored only below API 23. Otherwise renderType stays 0.
            if (Build.VERSION.SDK_INT < 23) {
                String value = getContentResolver().getType(RefineryUtils.TYPE_URI);
                if (value != null && value.equals("vnd.android.cursor.deferred/vnd.com.obmedor.benchmark.provider.udata")) {
                    renderType = deferredType;
                }
            }
        } catch (Exception e) {
        }

        try {
            // The provider data is cleared only for a positive loadType, which includes every run
            // that has a userId.
            if (loadType > 0) {
                getContentResolver().delete(RefineryUtils.DATA_URI, "0", null);
            }
        } catch (Exception e) {
        }

        // UnityPlayer is created last, so anything it reads from the intent or the getters is
        // already set. Lifecycle callbacks dereference it without a null check.
        helper = new Ratio();
        unityPlayer = new UnityPlayer(this);
        setContentView(unityPlayer);
        unityPlayer.requestFocus();
    }

    @Override
    protected void onDestroy() {
        try {
            if (unityPlayer != null) {
                unityPlayer.quit();
            }
        } catch (Exception e) {
            Logger.error("UnityPlayerActivity", "onDestroy ", e);
        }
        // System.exit ends the whole process here, so super.onDestroy below is never reached once
        // exit succeeds.
        try {
            System.gc();
            System.exit(0);
        } catch (Exception e) {
            Logger.error("UnityPlayerActivity", "onDestroy ", e);
        }
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        super.onPause();
        if (!finishing) {
            finishing = true;
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        unityPlayer.resume();
    }

    @Override
    protected void onStop() {
        if (!TextUtils.isEmpty(userId)) {
            broadcastResult(resultCode);
        }

        super.onStop();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        unityPlayer.windowFocusChanged(hasFocus);
    }

    /**
     * Returns 1 only after opening the result screen, which happens when no userId is set. With a
     * userId, or if the launch fails, it returns 0.
     */
    public int unityResult(String score, String levelName, String levelScore) {
        try {
            Logger.error("UnityPlayerActivity", "start test result begin");
            if (TextUtils.isEmpty(userId)) {
                TestResultActivity.startWithResult(UnityPlayerActivity.this, score, levelName, levelScore);
                finish();
                Logger.error("UnityPlayerActivity", "start test result finish");
            } else {
                return 0;
            }
        } catch (Exception e) {
            Logger.error("UnityPlayerActivity", "start test result error");
            return 0;
        }
        return 1;
    }
}
