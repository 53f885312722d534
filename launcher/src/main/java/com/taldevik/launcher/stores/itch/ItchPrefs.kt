package com.taldevik.launcher.stores.itch

import android.content.Context
import android.content.SharedPreferences

/**
 * The SharedPreferences file holding itch.io store data.
 */
internal object ItchPrefs {
  /**
   * Shared by login and library code; changing the name drops the stored key and cache.
   */
  const val FILE = "stores.itch"

  /**
   * Uses the application context so callers may pass any context.
   */
  @JvmStatic
  fun get(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
