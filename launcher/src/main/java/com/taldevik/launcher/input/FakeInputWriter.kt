package com.taldevik.launcher.input

import java.lang.invoke.VarHandle

/** Writes the launcher shares with the guest through memory-mapped files. */
object FakeInputWriter {
    /** Orders the stores before it ahead of the stores after it, as a reader in another process sees them. */
    fun storeFence() = VarHandle.storeStoreFence()
}
