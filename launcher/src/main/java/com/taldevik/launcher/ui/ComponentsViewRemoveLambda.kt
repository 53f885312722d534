/*
 * Shows a remove button for one component only when it is not in use; pressing it records the
 * component in the shared confirm state and removes nothing itself.
 */
package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.storage.ComponentUsage

internal class ComponentsViewRemoveLambda(
    private val usage: ComponentUsage,
    private val busy: Boolean,
    private val confirm: MutableState<ComponentUsage?>,
) {
    @Composable
    operator fun invoke() {
        // Components still in use get no button at all, not a disabled one.
        if (!usage.inUse) {
            SecondaryButton(
                stringResource(R.string.storage_remove),
                enabled = !busy,
                true
            ) {
                confirm.value = usage
            }
        }
    }
}
