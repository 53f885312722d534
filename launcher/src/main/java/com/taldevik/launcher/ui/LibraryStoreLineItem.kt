/*
 * Renders one store's status entry in the library grid as a left-aligned, full-width column spaced
 * 4 dp apart. It shows a one-line caption that joins the store's short label and the line text
 * with a middle dot, then a progress bar whose kind depends on what syncCount returns for that
 * same line.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.stores.Store

/** LibraryPage "Store Line" Item */
internal class LibraryStoreLineItem
/**
 * Both values are fixed at construction, so showing a different store or line needs a new item.
 */
internal constructor(private val store: Store, private val line: String) :
  @Composable (LazyGridItemScope) -> Unit {
  @Composable
  override fun invoke(item: LazyGridItemScope) {
    Column(
      verticalArrangement = Arrangement.spacedBy(4.dp),
      horizontalAlignment = Alignment.Start,
      modifier = Modifier.fillMaxWidth(),
    ) {
      // Text that is too long is cut with an ellipsis instead of wrapping, so the caption never
      // takes more than one row.
      Text(
        "${store.shortLabel} · $line",
        fontSize = 12.sp,
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        maxLines = 1,
        overflow = TextOverflow.Ellipsis,
      )
      // Show the sync progress bar once a count is known, otherwise an indeterminate bar.
      if (syncCount(line) != null) {
        SyncBar(line)
      } else {
        LinearProgressIndicator(
          modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp).height(3.dp)
        )
      }
    }
  }
}
