/*
 * Holds the DriverPair value type, which names a release by key and version.
 */
package com.taldevik.launcher.gpu

/** Driver releases as the launcher names them: a pick key and the release's version. */
object DriverPairs {
    class DriverPair(val key: String, val version: String)
}
