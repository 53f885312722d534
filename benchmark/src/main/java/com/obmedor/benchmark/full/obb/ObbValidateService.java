/*
 * Runs the expansion-file download and CRC check as a foreground service and reports every stage
 * by broadcast. onCreate gets downloaderService from c.a and posts the notification. A
 * START_OBB_VALIDATE intent either validates files that pass ObbPrefs.checkExpansionFiles or
 * starts the download and calls downloaderService.a(this). The a(int) callback moves on to
 * validateObbFiles at state 5. That method runs ObbValidationTask unless the saved version is
 * already current. All messages go through broadcastStatus, and the OBB_VALIDATE_FINISHED
 * broadcast also stops the service. onDestroy sets destroyed, which the task checks after each
 * chunk.
 */
package com.obmedor.benchmark.full.obb;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Binder;
import android.os.IBinder;
import android.os.Messenger;
import android.os.SystemClock;

import androidx.core.app.NotificationCompat;

import com.obmedor.benchmark.full.R;
import com.obmedor.benchmark.full.TransferActivity;
import com.obmedor.benchmark.full.gpu.RefineryUtils;
import com.obmedor.benchmark.full.utils.Logger;
import com.google.android.vending.a.a.a.e;
import com.google.android.vending.a.a.a.i;
import com.google.android.vending.a.a.b;
import com.google.android.vending.a.a.c;
import com.google.android.vending.a.a.d;
import com.google.android.vending.a.a.f;
import com.google.android.vending.a.a.g;
import com.google.android.vending.a.a.h;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.zip.CRC32;

public class ObbValidateService extends Service implements f {
    private static final String TAG = ObbValidateService.class.getSimpleName();

    /**
     * Set in onCreate and possibly replaced in onStartCommand. stopDownloadService and onDestroy
     * pass this service to its b method.
     */
    private h downloaderService;
    private g downloaderClient;
    /**
     * Written by onDestroy and read by ObbValidationTask from doInBackground after each chunk.
     */
    private boolean destroyed;
    private final int notificationId = e.b;
    /**
     * Last value given to a(int). Every broadcast carries it as "state", plus "state_desc" when it
     * is above 0.
     */
    private int state;
    /**
     * Cleared for states 1 to 4 and set for any state outside 1 to 5. State 5 leaves it unchanged.
     */
    private boolean hasError;

    /**
     * LocalBinder.getService hands callers that bind in the same process this instance.
     */
    @Override
    public IBinder onBind(Intent intent) {
        return new LocalBinder();
    }

    public class LocalBinder extends Binder {
        public ObbValidateService getService() {
            return ObbValidateService.this;
        }
    }

