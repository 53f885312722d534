/*
 * Lazy-grid item for the library header that passes the front-end state, actions, result total and
 * search and filter values unchanged to LibraryHeaderContent, then wraps it in Rise with index 0.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class LibraryGridItemContent(
  private val state: FrontEndState,
  private val actions: FrontEndActions,
  private val total: Int,
  private val searchCleared: Boolean,
  private val source: String,
  private val showUninstalled: Boolean?,
  private val onShowUninstalled: (Boolean?) -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override operator fun invoke(item: LazyGridItemScope) {
    Rise(
      index = 0,
      content = {
        LibraryHeaderContent(
          state,
          actions,
          total,
          searchCleared,
          source,
          showUninstalled,
          onShowUninstalled,
        )()
      },
    )
  }
}
