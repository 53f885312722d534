package com.taldevik.launcher.stores.epic

/**
 * A CDN base, the directory on it and the auth query that goes with it.
 */
class EpicCdn(val base: String, val dir: String, val auth: String)
