package com.taldevik.launcher.stores.epic

import android.content.Context
import android.content.SharedPreferences

/**
 * The SharedPreferences file holding Epic Games store data.
 */
internal object EpicPrefs {
  /**
   * Shared by the library, shelves, installs and the client; changing the name drops the stored caches.
   */
  const val FILE = "stores.epic"

  /**
   * Uses the application context so callers may pass any context.
   */
  @JvmStatic
  fun get(context: Context): SharedPreferences =
    context.applicationContext.getSharedPreferences(FILE, Context.MODE_PRIVATE)
}
