/*
 * Adapts the library filters to a lazy-grid item slot by wrapping them in Rise with index 1.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable

internal class LibraryFiltersItemContent(
  private val sources: List<String>,
  private val source: String,
  private val onSource: (String) -> Unit,
) : @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override operator fun invoke(item: LazyGridItemScope) {
    // The header item passes index 0 to Rise, and this one passes 1.
    Rise(
      index = 1,
      content = { LibraryFiltersContent(sources, source, onSource)() },
    )
  }
}
