/*
 * Supplies Os.lstat for Robolectric tests from the JVM's unix file attributes, so code that adds
 * up disk use sees real inodes, hard-link counts and block counts.
 */
package com.taldevik.launcher.storage

import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructStat
import java.nio.file.Files
import java.nio.file.LinkOption
import java.nio.file.Paths
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements

/**
 * Stand-in for the kernel's lstat under Robolectric, whose own one reports no blocks, inodes or
 * links: the real device, inode, mode and link count from the JVM's unix attributes, and the
 * allocated blocks as the size rounded up to 4 KiB (512-byte units).
 */
@Implements(Os::class)
class RealLstat {
    companion object {
        @JvmStatic
        @Implementation
        fun lstat(path: String): StructStat {
            // Reads the link itself rather than its target, as lstat does.
            val a = try {
                Files.readAttributes(Paths.get(path), "unix:*", LinkOption.NOFOLLOW_LINKS)
            } catch (e: Exception) {
                // Any failure to read the attributes becomes ENOENT, whether the file is missing
                // or the platform has no unix attribute view, so callers only ever see the errno a
                // missing path gives.
                throw ErrnoException("lstat", OsConstants.ENOENT)
            }
            val size = a["size"] as Long
            // Access, modify and change times are all zero. Block example: size 8192 gives (8192 +
            // 4095) / 4096 * 8 = 16 units of 512 bytes, size 1 gives 8, and size 0 gives 0.
            return StructStat(
                a["dev"] as Long, a["ino"] as Long, a["mode"] as Int, (a["nlink"] as Int).toLong(),
                a["uid"] as Int, a["gid"] as Int, a["rdev"] as Long, size,
                0L, 0L, 0L, 4096L, (size + 4095) / 4096 * 8,
            )
        }
    }
}
