/*
 * Suspends while StoreAchievements.fetch runs for the given context and game, returning its Result
 * unchanged.
 */
package com.taldevik.launcher.ui

import android.content.Context
import com.taldevik.launcher.stores.StoreAchievements

internal suspend fun fetchAchievementResult(
  achievements: StoreAchievements,
  context: Context,
  game: StoreAchievements.Game,
): StoreAchievements.Result = achievements.fetch(context, game)
