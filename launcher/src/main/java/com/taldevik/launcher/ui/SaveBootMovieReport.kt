package com.taldevik.launcher.ui

import android.content.Context
import android.widget.Toast

import androidx.compose.runtime.MutableState

import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieReport

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Writes the boot movie report and toasts where it was saved, or that saving failed. */
internal suspend fun saveBootMovieReport(
    app: Context,
    saving: MutableState<Boolean>,
) {
    // The write runs on the IO dispatcher and yields null when saving failed, which selects the
    // failure message below.
    val file = withContext(Dispatchers.IO) { BootMovieReport.write(app) }
    // Cleared before the toast, on both outcomes, so the saving flag never stays set.
    saving.value = false
    val text = file?.let { app.getString(R.string.boot_movie_report_saved, it.path) }
        ?: app.getString(R.string.boot_movie_report_failed)
    Toast.makeText(app, text, Toast.LENGTH_LONG).show()
}
