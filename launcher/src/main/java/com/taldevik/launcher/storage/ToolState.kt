package com.taldevik.launcher.storage

/** whether a tool should be kept */
enum class ToolState { IN_USE, REQUIRED, UNUSED }
