/*
 * Groups the callbacks of a spatial setup screen into one value; each defaults to a no-op lambda,
 * so callers pass only the handlers they need.
 */
package com.taldevik.launcher.ui

/**
 * Only validate takes a Float and the four toggles take a Boolean; the meaning of these values is
 * up to the handler passed in.
 */
data class SpatialSetupActions(
    val recenter: () -> Unit = {},
    val restart: () -> Unit = {},
    val print: () -> Unit = {},
    val start: () -> Unit = {},
    val capture: () -> Unit = {},
    val solve: () -> Unit = {},
    val validate: (Float) -> Unit = {},
    val gpu: (Boolean) -> Unit = {},
    val lite: (Boolean) -> Unit = {},
    val halfRate: (Boolean) -> Unit = {},
    val adaptive: (Boolean) -> Unit = {},
    val saveFrame: () -> Unit = {},
    val done: () -> Unit = {},
)
