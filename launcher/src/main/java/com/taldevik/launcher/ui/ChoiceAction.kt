/*
 * Binds a palette, row index, selection flag, state, title, choice, callback and context to a
 * single handleChoice call, and exposes that call as a no-argument function.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState

class ChoiceAction(
    val pal: Palette,
    val index: Int,
    val selected: Boolean,
    val state: MutableState<Boolean>,
    val title: String,
    val choice: Boolean?,
    val onChoose: (Int) -> Unit,
    val ctx: Context,
) : () -> Any? {

    override fun invoke(): Any? {
        return handleChoice(pal, index, selected, state, title, choice, onChoose, ctx)
    }
}
