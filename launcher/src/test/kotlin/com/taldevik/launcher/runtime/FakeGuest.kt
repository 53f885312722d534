/*
 * Writes an executable shell script as the PROOT pack's libproot.so and marks the pack complete,
 * then writes each requested guest program under the Linux root. When it runs, the script skips
 * its known options and remembers the -r root. It exports any NAME=value words that follow
 * /usr/bin/env, then execs the program's path under that root with the remaining arguments.
 */
package com.taldevik.launcher.runtime

import android.content.Context
import com.taldevik.launcher.core.AddonPack
import java.io.File

/**
 * Test data for the Linux guest: a proot that leaves its options aside and runs the guest
 * program straight from the root filesystem (its path there in GUEST_ROOT, /usr/bin/env's
 * assignments exported), and guest programs written as shell scripts.
 */
object FakeGuest {
    /**
     * -0 and --kill-on-exit take no value, while -w and -b take one, which is dropped. The first
     * other word ends the option scan. ${'$'} yields a literal dollar sign inside the Kotlin raw
     * string.
     */
    private val PROOT = """
        #!/bin/sh
        while [ ${'$'}# -gt 0 ]; do
          case "${'$'}1" in
            --kill-on-exit|-0) shift ;;
            -r) GUEST_ROOT="${'$'}2"; shift 2 ;;
            -w|-b) shift 2 ;;
            *) break ;;
          esac
        done
        export GUEST_ROOT
        if [ "${'$'}1" = /usr/bin/env ]; then
          shift
          while [ ${'$'}# -gt 0 ] && [ "${'$'}{1#*=}" != "${'$'}1" ]; do export "${'$'}1"; shift; done
        fi
        program="${'$'}1"; shift
        exec "${'$'}GUEST_ROOT${'$'}program" "${'$'}@"
    """.trimIndent() + "\n"

    /** Puts the proot in place as an installed pack, and each of [programs] (guest path to script) in the root filesystem. */
    fun install(context: Context, programs: Map<String, String>) {
        write(AddonPack.PROOT.file(context, "libproot.so"), PROOT)
        File(AddonPack.PROOT.dir(context), AddonPack.COMPLETE).writeText("")
        programs.forEach { (path, script) -> write(File(LinuxRuntime.rootDir(context), path.removePrefix("/")), "#!/bin/sh\n$script\n") }
    }

    private fun write(file: File, text: String) {
        file.parentFile?.mkdirs()
        file.writeText(text)
        // setExecutable(true, false) sets the execute bit for every user, not only the owner.
        file.setExecutable(true, false)
    }
}