    public class ObbValidationTask extends AsyncTask<Object, b, Boolean> {
        /**
         * Returns FALSE at the first file rejected by e.a, the first CRC mismatch, any
         * IOException, or once destroyed is set. Returns TRUE only after every entry of every file
         * has been read and matched, skipping entries whose g is -1.
         */
        protected Boolean doInBackground(Object... params) {
            int fileIndex = 0;
            while (fileIndex < ObbPrefs.expansionFiles.length) {
                ObbEntry obbEntry = ObbPrefs.expansionFiles[fileIndex];
                int expFileVersion = obbEntry.fileVersion;
                String fileExpAbsolutePath = com.google.android.vending.a.a.e.a(ObbValidateService.this, obbEntry.isMain, expFileVersion);
                if (!com.google.android.vending.a.a.e.a(ObbValidateService.this, fileExpAbsolutePath, obbEntry.fileSize, false)) {
                    return Boolean.FALSE;
                }
                String zipFilePath = com.google.android.vending.a.a.e.a(ObbValidateService.this, fileExpAbsolutePath);
                // One 256 KiB buffer is reused for every chunk of every entry in this file.
                byte[] buffer = new byte[262144];
                com.a.a.a.b.a zipFile;
                try {
                    zipFile = new com.a.a.a.b.a(zipFilePath);
                    com.a.a.a.b.a.a_2[] entries = zipFile.a();
                    // totalBytes sums field i over all entries, skipped ones included.
                    // bytesRemaining counts down from it for progress.
                    long totalBytes = 0;
                    for (com.a.a.a.b.a.a_2 entry : entries) {
                        totalBytes += entry.i;
                    }
                    int length = entries.length;
                    long bytesRemaining = totalBytes;
                    int entryIndex = 0;
                    // Speed is in bytes per millisecond and carries across entries. 0 means no
                    // sample has been taken yet.
                    float averageSpeed = 0.0f;
                    while (entryIndex < length) {
                        com.a.a.a.b.a.a_2 entry = entries[entryIndex];
                        // entries without a CRC are not checked
                        if (-1 == entry.g) {
                            entryIndex++;
                            continue;
                        }
                        long entryBytesLeft = entry.i;
                        CRC32 crc32 = new CRC32();
                        long uptimeMillis = 0;
                        DataInputStream dataInputStream = null;
                        try {
                            // The stream comes from zipFile.a(entry.b). The clock starts after the
                            // open, so opening time is left out of the first speed sample.
                            dataInputStream = new DataInputStream(zipFile.a(entry.b));
                            uptimeMillis = SystemClock.uptimeMillis();
                            while (entryBytesLeft > 0) {
                                // Reads at most one buffer per pass, so a 600000-byte entry reads
                                // 262144, 262144 and 75712 bytes. The int cast applies only when
                                // fewer bytes than the buffer remain. readFully throws
                                // EOFException if the stream ends early, which ends in the
                                // IOException handler.
                                int chunkSize = buffer.length > entryBytesLeft ? (int) entryBytesLeft : buffer.length;
                                dataInputStream.readFully(buffer, 0, chunkSize);
                                crc32.update(buffer, 0, chunkSize);
                                long currentMillis = SystemClock.uptimeMillis();
                                long chunkBytes = chunkSize;
                                entryBytesLeft -= chunkBytes;
                                long elapsedMillis = currentMillis - uptimeMillis;
                                // A chunk finished in the same millisecond publishes nothing,
                                // which also keeps the speed division from dividing by zero.
                                if (elapsedMillis > 0) {
                                    // Bytes per millisecond is numerically kilobytes (1000 bytes)
                                    // per second.
                                    float speed = ((float) chunkBytes) / ((float) elapsedMillis);
                                    if (0.0f != averageSpeed) {
                                        // Smoothing weights the old average at 0.995. An average
                                        // of 1000 with a sample of 2000 gives 995 + 10 = 1005.
                                        speed = (averageSpeed * 0.995f) + (speed * 0.005f);
                                    }
                                    averageSpeed = speed;
                                    bytesRemaining = bytesRemaining - chunkBytes;
                                    // Passes totalBytes, bytes done, milliseconds left and the
                                    // average speed. Example: 5,000,000 bytes left at 1000
                                    // bytes/ms gives 5000 ms.
                                    publishProgress(new b[]{new b(totalBytes, totalBytes - bytesRemaining, (long) (((float) bytesRemaining) / averageSpeed), averageSpeed)});
                                }
                                // When the service is destroyed the check stops and reports
                                // failure, so onPostExecute does not save the version as checked.
                                if (ObbValidateService.this.destroyed) {
                                    try {
                                        dataInputStream.close();
                                    } catch (IOException e1) {
                                        e1.printStackTrace();
                                        return Boolean.FALSE;
                                    }
                                    return Boolean.FALSE;
                                }
                                // Moving the start to this chunk's end makes the next sample cover
                                // only the next read.
                                uptimeMillis = currentMillis;
                            }
                            // The computed CRC32 must equal entry.g. A mismatch logs entry.b and
                            // entry.d(), closes the stream and fails the whole check.
                            if (crc32.getValue() != entry.g) {
                                Logger.error("LVLDL", "CRC does not match for entry: " + entry.b);
                                Logger.error("LVLDL", "In file: " + entry.d());
                                try {
                                    dataInputStream.close();
                                } catch (IOException e1) {
                                    e1.printStackTrace();
                                }
                                return Boolean.FALSE;
                            }
                            try {
                                dataInputStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                                return Boolean.FALSE;
                            }
                            // The index moves on only after a clean close, so a close error fails
                            // the check.
                            entryIndex++;
                        } catch (IOException e3) {
                            e3.printStackTrace();
                            if (dataInputStream != null) {
                                try {
                                    dataInputStream.close();
                                } catch (IOException e4) {
                                    e4.printStackTrace();
                                    return Boolean.FALSE;
                                }
                            }
                            return Boolean.FALSE;
                        } catch (Throwable th) {
                            if (dataInputStream != null) {
                                try {
                                    dataInputStream.close();
                                } catch (IOException e4) {
                                    e4.printStackTrace();
                                    return Boolean.FALSE;
                                }
                            }
                            throw th;
                        }
                    }
                    fileIndex++;
                } catch (IOException e3) {
                    e3.printStackTrace();
                    return Boolean.FALSE;
                }
            }
            return true;
        }

