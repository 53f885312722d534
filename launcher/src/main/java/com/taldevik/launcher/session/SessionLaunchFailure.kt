/*
 * Classifies a session log as one of two launch failures by scanning it line by line. Every
 * session header resets all state, so only the last session in the log decides the result. An
 * illegal-instruction exit of Steam outranks a missing Vulkan device.
 */
package com.taldevik.launcher.session

internal enum class SessionLaunchFailure {
    STEAM_ILLEGAL_INSTRUCTION,
    VULKAN_DEVICE_MISSING,
    ;

    companion object {
        private val ansi = Regex("\u001B\\[[0-?]*[ -/]*[@-~]")
        private val steamExit = Regex("== steam exited rc=(\\d+)")

        /** Scans a session log; each new session header starts the scan over. */
        fun find(lines: Sequence<String>): SessionLaunchFailure? {
            var steamStarted = false
            var illegalInstruction = false
            var vulkanMissing = false

            for (raw in lines) {
                // ANSI colour escapes are stripped first, so the prefix checks see plain text.
                val line = ansi.replace(raw, "").trim()
                when {
                    line.startsWith("== taldevik-session ") -> {
                        steamStarted = false
                        illegalInstruction = false
                        vulkanMissing = false
                    }

                    // Restarting Steam clears any earlier crash flag, so only the latest Steam run
                    // counts.
                    line.startsWith("== STEP ") && line.contains("starting the Steam client") -> {
                        steamStarted = true
                        illegalInstruction = false
                    }

                    // rc 132 is 128 + SIGILL
                    steamStarted && steamExit.matches(line) ->
                        illegalInstruction = steamExit.matchEntire(line)?.groupValues?.get(1) == "132"

                    // The latest gamescope Vulkan line wins: a later device selection clears an
                    // earlier failure.
                    line.startsWith("[gamescope]") && "vulkan:" in line -> when {
                        "failed to find physical device" in line -> vulkanMissing = true
                        "selecting physical device" in line -> vulkanMissing = false
                    }
                }
            }

            // When both flags are set, the illegal instruction is reported.
            return when {
                illegalInstruction -> STEAM_ILLEGAL_INSTRUCTION
                vulkanMissing -> VULKAN_DEVICE_MISSING
                else -> null
            }
        }
    }
}
