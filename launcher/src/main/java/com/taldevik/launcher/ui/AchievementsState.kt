package com.taldevik.launcher.ui

import com.taldevik.launcher.stores.StoreAchievements

/** Achievements load result. */
class AchievementsState(
    /** null when there is no list to show. */
    val list: List<StoreAchievements.Achievement>?,
    val reason: StoreAchievements.Reason?,
    val reading: Boolean,
) {
    /**
     * Zero both while reading and when there is no list, so callers cannot tell those apart from
     * this count.
     */
    val done: Int get() = list?.count { it.unlocked } ?: 0
    /**
     * An empty or missing list never counts as all unlocked.
     */
    val all: Boolean get() = !list.isNullOrEmpty() && list.all { it.unlocked }

    companion object {
        /**
         * Shared placeholder shown while loading: no list and no reason yet.
         */
        val READING = AchievementsState(null, null, true)
    }
}
