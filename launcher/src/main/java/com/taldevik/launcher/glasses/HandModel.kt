/*
 * Pairs each hand model file from TrackingPack with its expected SHA-256 hex digest, with FULL as
 * the default.
 */
package com.taldevik.launcher.glasses

import com.taldevik.launcher.handtracking.TrackingPack

enum class HandModel(val file: String, val sha256: String) {
    FULL(
        file = TrackingPack.HAND,
        sha256 = "fbc2a30080c3c557093b5ddfc334698132eb341044ccee322ccf8bcf3607cde1",
    ),
    LITE(
        file = TrackingPack.HAND_LITE,
        sha256 = "173c0f47ecee7e935bd4a1e93aa580756b4180c1307c07d709313e82c28672c8",
    ),
    ;

    companion object {
        val DEFAULT = FULL
    }
}
