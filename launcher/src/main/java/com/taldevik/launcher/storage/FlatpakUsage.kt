package com.taldevik.launcher.storage

/** A flatpak and the bytes it occupies. */
class FlatpakUsage(val id: String, val name: String, val bytes: Long)
