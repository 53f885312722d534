package com.taldevik.launcher.runtime

/** A Linux runtime release to install: its archive at [url], [size] bytes with this [sha256]. */
data class RuntimeAsset(val name: String, val url: String, val size: Long, val sha256: String)
