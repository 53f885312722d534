package com.taldevik.launcher.stores.gog

import android.content.Context
import android.content.SharedPreferences

/**
 * The SharedPreferences file holding GOG store data.
 */
internal object GogPrefs {
  /**
   * Shared by achievements, the library and Comet; changing the name drops the stored caches.
   */
  const val FILE = "stores.gog"

  /**
   * Uses the application context so callers may pass any context.
   */
  @JvmStatic
  fun get(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