        /**
         * Runs on the main thread. On success, the FINISHED broadcast also stops the service
         * through broadcastStatus. After that the version is saved, so later calls to
         * validateObbFiles skip the CRC pass.
         */
        protected void onPostExecute(Boolean bool) {
            if (bool) {
                broadcastStatus("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED", null, 1);
                ObbPrefs.saveObbVersion(ObbValidateService.this);
            } else {
                broadcastStatus("com.obmedor.benchmark.full.OBB_VALIDATE_ERROR", null, 1);
            }

            super.onPostExecute(bool);
        }

        protected void onPreExecute() {
            broadcastStatus("com.obmedor.benchmark.full.OBB_VALIDATE_START", null, 1);
            super.onPreExecute();
        }

        /**
         * Only the first value is used. It goes out as OBB_DOWNLOAD_PERCENT with step 1 and
         * redraws the foreground notification.
         */
        protected void onProgressUpdate(b... progress) {
            broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT", progress[0], 1);
            showProgressNotification(progress[0]);
            super.onProgressUpdate(progress);
        }
    }

    private void setState(int newState) {
        if (state != newState) {
            state = newState;
        }
    }

    /**
     * State 5 hands over to validateObbFiles and returns before the error check.
     */
    @Override
    public void a(int newState) {
        setState(newState);
        switch (newState){
            case 5:
                validateObbFiles();
                return;
            // Any state outside 1 to 5, 0 included, sends OBB_DOWNLOAD_ERROR with step 0. The
            // state is recorded first, so the broadcast carries it.
            case 1:
            case 2:
            case 3:
            case 4:
                hasError = false;
                break;
            default:
                hasError = true;
                break;
        }
        if (hasError) {
            broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_ERROR", null, 0);
        }
    }

    /**
     * Wraps the Messenger with d.a, then gives the client downloaderService.a(). downloaderService
     * must already be set, or this throws a NullPointerException.
     */
    @Override
    public void a(Messenger messenger) {
        downloaderClient = d.a(messenger);
        g client = downloaderClient;
        h downloaderService = this.downloaderService;
        client.a(downloaderService.a());
    }

    /**
     * Broadcasts with step 0 but, unlike the validation task, does not update the notification.
     */
    @Override
    public void a(b progressInfo) {
        broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_PERCENT", progressInfo, 0);
    }

