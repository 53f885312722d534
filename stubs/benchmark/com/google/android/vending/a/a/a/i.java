/*
 * Creates the download notification channel on API 26 and later, and does nothing before that.
 */
package com.google.android.vending.a.a.a;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

/**
 * Stand-in for the APK expansion downloader library: the notification channel of the downloads.
 */
public class i {
    public static void a(Context context, String name, String description, String channelId, int importance) {
        if (Build.VERSION.SDK_INT < 26) return;
        NotificationChannel channel = new NotificationChannel(channelId, name, importance);
        channel.setDescription(description);
        context.getSystemService(NotificationManager.class).createNotificationChannel(channel);
    }
}
