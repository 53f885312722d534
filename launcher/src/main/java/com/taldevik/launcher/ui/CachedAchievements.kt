/*
 * Suspends while StoreAchievements.cached runs for the given game, returning its nullable list as
 * is.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.StoreAchievements

internal suspend fun cachedAchievements(
  achievements: StoreAchievements,
  context: Context,
  game: StoreAchievements.Game,
): List<StoreAchievements.Achievement>? = achievements.cached(context, game)
