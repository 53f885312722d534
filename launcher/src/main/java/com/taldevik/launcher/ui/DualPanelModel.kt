package com.taldevik.launcher.ui

/** State and callbacks shown by the dual-screen panel. */
class DualPanelModel(
    val keys: List<String>,
    val selected: String,
    val badges: Set<String>,
    val storeDownloads: Int,
    val running: String?,
    val theme: String,
    val appScale: Int,
    val onSelect: (String) -> Unit,
    val onResume: () -> Unit,
)
