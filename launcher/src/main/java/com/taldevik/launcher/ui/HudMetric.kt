/*
 * Holds a chip string, a key and a string-resource id used as a label.
 */
package com.taldevik.launcher.ui

import androidx.annotation.StringRes

private class HudMetric(val chip: String, val key: String, @StringRes val label: Int)
