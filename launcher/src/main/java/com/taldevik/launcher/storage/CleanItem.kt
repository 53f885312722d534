package com.taldevik.launcher.storage

/** Kinds of items a storage cleanup can remove. */
enum class CleanItem {
    OLD_TOOLS,
    LEFTOVERS,
    /**
     * Separate from LEFTOVERS for entries not judged safe to remove.
     */
    LEFTOVERS_UNSURE,
    LOGS,
    UNUSED_CUSTOM,
    UNUSED_COMPONENTS,
    SHADERS,
}
