/*
 * Counts holds per pid under the object's lock. A pid's entry goes away when its count falls to
 * zero, and releasing a pid that is not held does nothing.
 */
package com.taldevik.launcher.session

/**
 * Processes the session cleanup must leave alone: a pid is held from [keep] until as many
 * [release] calls, e.g. while a root command runs on behalf of a guest tool.
 */
object OrphanReaper {
    private val held = HashMap<Int, Int>()

    @Synchronized
    fun keep(pid: Int) {
        held[pid] = (held[pid] ?: 0) + 1
    }

    @Synchronized
    fun release(pid: Int) {
        val count = held[pid] ?: return
        if (count <= 1) held.remove(pid) else held[pid] = count - 1
    }
}
