/*
 * Enumerates four movie tabs: installed, import, repo and sound.
 */
package com.taldevik.launcher.ui

internal enum class MovieTab { INSTALLED, IMPORT, REPO, SOUND }
