package com.taldevik.launcher.stores

/** A save file kept in a store's cloud: its [name], when it last changed, its [hash] and where it can be read. */
data class CloudFile(val name: String, val modifiedMs: Long, val hash: String?, val readLink: String?)
