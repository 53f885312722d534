/*
 * On each broadcast, passes the context, the intent and the ObbDownloaderService class to c.a. A
 * PackageManager.NameNotFoundException from that call is printed and dropped.
 */
package com.obmedor.benchmark.full.obb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.google.android.vending.a.a.c;

public class ObbAlarmReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        try {
            c.a(context, intent, ObbDownloaderService.class);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
    }
}
