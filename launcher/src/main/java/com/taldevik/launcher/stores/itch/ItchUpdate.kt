package com.taldevik.launcher.stores.itch

/**
 * An itch upload as an installed game knows it: its id, its `updated_at` stamp and its filename,
 * plus whether it was replaced.
 */
class ItchUpdate(
    val uploadId: String,
    val updatedAt: String,
    val filename: String,
    val replaced: Boolean,
)
