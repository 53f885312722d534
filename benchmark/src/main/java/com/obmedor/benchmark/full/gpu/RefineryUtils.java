/*
 * Connects this app to a separately installed benchmark package. The helpers send that package
 * broadcasts, launch or monitor it, pass results to it through a content provider or intent
 * extras, and check whether its version and this device's GPU and memory are good enough. Records
 * gathered by cacheRecord stay in a shared static list until monitorBenchApp hands them over and
 * clears it. Storage permissions go through checkStoragePermissions, which either asks the system
 * through requestPermissions or shows a dialog that leads to the app's settings page. Other
 * helpers keep two fps values as text files, keep a test-result string in default preferences, and
 * clear preferences and app directories when an opening intent asks for it.
 */
package com.obmedor.benchmark.full.gpu;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.obmedor.benchmark.full.MainActivity;
import com.obmedor.benchmark.full.R;
import com.obmedor.benchmark.full.RefineryTransferActivity;
import com.obmedor.benchmark.full.utils.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class RefineryUtils {

    private static final String TAG = RefineryUtils.class.getSimpleName();

    /**
     * Both storage permissions in one array; checkStoragePermissions checks the same two
     * permissions one at a time.
     */
    public static final String[] STORAGE_PERMISSIONS = new String[]{
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Addresses under a single content provider authority. saveData inserts rows at the data path,
     * and uninstallShortcut reads the MIME type reported for the hide path.
     */
    public static final Uri DATA_URI = Uri.parse("content://com.obmedor.benchmark.provider.udata/data");
    public static final Uri TYPE_URI = Uri.parse("content://com.obmedor.benchmark.provider.udata/type");
    public static final Uri TYPE2_URI = Uri.parse("content://com.obmedor.benchmark.provider.udata/type2");
    public static final Uri HIDE_URI = Uri.parse("content://com.obmedor.benchmark.provider.udata/hide");
    public static final Uri GLES_URI = Uri.parse("content://com.obmedor.benchmark.provider.udata/gles");

    /**
     * Process-wide buffer that stays null until the first cacheRecord call. monitorBenchApp
     * empties it and resets it to null, so records collect only between two monitorBenchApp calls.
     */
    private static ArrayList<ContentValues> benchData;

    /**
     * Appends one row with the same uid and data keys that saveData uses, but keeps it in memory
     * instead of sending it to the provider.
     */
    public static void cacheRecord(int type, byte[] data) {
        if (benchData == null) {
            benchData = new ArrayList<>();
        }
        ContentValues ct = new ContentValues();
        ct.put("uid", type);
        ct.put("data", data);
        benchData.add(ct);
    }

    /**
     * The value is stored as its decimal text, so 59.5f becomes the file content "59.5", which
     * getOnFps parses back.
     */
    public static void saveOnFps(Context context, float fps) {
        writeStringToFile(getFilesPath(context) + "/refinery_on_fps", String.valueOf(fps));
    }

    /**
     * Any failure from the provider insert is logged and swallowed, so callers get no signal that
     * the row was not stored.
     */
    public static void saveData(Context context, int cmd, byte[] data) {
        try {
            ContentValues values = new ContentValues();
            values.put("uid", cmd);
            values.put("data", data);
            context.getContentResolver().insert(DATA_URI, values);
            Logger.info(TAG, "save: " + data.toString());
        } catch (Exception e) {
            Logger.error(TAG, "save ", e);
        }
    }


    /**
     * Preferences are cleared in both branches; only the delete_prefs extra (default false) also
     * deletes files and caches. A null intent takes the prefs-only path.
     */
    private static void handleDeletePrefs(Context context, Intent intent) {
        if (intent != null && intent.getBooleanExtra("delete_prefs", false)) {
            cleanUnityFiles(context.getApplicationContext(), true);
        } else {
            cleanUnityFiles(context.getApplicationContext(), false);
        }
    }

    private static void launchBenchApp(Context context, PackageManager pm) {
        launchLauncherActivity(context, pm, "com.obmedor.ABenchMark");
    }

    /**
     * Looks up the package, then its launcher activity, and starts that activity by explicit
     * component. A missing package throws NameNotFoundException, and an empty query result makes
     * next() throw; the outer catch ends the call quietly in both cases.
     */
    private static void launchLauncherActivity(Context context, PackageManager pm, String pkgName) {
        try {
            PackageInfo pi = pm.getPackageInfo(pkgName, 0);
            Intent resolveIntent = new Intent(Intent.ACTION_MAIN, null);
            resolveIntent.addCategory(Intent.CATEGORY_LAUNCHER);
            resolveIntent.setPackage(pi.packageName);

            List<ResolveInfo> apps = pm.queryIntentActivities(resolveIntent, 0);
            // Only the first matching launcher activity is used.
            ResolveInfo ri = apps.iterator().next();
            if (ri != null) {
                String packageName = ri.activityInfo.packageName;
                String className = ri.activityInfo.name;

                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);

                ComponentName cn = new ComponentName(packageName, className);
                intent.setComponent(cn);
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Sends a broadcast with the given action and an int status extra to a fixed receiver class in
     * the benchmark package. Any exception is logged rather than thrown.
     */
    public static void broadcastMessage(Context context, String action, int status) {
        try {
            Intent intent = new Intent();
            intent.setPackage("com.obmedor.ABenchMark");

            Context benchContext = null;
            try {
                // If a context for the other package can be built, the receiver is named relative
                // to it; otherwise the fallback below names the same class by package and class
                // strings.
                benchContext = context.createPackageContext("com.obmedor.ABenchMark", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException e) {
                Logger.error(TAG, "broadCastMessage ", e);
            }

            if (benchContext != null) {
                intent.setClassName(benchContext, "com.obmedor.benchmark.receiver.BenchmarkReceiver");
            } else {
                intent.setComponent(new ComponentName("com.obmedor.ABenchMark", "com.obmedor.benchmark.receiver.BenchmarkReceiver"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.putExtra("status", status);
            intent.setAction(action);
            context.sendBroadcast(intent);
        } catch (Exception e) {
            Logger.error(TAG, "broadCastMessage ", e);
        }
    }

    /**
     * Both preference files are cleared on every call. Files and caches are removed only when
     * deleteFiles is true, on a background thread, so this method returns before that deletion
     * finishes. Each directory has its own try block, so a failure in one still lets the others be
     * tried.
     */
    private static void cleanUnityFiles(final Context context, boolean deleteFiles) {
        try {
            SharedPreferences preferences = context.getSharedPreferences("com.obmedor.benchmark.full.v2.playerprefs", Context.MODE_PRIVATE);
            preferences.edit().clear().apply();
            SharedPreferences activityPrefs = context.getSharedPreferences("UnityPlayerActivity", Context.MODE_PRIVATE);
            activityPrefs.edit().clear().apply();
        } catch (final Exception e) {
            Logger.error(TAG, "cleanUnityFile:player prefs: ", e);
        }
        if (deleteFiles) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        deleteDirectory(getFilesPath(context));
                    } catch (Exception e) {
                        Logger.error(TAG, "cleanUnityFile:files: ", e);
                    }

                    try {
                        deleteDirectory(context.getCacheDir().getAbsolutePath());
                    } catch (Exception e) {
                        Logger.error(TAG, "cleanUnityFile:cache: ", e);
                    }

                    try {
                        // getExternalFilesDir and getExternalCacheDir can return null when
                        // external storage is unavailable, so deletion is skipped for that
                        // directory.
                        File dir = context.getExternalFilesDir(null);
                        if (dir != null)
                            deleteDirectory(dir.getAbsolutePath());
                    } catch (Exception e) {
                        Logger.error(TAG, "cleanUnityFile:external file: ", e);
                    }
                    try {
                        File dir = context.getExternalCacheDir();
                        if (dir != null)
                            deleteDirectory(dir.getAbsolutePath());
                    } catch (Exception e) {
                        Logger.error(TAG, "cleanUnityFile:external cache: ", e);
                    }
                }
            }).start();
        }
    }


    /**
     * All closes share one try block, so an exception while flushing or closing the output stream
     * skips the input stream and reader closes. Every such exception is only logged as a warning.
     */
    private static void closeStreams(InputStream inputStream, OutputStream outputStream, Reader reader) {
        try {
            if (outputStream != null) {
                outputStream.flush();
                outputStream.close();
            }
            if (inputStream != null) {
                inputStream.close();
            }
            if (reader != null) {
                reader.close();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "close Stream ", e);
        }
    }


    /**
     * Returns true if any reported ABI name starts with x86, ignoring case; for example "x86_64"
     * matches and "arm64-v8a" does not.
     */
    public static boolean isX86() {
        String[] abis;
        // SUPPORTED_ABIS exists from API 21 on; older releases report only the two legacy ABI
        // fields.
        if (Build.VERSION.SDK_INT > 20) {
            abis = Build.SUPPORTED_ABIS;
        } else {
            abis = new String[]{Build.CPU_ABI, Build.CPU_ABI2};
        }
        for (String abi : abis) {
            String lowerCaseAbi = abi.toLowerCase(Locale.ENGLISH);
            if (lowerCaseAbi.startsWith("x86")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns true only when both permissions are already granted. Otherwise it hands the missing
     * ones to showPermissionDialog and returns false, whether a system prompt or a dialog follows.
     */
    public static boolean checkStoragePermissions(Activity activity) {
        List<String> lackPermissions = new ArrayList<>();
        if (!hasPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            lackPermissions.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        }
        if (!hasPermission(activity, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            lackPermissions.add(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        if (lackPermissions.size() > 0) {
            String[] permissionStrings = lackPermissions.toArray(new String[lackPermissions.size()]);
            showPermissionDialog(activity, permissionStrings);
            return false;
        }
        return true;
    }


    /**
     * Returns true only for open_source values 1 and 2, and only in case 1 is the activity
     * finished. Preference clean-up through handleDeletePrefs runs before the switch, so it also
     * happens for other values and when the broadcast fails.
     */
    public static boolean handleOpenedIntent(Activity activity, Intent intent) {
        if (intent == null || activity == null) return false;
        handleDeletePrefs(activity, intent);
        try {
            Intent broadcast = new Intent();
            broadcast.setPackage("com.obmedor.ABenchMark");
            // Addressing the receiver works as in broadcastMessage, but a missing package is
            // ignored without logging.
            Context benchContext = null;
            try {
                benchContext = activity.createPackageContext("com.obmedor.ABenchMark", Context.CONTEXT_INCLUDE_CODE | Context.CONTEXT_IGNORE_SECURITY);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (benchContext != null) {
                broadcast.setClassName(benchContext, "com.obmedor.benchmark.receiver.BenchmarkReceiver");
            } else {
                broadcast.setComponent(new ComponentName("com.obmedor.ABenchMark", "com.obmedor.benchmark.receiver.BenchmarkReceiver"));
            }
            broadcast.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            Logger.info(TAG, "broadCastOpened " + intent.getIntExtra("open_source", 0));
            // A missing open_source extra reads as 0 and falls to the default branch.
            switch (intent.getIntExtra("open_source", 0)) {
                case 1:
                    broadcast.setAction("com.obmedor.benchmark.full.ALLOW_RUNNING");
                    activity.sendBroadcast(broadcast);
                    activity.finish();
                    return true;
                case 2:
                    broadcast.setAction("com.obmedor.benchmark.full.UNITY3D_OPENED");
                    activity.sendBroadcast(broadcast);
                    return true;
                default:
                    break;
            }
        } catch (Exception e) {
            Logger.warn(TAG, "broadCastOpened ", e);
        }
        return false;
    }

    /**
     * Returns true only when every given permission is already granted, which includes an empty
     * argument list. Otherwise it makes a single system request and returns false.
     */
    public static boolean requestPermissions(Activity activity, String... permissions) {
        List<String> unaskedPermissions = new ArrayList<String>();
        List<String> rationalePermissions = new ArrayList<String>();

        for (String permission : permissions) {
            if (!hasPermission(activity, permission)) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(activity, permission)) {
                    rationalePermissions.add(permission);
                } else {
                    unaskedPermissions.add(permission);
                }
            }
        }
        // Permissions that have never shown a rationale take priority: when both groups are
        // present, only the first group is requested now and the rationale group waits for a later
        // call.
        if (unaskedPermissions.size() > 0) {
            // 0x5322 is the request code for both requests, so the activity's permission result
            // callback sees the same code from either branch.
            ActivityCompat.requestPermissions(activity, unaskedPermissions.toArray(new String[unaskedPermissions.size()]), 0x5322);
        } else if (rationalePermissions.size() > 0) {
            ActivityCompat.requestPermissions(activity, rationalePermissions.toArray(new String[rationalePermissions.size()]), 0x5322);
        } else {
            return true;
        }
        return false;
    }


    /**
     * The feature check runs only above API 23 (Marshmallow); older releases, a null context or a
     * missing package manager all give false.
     */
    public static boolean hasVulkan(Context context) {
        if (context != null && Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            PackageManager packageManager = context.getPackageManager();
            if (packageManager != null) {
                return packageManager.hasSystemFeature(PackageManager.FEATURE_VULKAN_HARDWARE_VERSION);
            }
        }
        return false;
    }

    public static boolean hasPermission(Context context, String permission) {
        return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Short-circuits on the first granted permission; an empty list gives false.
     */
    public static boolean hasAnyPermission(Context context, String... permission) {
        for (String s : permission) {
            if (hasPermission(context, s)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Replaces any existing file content. The string is encoded with the platform default charset,
     * the same charset readFileAsString uses when decoding.
     */
    public static boolean writeStringToFile(String path, String pString) {
        FileOutputStream fOutputStream = null;
        try {
            fOutputStream = new FileOutputStream(path);
            fOutputStream.write(pString.getBytes());
            return true;
        } catch (IOException e) {
            Logger.warn(TAG, "writeStringToFile ", e);
            return false;
        } finally {
            closeStreams(null, fOutputStream, null);
        }
    }

    /**
     * Missing file gives "0.0" and so 0.0f. Content that does not parse as a float throws
     * NumberFormatException, which is caught, so the result is also 0.0f.
     */
    public static float getOnFps(Context context) {
        float fps = 0.0f;
        try {
            String fpsStr = readFileAsString(getFilesPath(context) + "/refinery_on_fps", "0.0");
            fps = Float.valueOf(fpsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fps;
    }

    /**
     * Constant 2, so in isBenchAppVersionOk the device-type test always passes and the lower
     * threshold applies.
     */
    public static int getDeviceType() {
        return 2;
    }

    /**
     * Returns defValue when the file does not exist or reading fails. An existing empty file
     * returns an empty string, not defValue.
     */
    public static String readFileAsString(String filePath, String defValue) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        try {
            File file = new File(filePath);
            if (file.exists()) {
                is = new FileInputStream(filePath);
                baos = new ByteArrayOutputStream();
                int c = 0;
                // Reads one byte per read() call from an unbuffered stream; this is enough for the
                // short fps files but slow for large ones.
                while ((c = is.read()) != -1) {
                    baos.write(c);
                }
                return baos.toString();
            }
        } catch (Exception e) {
            Logger.warn(TAG, "readFileAsString ", e);
        } finally {
            closeStreams(is, baos, null);
        }
        return defValue;
    }


    /**
     * Reads the provider's MIME type for the hide path and uses it to choose among three outcomes.
     * The hide forms disable the launcher entry and remove its shortcut. The show forms enable the
     * entry, start the benchmark app and finish the activity. A null or unrecognised type is
     * handled like hide.
     */
    public static void uninstallShortcut(Activity activity) {
        try {
            PackageManager manager = activity.getPackageManager();
            String hide = activity.getContentResolver().getType(HIDE_URI);
            Logger.info(TAG, "uninstallShortcut hide::" + hide);
            if (hide != null && (hide.equals("vnd.android.cursor.hide/vnd.com.obmedor.benchmark.provider.udata") ||
                    hide.equals("vnd.android.cursor.hide_run/vnd.com.obmedor.benchmark.provider.udata"))) {
                // DONT_KILL_APP lets this process keep running while its own launcher component is
                // disabled.
                manager.setComponentEnabledSetting(new ComponentName(activity.getBaseContext(), MainActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                removeShortcut(activity);
                Logger.info(TAG, "uninstallShortcut remove3DBench");
            } else if (hide != null && (hide.equals("vnd.android.cursor.show/vnd.com.obmedor.benchmark.provider.udata") ||
                    hide.equals("vnd.android.cursor.show_run/vnd.com.obmedor.benchmark.provider.udata"))) {
                manager.setComponentEnabledSetting(new ComponentName(activity.getBaseContext(), MainActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);
                launchBenchApp(activity, manager);
                Logger.info(TAG, "uninstallShortcut startBenchmark");
                activity.finish();
            } else {
                manager.setComponentEnabledSetting(new ComponentName(activity.getBaseContext(), MainActivity.class),
                        PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);
                removeShortcut(activity);
                Logger.info(TAG, "uninstallShortcut no data");
            }
        } catch (Exception e) {
            Logger.warn(TAG, "uninstallShortcut ", e);
        }

    }


    /**
     * noneForbidden stays true only if every missing permission was never asked for or can still show a
     * rationale, in which case the system prompt is asked for. Otherwise the dialog cannot be cancelled and its
     * only button opens the app's settings page.
     */
    private static void showPermissionDialog(Activity activity, String[] permissionStrings) {
        boolean noneForbidden = true;
        List<String> forbiddenPermissions = new ArrayList<>();
        SharedPreferences askedPrefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
        // A permission counts as forbidden only if it was asked before (flag written in the branch
        // below) and the system no longer offers a rationale. The first call for a permission
        // always takes the request path.
        for (String permissionString : permissionStrings) {
            if (askedPrefs.getBoolean("permission_asked_" + permissionString, false)
                    && !ActivityCompat.shouldShowRequestPermissionRationale(activity, permissionString)) {
                noneForbidden = false;
                forbiddenPermissions.add(permissionString);
            }
        }
        if (noneForbidden) {
            // The asked flags are written before the request, so a later call can tell "never
            // asked" apart from "asked and permanently denied".
            SharedPreferences.Editor askedEditor = askedPrefs.edit();
            for (String permissionString : permissionStrings) {
                askedEditor.putBoolean("permission_asked_" + permissionString, true);
            }
            askedEditor.apply();
            requestPermissions(activity, permissionStrings);
        } else {
            String infoString = activity.getResources().getString(R.string.permissions_waring_info);
            // In this branch at least one permission is forbidden, so the blank-line separator is
            // always added.
            if (forbiddenPermissions.size() > 0) {
                infoString = infoString + "\n";
            }
            for (String s : forbiddenPermissions) {
                // Only the write-storage permission adds a named line; a forbidden read permission
                // leaves just the general warning text.
                switch (s) {
                    case Manifest.permission.WRITE_EXTERNAL_STORAGE:
                        infoString = infoString + "\n" + activity.getResources().getString(R.string.storage);
                        break;
                    default:
                        break;
                }
            }
            new AlertDialog.Builder(activity).setTitle(R.string.permissions_waring_title).
                    setMessage(infoString).setCancelable(false).
                    setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                            intent.setData(Uri.parse("package:" + activity.getPackageName()));
                            activity.startActivity(intent);
                        }
                    }).show();
        }
    }


    /**
     * Same format as saveOnFps, written to a separate file that getOffFps reads.
     */
    public static void saveOffFps(Context context, float fps) {
        writeStringToFile(getFilesPath(context) + "/refinery_off_fps", String.valueOf(fps));
    }

    /**
     * getTestResultShow reads this key, and startRefineryActivity resets it to an empty string.
     */
    public static void saveTestResult(Context context, String testResult) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        preferences.edit().putString("test_result_show", testResult).apply();
    }

    /**
     * 删除目录（文件夹）以及目录下的文件
     *
     * @param sPath 被删除目录的文件路径
     * @return 目录删除成功返回true，否则返回false
     */
    private static boolean deleteDirectory(String sPath) {
        boolean flag = false;
        //如果sPath不以文件分隔符结尾，自动添加文件分隔符
        if (!sPath.endsWith(File.separator)) {
            // For example "/data/files" becomes "/data/files/" before the checks.
            sPath = sPath + File.separator;
        }
        File dirFile = new File(sPath);
        //如果dir对应的文件不存在，或者不是一个目录，则退出
        if (!dirFile.exists() || !dirFile.isDirectory()) {
            return false;
        }
        // flag is set true before the loop, so an empty directory falls straight through to its
        // own delete.
        flag = true;
        //删除文件夹下的所有文件(包括子目录)
        File[] files = dirFile.listFiles();
        // Depth-first: subdirectories are emptied before their own delete. The first failure stops
        // the loop, and the remaining entries are left in place.
        for (int i = 0; i < files.length; i++) {
            //删除子文件
            if (files[i].isFile()) {
                flag = deleteFile(files[i].getAbsolutePath());
                if (!flag) break;
            } //删除子目录
            else {
                flag = deleteDirectory(files[i].getAbsolutePath());
                if (!flag) break;
            }
        }
        if (!flag) return false;
        //删除当前目录
        return dirFile.delete();
    }


    /**
     * Same parsing and fallbacks as getOnFps, with the off-screen file.
     */
    public static float getOffFps(Context context) {
        float fps = 0.0f;
        try {
            String fpsStr = readFileAsString(getFilesPath(context) + "/refinery_off_fps", "0.0");
            fps = Float.valueOf(fpsStr);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return fps;
    }

    /**
     * Starts the transfer activity with three int extras and a new, top-cleared task. It then
     * clears the stored test result and finishes the calling activity.
     */
    public static void startRefineryActivity(Activity activity) {
        Intent intent = new Intent(activity, RefineryTransferActivity.class)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("com.obmedor.3d.what", 0).
                        putExtra("com.obmedor.refinery.OffScreen", 0).
                        putExtra("com.obmedor.refinery.SmoothFPSEnabled", 1);
        activity.startActivity(intent);
        saveTestResult(activity, "");
        activity.finish();
    }

    /**
     * getApplicationInfo throws for an unknown package name, which the catch turns into false.
     */
    private static boolean isPackageInstalled(Context context, String packageName) {
        try {
            PackageManager packageManager = context.getPackageManager();
            packageManager.getApplicationInfo(packageName, PackageManager.GET_META_DATA | PackageManager.GET_SHARED_LIBRARY_FILES);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    private static boolean deleteFile(String sPath) {
        try {
            File file = new File(sPath);
            // Returns false for directories and missing paths, so deleteDirectory only passes
            // regular files here.
            if (!file.isFile() || !file.exists()) return false;
            // If the delete fails, the file is renamed with a "1" suffix, the rename result is not
            // checked, and the method still returns true.
            if (!file.delete()) {
                file.renameTo(new File(sPath + "1"));
            }
            return true;
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getTestResultShow(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getString("test_result_show", "");
    }

    /**
     * Matches by substring of the lower-cased model name.
     */
    private static boolean isChromebook() {
        try {
            return Build.MODEL.toLowerCase().contains("chromebook");
        } catch (Exception ignored) {
        }
        return false;
    }

    public static String getFilesPath(Context context) {
        return context.getFilesDir().getAbsolutePath();
    }

    /**
     * Takes the bench app as running if any process name contains its package name, which also
     * covers its ":"-suffixed sub-processes. If none is found, it starts the score screen with the
     * cached records attached. The cache is then cleared either way, unless starting the activity
     * throws first.
     */
    public static void monitorBenchApp(Context context) {
        try {
            boolean isRunning = false;
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);

            List<ActivityManager.RunningAppProcessInfo> procList = activityManager.getRunningAppProcesses();

            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : procList) {
                if (runningAppProcessInfo.processName.contains("com.obmedor.ABenchMark")) {
                    Logger.warn(TAG, "monitorBenchApp running");
                    isRunning = true;
                    break;
                }
            }
            try {
                if (!isRunning) {
                    Intent intent = new Intent();
                    intent.setComponent(new ComponentName("com.obmedor.ABenchMark",
                            "com.obmedor.benchmark.ui.test.activity.ActivityScoreBench"));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    intent.putExtra("bench_source", "unity");
                    // The extra is left out when nothing was cached, so the receiving screen sees
                    // no bench_data key rather than an empty list.
                    if (benchData != null && benchData.size() > 0) {
                        intent.putParcelableArrayListExtra("bench_data", benchData);
                    }
                    context.startActivity(intent);
                    Logger.warn(TAG, "BenchApp run");
                }
                if (benchData != null) {
                    benchData.clear();
                    benchData = null;
                }
            } catch (Exception e) {
                Logger.error(TAG, "monitorBenchApp ", e);
            }

        } catch (Exception e) {
            Logger.error(TAG, "monitorBenchApp ", e);
        }
    }

    /**
     * Returns true only if the benchmark package is installed and its version code reaches the
     * threshold. Because getDeviceType returns 2, the threshold is always 8000000; for example, a
     * version code of 9000000 passes and 7999999 fails.
     */
    public static boolean isBenchAppVersionOk(Context context) {
        try {
            PackageManager manager = context.getPackageManager();
            ApplicationInfo ai = manager.getApplicationInfo("com.obmedor.ABenchMark", PackageManager.GET_META_DATA);
            if (ai != null) {
                PackageInfo pi = manager.getPackageInfo("com.obmedor.ABenchMark", PackageManager.GET_SIGNATURES);
                long checkV = 80000000;
                if (getDeviceType() == 2 || getDeviceType() == 5) {
                    checkV = 8000000;
                }
                // API 28 and above provide the long version code; older releases use the int
                // field.
                if ((Build.VERSION.SDK_INT > 27 ? pi.getLongVersionCode() : pi.versionCode) >= checkV) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }
        return false;
    }


    /**
     * Opens the benchmark app's store page, using a specific store app with an explicit class when
     * that app is installed and the generic market URI otherwise. Any exception is swallowed.
     */
    public static void openStore(Context context) {
        try {
            Intent intent = new Intent();
            intent.setAction(Intent.ACTION_VIEW);
            if (isPackageInstalled(context, "com.sec.android.app.samsungapps")) {
                Uri uri = Uri.parse("http://apps.samsungapps.com/appquery/appDetail.as?appId=com.obmedor.ABenchMark");
                intent.setData(uri);
                intent.setPackage("com.sec.android.app.samsungapps");
                intent.setClassName("com.sec.android.app.samsungapps", "com.sec.android.app.samsungapps.Main");
            } else {
                intent.setData(Uri.parse("market://details?id=com.obmedor.ABenchMark"));
            }
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            // Starts only when some activity can handle the intent; otherwise the call does
            // nothing.
            if (intent.resolveActivity(context.getPackageManager()) != null) {
                context.startActivity(intent);
            }
        } catch (Exception ignored) {
        }
    }


    /**
     * Needs GLES 3.2, or GLES 3.1 together with either the AEP check or the tessellation
     * extension. It also needs total memory above 1 GiB (1073741824 bytes) and a model name that
     * fails the isChromebook match. All three conditions must hold.
     */
    public static boolean isSupported(Context context) {

        return (GpuInfo.isGlesVersionAtLeast(context, 3, 2)
                || (GpuInfo.isGlesVersionAtLeast(context, 3, 1) && GpuInfo.isAepSupported(context)
        )
                || (GpuInfo.isGlesVersionAtLeast(context, 3, 1) && GpuInfo.hasExtension(context, GpuInfo.TESSELLATION_EXTENSION))
        ) && getTotalMemory(context) > 1024L * 1024L * 1024L && !isChromebook();
    }

    /**
     * Asks the launcher through its uninstall-shortcut broadcast to remove the shortcut whose
     * title and target intent match the ones built here.
     */
    private static void removeShortcut(Context context) {
        //Delete shortcuts
        Intent shortcut = new Intent("com.android.launcher.action.UNINSTALL_SHORTCUT");
        //name of shortcuts
        String title = context.getString(R.string.app_name);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, title);
        //Which program to start
        String strClass = context.getPackageName() + "." + MainActivity.class.getSimpleName();
        // The class name is rebuilt as the package name plus MainActivity's simple name, so it
        // matches only if MainActivity sits directly in the app's package.
        ComponentName cn = new ComponentName(context.getPackageName(), strClass);
        shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, new Intent(Intent.ACTION_MAIN).setComponent(cn));
        context.sendBroadcast(shortcut);
        Logger.info(TAG, "uninstall Shortcut finish");
    }

    /**
     * Returns 0 when the context or the activity manager is missing, which makes the memory test
     * in isSupported fail.
     */
    private static long getTotalMemory(Context context) {
        if (context != null) {
            ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            if (activityManager != null) {
                ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
                activityManager.getMemoryInfo(memoryInfo);
                return memoryInfo.totalMem;
            }
        }
        return 0;
    }
}
