package com.taldevik.launcher.storage

/** A component version, its size, and whether it is in use. */
class ComponentUsage(
    val comp: String,
    val version: String,
    val bytes: Long,
    val inUse: Boolean,
    val packageFile: String? = null,
    // Id and display name of the Proton build this component belongs to, if any.
    val protonId: String? = null,
    val protonName: String? = null,
)
