package com.taldevik.launcher.session

import android.content.Context
import com.taldevik.launcher.runtime.LinuxRuntime
import java.io.File

// The rest of SessionPrefs: these members need runtime.LinuxRuntime. Once LinuxRuntime is in the
// build, they move into SessionPrefs and this file goes.

    /** The Steam install of the client for [arch] ("arm64" or "x86_64") inside the Linux root. */
    fun steamRoot(context: Context, arch: String): File = File(
        LinuxRuntime.rootDir(context),
        if (arch == "x86_64") "root/.taldevik-x64/.local/share/Steam" else "root/.local/share/Steam",
    )

    /** The Steam install of the client the session runs. */
    fun activeSteamRoot(context: Context): File = steamRoot(context, activeSteamClientArch(context))
