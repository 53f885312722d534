package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable

/**
 * Step section holding a title followed by the sort choices.
 */
private class SortSection(val title: String, val state: FrontEndState, val actions: FrontEndActions) : @Composable (StepOutScope) -> Unit {
    @Composable
    override fun invoke(scope: StepOutScope) {
        scope.StepTitle(title)
        StepList(SortChoices(state, scope, actions))
    }
}
