package com.taldevik.launcher.stores.amazon

import android.content.Context
import android.content.SharedPreferences

/**
 * The SharedPreferences file holding Amazon Games store data.
 */
internal object AmazonPrefs {
  /**
   * Shared by the library, shelves and installs; changing the name drops the stored caches.
   */
  const val FILE = "stores.amazon"

  /**
   * Uses the application context so callers may pass any context.
   */
  @JvmStatic
  fun get(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
