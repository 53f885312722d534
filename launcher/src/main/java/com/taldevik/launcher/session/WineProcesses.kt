package com.taldevik.launcher.session

object WineProcesses {

    private const val WINESERVER = "wineserver"

    /** True when the cmdline's first argument has basename wineserver, or comm is wineserver. */
    fun isWineserver(cmdline: ByteArray?, comm: String?): Boolean {
        val cmd = cmdline?.let { b ->
            val end = b.indexOf(0).let { if (it < 0) b.size else it }
            String(b, 0, end, Charsets.UTF_8).substringAfterLast('/')
        }
        return cmd == WINESERVER || comm?.trim() == WINESERVER
    }
}
