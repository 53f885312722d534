/*
 * Opens a connection yielding its channels, or throws IOException on failure.
 */
package com.taldevik.launcher.glasses

import java.io.Closeable
import java.io.IOException

internal interface XrealConnector : Closeable {
    @Throws(IOException::class)
    fun connect(): XrealChannels
}
