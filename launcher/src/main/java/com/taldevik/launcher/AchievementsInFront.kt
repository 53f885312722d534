package com.taldevik.launcher

import com.taldevik.launcher.stores.StoreAchievements

/**
 * Holds an achievement shown up front; progress may be null when untracked.
 */
internal class AchievementsInFront(
    val game: StoreAchievements.Game,
    val title: String,
    val progress: Pair<Int, Int>?,
)
