package com.taldevik.launcher.ui

/**
 * Tabs of the boot movie screen.
 */
private enum class MovieTab { INSTALLED, IMPORT, REPO, SOUND }
