/*
 * Captures the sources, the selected source and its callback so LibraryFilters can be passed as a
 * no-argument composable.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

internal class LibraryFiltersContent(
  private val sources: List<String>,
  private val source: String,
  private val onSource: (String) -> Unit,
) : @Composable () -> Unit {
  @Composable
  override operator fun invoke() {
    LibraryFilters(sources, source, onSource)
  }
}
