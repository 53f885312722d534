package com.taldevik.launcher.ui

/**
 * A labelled link for a game, with an optional detail.
 */
data class GameResource(val label: Int, val url: String, val detail: Int? = null)
