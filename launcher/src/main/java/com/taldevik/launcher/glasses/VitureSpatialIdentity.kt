package com.taldevik.launcher.glasses

/** Builds a Carina identity string from the SDK's serial hash. */
internal object VitureSpatialIdentity {
    /**
     * Returns null unless [hash] is 32 bytes long and not all zero.
     */
    fun fromSerialHash(hash: ByteArray?): String? {
        // An all-zero hash is treated as absent, so it never becomes an identity.
        if (hash == null || hash.size != 32 || hash.all { it == 0.toByte() }) return null
        // 32 bytes give 64 lowercase hex characters after the prefix.
        return hash.joinToString(prefix = "viture:sn-sha256:", separator = "") {
            "%02x".format(it.toInt() and 0xff)
        }
    }
}
