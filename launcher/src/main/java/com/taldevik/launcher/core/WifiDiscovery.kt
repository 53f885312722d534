package com.taldevik.launcher.core

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.LocationManager

/**
 * What finding Steam hosts on the local Wi-Fi needs from Android: the location permission and
 * location itself turned on, without which Wi-Fi details are withheld from apps.
 */
object WifiDiscovery {

    fun permissionGranted(context: Context): Boolean =
        context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) ==
            PackageManager.PERMISSION_GRANTED

    fun locationEnabled(context: Context): Boolean =
        context.getSystemService(LocationManager::class.java)?.isLocationEnabled == true
}
