/*
 * Signals a missing USB Ethernet link, which XrealLink reports to its listener as networkMissing.
 */
package com.taldevik.launcher.glasses

import java.io.IOException

class XrealNetworkMissing : IOException("XREAL USB Ethernet network is not available")
