package com.taldevik.launcher.ui

import com.taldevik.launcher.HomeApp

/** Orders apps by their labels using the given label comparator. */
class AppLabelComparator(private val comparator: Comparator<String>) : Comparator<HomeApp.LaunchableApp> {
    /**
     * Ordering depends only on labels, so apps with equal labels compare as equal.
     */
    override fun compare(a: HomeApp.LaunchableApp, b: HomeApp.LaunchableApp) = comparator.compare(a.label, b.label)
}
