/*
 * Adapts LibraryHeader to a no-argument composable by comparing the selected source string with
 * store ids to produce two flags.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import com.taldevik.launcher.stores.Store

internal class LibraryHeaderContent(
  private val state: FrontEndState,
  private val actions: FrontEndActions,
  private val total: Int,
  private val searchCleared: Boolean,
  private val source: String,
  private val showUninstalled: Boolean?,
  private val onShowUninstalled: (Boolean?) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    // For example, a source equal to Store.XBOX.id gives xbox true and itchHat false, and a string
    // that matches neither id gives both false.
    LibraryHeader(
      state,
      actions,
      total,
      searchCleared,
      xbox = source == Store.XBOX.id,
      showUninstalled,
      onShowUninstalled,
      itchHat = source == Store.ITCH.id,
    )
  }
}