    /**
     * Sends one broadcast with action and state. It adds a step text only for step 0 or 1, and
     * adds progress extras in one of two layouts when progressInfo is given.
     */
    private void broadcastStatus(String action, b progressInfo, int step) {
        Intent intent = new Intent();

        // When isBenchAppVersionOk is true the broadcast is sent explicitly to a receiver in the
        // package com.obmedor.ABenchMark; otherwise the intent has no target and carries only its
        // action.
        if (RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {
            // If createPackageContext throws NameNotFoundException, the component is set from the
            // same package and class names instead.
            Context benchContext = null;
            try {
                benchContext = createPackageContext("com.obmedor.ABenchMark", Context.CONTEXT_IGNORE_SECURITY | Context.CONTEXT_INCLUDE_CODE);
            } catch (PackageManager.NameNotFoundException e1) {
                e1.printStackTrace();
            }
            if (benchContext != null) {
                intent.setClassName(
                        benchContext,
                        "com.obmedor.benchmark.receiver.BenchmarkReceiver"
                );
            } else {
                intent.setComponent(new ComponentName("com.obmedor.ABenchMark", "com.obmedor.benchmark.receiver.BenchmarkReceiver"));
            }
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        intent.setAction(action);
        intent.putExtra("state", state);
        // Runs only for a positive state. Any exception from the lookup is ignored, so the
        // broadcast still goes out.
        if (state > 0) {
            try {
                intent.putExtra("state_desc", getResources().getString(com.google.android.vending.a.a.e.a(state)));
            } catch (Exception ignore) {

            }
        }

        // When isBenchAppVersionOk is false, both steps send text_obb_downloading. When true, step
        // 0 sends obb_downloading and step 1 sends obb_verifying.
        switch (step) {
            case 0:
                if (!RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {
                    intent.putExtra("step", getResources().getString(R.string.text_obb_downloading));
                } else {
                    intent.putExtra("step", getResources().getString(R.string.obb_downloading));
                }
                break;
            case 1:
                if (!RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {
                    intent.putExtra("step", getResources().getString(R.string.text_obb_downloading));
                } else {
                    intent.putExtra("step", getResources().getString(R.string.obb_verifying));
                }
                break;
        }


        if (progressInfo != null) {
            String speed = getResources().getString(R.string.kilobytes_per_second, com.google.android.vending.a.a.e.a(progressInfo.d));
            String remainingTime = getResources().getString(R.string.time_remaining, com.google.android.vending.a.a.e.a(progressInfo.c));
            // Integer division truncates: b of 999 with a of 1000 gives "99%".
            String percentString = ((100 * progressInfo.b) / progressInfo.a) + "%";
            String sizeString = com.google.android.vending.a.a.e.a(progressInfo.b, progressInfo.a);

            // When isBenchAppVersionOk is true progress goes as separate extras; otherwise as one
            // ObbDownloadInfo object under "info".
            if (RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {

                intent.putExtra("OverallTotal", progressInfo.a);
                intent.putExtra("OverallProgress", progressInfo.b);
                intent.putExtra("KilobytesPerSecond", speed);
                intent.putExtra("TimeRemaining", remainingTime);
                intent.putExtra("DownloadPercent", percentString);
                intent.putExtra("DownloadSize", sizeString);
            } else {
                // Bundles the same six values for receivers that read one "info" extra.
                ObbDownloadInfo progress = new ObbDownloadInfo(progressInfo.a, progressInfo.b, speed, remainingTime, percentString, sizeString);
                intent.putExtra("info", progress);
            }

        }

        sendBroadcast(intent);

        // Stopping follows the send, so the finished broadcast always goes out first.
        if (action.equals("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED")) {
            stopDownloadService();
        }

        Logger.info(TAG, "sendBroadcast " + action);

    }

    /**
     * Always announces the download finished first, even when called straight from onStartCommand.
     * It then either reports validation finished at once or starts ObbValidationTask, which sends
     * its own start and end broadcasts.
     */
    void validateObbFiles() {
        broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_FINISHED", null, 0);
        if (ObbPrefs.isObbVersionCurrent(this)) {
            broadcastStatus("com.obmedor.benchmark.full.OBB_VALIDATE_FINISHED", null, 1);
        } else {
            new ObbValidationTask().execute(new Object());
        }
    }

    /**
     * If any step throws, the later steps are skipped and the exception is ignored.
     */
    public void stopDownloadService() {
        try {
            if (downloaderService != null) {
                downloaderService.b(this);
            }
            stopForeground(true);
            stopSelf();
            System.gc();
        }catch (Exception ignore){

        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // downloaderService is set here, before any onStartCommand. Posting the notification
        // without progress makes the service foreground at once.
        downloaderService = c.a(this, ObbDownloaderService.class);
        showProgressNotification(null);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent is ignored. hashCode only picks a case and equals confirms it, so any
        // other action maps to -1.
        if (intent != null) {
            int actionIndex;
            String action = intent.getAction();
            switch (action.hashCode()) {
                case 964057676:
                    actionIndex = action.equals("com.obmedor.benchmark.full.OBB_VALIDATE.NOTIFICATION_CLICKED") ? 2 : -1;
                    break;
                case -289826289:
                    actionIndex = action.equals("com.obmedor.ABenchMark.full.START_OBB_VALIDATE") ? 0 : -1;
                    break;
                case -563796454:
                    actionIndex = action.equals("com.obmedor.benchmark.full.OBB_DOWNLOAD.NOTIFICATION_CLICKED") ? 1 : -1;
                    break;
                default:
                    actionIndex = -1;
                    break;
            }

            // Index 2 and -1 match no case and do nothing.
            switch (actionIndex) {
                case 0:
                    // Files that pass go straight to validateObbFiles. Otherwise c.a gets a
                    // PendingIntent that reopens this service or TransferActivity, chosen by
                    // isBenchAppVersionOk.
                    if (ObbPrefs.checkExpansionFiles(this)) {
                        validateObbFiles();
                    } else {
                        try {
                            PendingIntent pendingIntent;
                            if (RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {
                                Intent notifyIntent = new Intent(this, ObbValidateService.class);
                                notifyIntent.setAction("com.obmedor.benchmark.full.OBB_DOWNLOAD.NOTIFICATION_CLICKED");
                                pendingIntent = PendingIntent.getService(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            } else {
                                Intent notifyIntent = new Intent(this, TransferActivity.class);
                                notifyIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                pendingIntent = PendingIntent.getActivity(this, 0, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
                            }
                            // OBB_DOWNLOAD_START is sent whatever c.a returns. A non-zero result
                            // fetches downloaderService again from c.a.
                            int startResult = c.a(this, pendingIntent, ObbDownloaderService.class);
                            broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_START", null, 0);
                            if (startResult != 0) {
                                downloaderService = c.a(this, ObbDownloaderService.class);
                            }
                        } catch (PackageManager.NameNotFoundException e1) {
                            e1.printStackTrace();
                        }
                    }
                    // Reached on both paths, whether validation ran or a download was started.
                    if (downloaderService != null) {
                        downloaderService.a(this);
                        break;
                    }
                    break;
                case 1:
                    broadcastStatus("com.obmedor.benchmark.full.OBB_DOWNLOAD_INTERRUPTED", null, 0);
                    break;
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * With null progressInfo, only the title and icons are shown. notificationId never changes, so
     * each call replaces the one notification.
     */
    private void showProgressNotification(b progressInfo) {
        PendingIntent contentIntent;
        if (RefineryUtils.isBenchAppVersionOk(ObbValidateService.this)) {
            Intent intent = new Intent(this, ObbValidateService.class);
            intent.setAction("com.obmedor.benchmark.full.OBB_DOWNLOAD.NOTIFICATION_CLICKED");
            contentIntent = PendingIntent.getService(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        } else {
            Intent intent = new Intent(this, TransferActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            contentIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        }

        NotificationCompat.Builder builder;
        final String CHANNEL_ID = "Google Play Download";
        int importance = NotificationManager.IMPORTANCE_LOW;
        // i.a gets the channel id before the builder that uses it is created.
        i.a(this, "Google Play Download", "Download Notification", CHANNEL_ID, importance);
        builder = new NotificationCompat.Builder(this, CHANNEL_ID);
        builder.setContentTitle(getResources().getString(R.string.text_verifying_download));
        if (progressInfo != null) {
            // A non-positive a, or a b of -1, shows an indeterminate bar.
            if (progressInfo.a <= 0 || -1 == progressInfo.b) {
                builder.setProgress(0, 0, true);
            } else {
                // Both values are shifted right by 8 (divided by 256) to fit an int. For example,
                // 541118718 becomes 2113744.
                builder.setProgress((int) (progressInfo.a >> 8), (int) (progressInfo.b >> 8), false);
            }
            builder.setContentText(com.google.android.vending.a.a.e.a(progressInfo.b, progressInfo.a));
            builder.setSubText(getResources().getString(R.string.time_remaining_notification, com.google.android.vending.a.a.e.a(progressInfo.c)));
        }
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.mipmap.ic_launcher));
        builder.setSmallIcon(android.R.drawable.stat_sys_download);
        builder.setOngoing(true);
        builder.setContentIntent(contentIntent);
        builder.setOnlyAlertOnce(true);
        builder.setPriority(Notification.PRIORITY_LOW);
        builder.setAutoCancel(false);
        builder.setVisibility(Notification.VISIBILITY_PUBLIC);
        builder.setVibrate(new long[]{0L});
        Notification notification = builder.build();
        // The builder's flags are replaced with ongoing, no-clear and foreground-service.
        notification.flags = Notification.FLAG_ONGOING_EVENT;
        notification.flags |= Notification.FLAG_NO_CLEAR;
        notification.flags |= Notification.FLAG_FOREGROUND_SERVICE;

        startForeground(notificationId , notification);
    }


    @Override
    public void onDestroy() {
        // Setting destroyed makes a running ObbValidationTask stop after its current chunk and
        // report failure. Exceptions from downloaderService.b are ignored, so super.onDestroy
        // still runs.
        destroyed = true;
        try {
            if (downloaderService != null) {
                downloaderService.b(this);
            }
        }catch (Exception ignore){

        }
        super.onDestroy();
    }


}
