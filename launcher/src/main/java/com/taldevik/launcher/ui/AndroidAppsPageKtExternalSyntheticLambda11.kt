/*
 * Holds nine values given at construction and, on each invoke, forwards them in the same order to
 * androidAppsPageLambda11, returning its result unchanged.
 */
package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.runtime.MutableState
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * The star-projected types on items, state, content and callback accept any type arguments, so
 * this class checks no element or parameter types itself.
 */
class AndroidAppsPageKtExternalSyntheticLambda11(
    private val palette: Palette,
    private val items: List<*>,
    private val state: MutableState<*>,
    private val icon: ImageVector,
    private val text: String,
    private val content: Function3<*, *, *, *>,
    private val secondText: String,
    private val callback: Function2<*, *, *>,
    private val context: Context,
) : () -> Any? {
    override fun invoke(): Any? {
        return androidAppsPageLambda11(palette, items, state, icon, text, content, secondText, callback, context)
    }
}
