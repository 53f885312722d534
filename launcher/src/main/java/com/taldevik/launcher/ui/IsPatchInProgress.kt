package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.InstalledStoreGame
import com.taldevik.launcher.stores.gog.GogFiles

// True when the game's journal records a patch operation that has not finished.
internal suspend fun isPatchInProgress(game: InstalledStoreGame): Result<Boolean> = runCatching {
    // A missing journal yields null, which counts as no patch in progress rather than an error;
    // read failures surface through the Result instead.
    val pending = GogFiles.read(GogFiles.journal(game.folder))
    pending != null &&
        pending.optString("operation") == "PATCH" &&
        pending.optString("phase") in setOf(
            "patch-starting",
            "patch-applying",
            "patch-uncertain",
        )
}
