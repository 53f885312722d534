/*
 * Holds eight values given at construction and, on invoke, passes them to androidAppsPageLambda23
 * with the supplied LazyGridScope as the last argument, returning the result.
 */
package com.taldevik.launcher.ui

import androidx.compose.foundation.lazy.grid.LazyGridScope
import androidx.compose.runtime.MutableState

class AndroidAppsPageKtExternalSyntheticLambda23(
    private val flag: Boolean,
    private val items: List<*>,
    private val text: String,
    private val otherText: String,
    private val action: Function1<*, *>,
    private val otherAction: Function1<*, *>,
    private val state: MutableState<*>,
    private val otherState: MutableState<*>,
) : (LazyGridScope) -> Any? {
    /**
     * The scope comes in on each call rather than at construction, so one instance can run against
     * different grid scopes.
     */
    override fun invoke(scope: LazyGridScope): Any? {
        return androidAppsPageLambda23(flag, items, text, otherText, action, otherAction, state, otherState, scope)
    }
}
