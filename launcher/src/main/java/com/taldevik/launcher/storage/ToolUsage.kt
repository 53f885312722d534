package com.taldevik.launcher.storage

import java.io.File

/** One shared tool/runtime with its usage verdict */
class ToolUsage(
    val key: String,
    val name: String,
    val bytes: Long,
    val state: ToolState,
    val reason: ToolReason,
    val games: Int,
    val isDefault: Boolean,
    /** registry files this tool came from */
    val manifests: List<File>,
    val dirs: List<File>,
)
