/*
 * Pairs a list of boot movie entries with a selected string.
 */
package com.taldevik.launcher.ui

import com.taldevik.launcher.session.BootMovieLibrary

internal class MovieSnapshot(val entries: List<BootMovieLibrary.Entry>, val selected: String)
