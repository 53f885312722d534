package com.taldevik.launcher.runtime

import java.io.File

/** Installs files of the Linux runtime by staging each next to its final place. */
object LinuxRuntimeInstaller {

    /** The staging sibling of [target] (`<name>.part`), renamed over [target] once complete. */
    fun partFile(target: File): File = File(target.parentFile, target.name + ".part")
}
