/*
 * Suspending wrapper that passes the activity, host, port and code straight to
 * WirelessAdbFix.pair.
 */
package com.taldevik.launcher

import com.taldevik.launcher.core.WirelessAdbFix

internal suspend fun pairWirelessAdb(activity: FrontEndActivity, host: String, port: Int, code: String) {
    WirelessAdbFix.pair(activity, host, port, code)
}
