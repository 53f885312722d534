/*
 * Prepares one program run for the fast-path preload. key makes a fresh random key when the root
 * and every bound host folder exist. guestEnv gives the guest that key together with the folder
 * map, and hostEnv gives proot the same key. All three take the same root, binds and key for one
 * run.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.session.SessionPrefs
import java.io.File
import java.security.SecureRandom

/**
 * proot's fast path: a library preloaded in the guest (libblfastpath.so, listed in its
 * /etc/ld.so.preload) that opens files under the guest's root and bound folders at their host
 * paths itself instead of through proot. It is handed the map of those folders in the guest's
 * environment ([guestEnv]), and proot is handed the same [Key] ([hostEnv]), so only the program
 * started with it is trusted. Off unless the "prootFastPath" setting is on.
 */
object ProotFastPath {
    private const val KEY = "TALDEVIK_FASTPATH_KEY"
    private const val MAP = "TALDEVIK_FASTPATH_MAP"

    /** The secret one program run shares with proot. */
    class Key(val value: String)

    fun enabled(context: Context): Boolean = SessionPrefs.sessionPrefs(context).getBoolean("prootFastPath", false)

    /** A new key for a program run in [root] with [binds]; null when a bound host folder is missing, as the map would be wrong. */
    fun key(root: File, binds: LinuxRuntime.Binds): Key? {
        if (!root.isDirectory || binds.specs.any { !File(it.substringBefore(':')).exists() }) return null
        val bytes = ByteArray(16).also(SecureRandom()::nextBytes)
        /**
         * 16 random bytes written as 32 lowercase hex characters, new on every call.
         */
        return Key(bytes.joinToString("") { "%02x".format(it) })
    }

    /** The guest's variables ("NAME=value"): the key and each guest folder with the host folder behind it, the root last. */
    fun guestEnv(root: File, binds: LinuxRuntime.Binds, key: Key): List<String> {
        // Each "host:guest" spec becomes "guest=host", and these are joined by semicolons with
        // "/=<root>" last, e.g. "/sdcard=<external>;/=<root>".
        val map = binds.specs.map { it.substringAfter(':') + "=" + it.substringBefore(':') } + "/=${root.path}"
        return listOf("$KEY=${key.value}", "$MAP=${map.joinToString(";")}")
    }

    /** proot's variable for the same run. */
    fun hostEnv(key: Key): Pair<String, String> = KEY to key.value
}
