package com.taldevik.launcher.stores

import java.util.Locale

/** A size in bytes as text in the largest unit that keeps it at 1 or more, such as "512 KB" or "1.5 GB". */
fun formatBytes(bytes: Long): String {
    val units = arrayOf("B", "KB", "MB", "GB", "TB")
    var value = bytes.toDouble()
    var unit = 0
    while (value >= 1024 && unit < units.lastIndex) {
        value /= 1024
        unit++
    }
    // Locale.US keeps the decimal point a dot whatever the device locale.
    return when {
        unit == 0 -> "$bytes B"
        value >= 100 -> String.format(Locale.US, "%.0f %s", value, units[unit])
        else -> String.format(Locale.US, "%.1f %s", value, units[unit])
    }
}

/** A transfer rate in bytes per second as text, such as "2.4 MB/s". */
fun formatSpeed(bytesPerSecond: Long): String = formatBytes(bytesPerSecond) + "/s"
