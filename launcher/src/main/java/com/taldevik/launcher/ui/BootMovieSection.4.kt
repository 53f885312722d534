package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.session.BootMovieLibrary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Cover for a [BootMovieLibrary.Entry], cropped to fill a 16:9 card, or an
 * empty card when there is none. The cover file is resolved off the main thread.
 */
@Composable
internal fun MovieCover(entry: BootMovieLibrary.Entry, modifier: Modifier = Modifier) {
    val context = LocalContext.current
    // The application context is captured so the IO work holds no reference to the composition's
    // context.
    val appContext = context.applicationContext
    // Keyed on entry.id and entry.title, so a change to either restarts the lookup. The state goes
    // back to null until the new file resolves, so the card shows no stale cover meanwhile.
    val cover by produceState<File?>(null, entry.id, entry.title) {
        value = withContext(Dispatchers.IO) {
            loadMovieCover(appContext, entry)
        }
    }
    Box(
        modifier = modifier
            .aspectRatio(16f / 9f)
            .clip(RoundedCornerShape(8.dp))
            .background(Color(0xFF0E1218)),
        contentAlignment = Alignment.TopStart
    ) {
        // Copied to a local because a delegated property cannot be smart-cast after the null
        // check.
        val image = cover
        if (image != null) {
            AsyncImage(
                model = image,
                contentDescription = null,
                modifier = Modifier.fillMaxSize(),
                contentScale = ContentScale.Crop
            )
        }
    }
}

/**
 * Any source string not listed, including an empty one, falls back to the Steam label.
 */
@Composable
internal fun movieSourceLabel(source: String): String =
    stringResource(
        when (source) {
            "import" -> R.string.boot_movie_source_import
            "taldevik" -> R.string.boot_movie_source_taldevik
            "repo" -> R.string.boot_movie_source_repo
            "pointshop" -> R.string.boot_movie_source_pointshop
            else -> R.string.boot_movie_source_steam
        }
    )
