package com.taldevik.launcher.core

/** Facts about processes this app starts on the host (outside proot). */
object HostProcess {

    /**
     * The host pid of [process], or -1 when it cannot be found. `Process.pid()` is used where the
     * runtime has it; Android's process class otherwise keeps the pid in a private `pid` field.
     */
    fun pidOf(process: Process): Int {
        runCatching { (Process::class.java.getMethod("pid").invoke(process) as Number).toInt() }
            .getOrNull()?.let { return it }
        var type: Class<*>? = process.javaClass
        while (type != null) {
            runCatching {
                type!!.getDeclaredField("pid").apply { isAccessible = true }.getInt(process)
            }.getOrNull()?.let { return it }
            type = type.superclass
        }
        return -1
    }
}
