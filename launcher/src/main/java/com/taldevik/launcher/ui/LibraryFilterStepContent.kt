/*
 * Holds the library filter settings and, when invoked as a composable with a StepOutScope, renders
 * a step titled through that scope, followed by a StepList built from those settings.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.Composable

internal class LibraryFilterStepContent(
  private val title: String,
  private val showUninstalled: Boolean?,
  private val xbox: Boolean,
  private val offset: Int,
  private val onShowUninstalled: (Boolean?) -> Unit,
  private val ctx: Context,
) : @Composable (StepOutScope) -> Unit {
  @Composable
  override operator fun invoke(stepAsk: StepOutScope) {
    stepAsk.StepTitle(title)
    StepList(
      LibraryFilterStepList(showUninstalled, xbox, stepAsk, offset, onShowUninstalled, ctx)
    )
  }
}
