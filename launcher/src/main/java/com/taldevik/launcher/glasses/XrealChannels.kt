/*
 * Groups a control input/output stream pair with a separate report input stream, closed together.
 */
package com.taldevik.launcher.glasses

import java.io.Closeable
import java.io.InputStream
import java.io.OutputStream

internal interface XrealChannels : Closeable {
    val controlInput: InputStream
    val controlOutput: OutputStream
    val reports: InputStream
}
