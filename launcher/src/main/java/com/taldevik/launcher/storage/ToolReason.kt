package com.taldevik.launcher.storage

/** why a tool got its [ToolState] */
enum class ToolReason {
    /**
     * Listed first, so its ordinal is zero and it sorts before others.
     */
    DEFAULT_PROTON,
    PROTON, FEX_RUNTIME, ARM_RUNTIME, REDISTRIBUTABLES, FEX, STEAM_TOOL, OLD_RUNTIME, X86_PROTON,
    CUSTOM, CUSTOM_UNKNOWN,

    X64_CLIENT,
}
