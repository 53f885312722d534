package com.taldevik.launcher.ui

import android.content.Context
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Audio: the sound toggle plus the volume and length sliders. The volume
 *  slider is grey while the sound is off; the length slider is grey until
 *  the movie's duration is known. Duration is probed on IO. */
@Composable
internal fun SoundTab(settings: ModeSettings, actions: ModeSettingsActions, host: MenuHost) {
    // The application context outlives the activity, so the prefs writes from slider callbacks
    // don't keep the activity alive.
    val context = LocalContext.current.applicationContext
    // Local state lets the slider move at once; it is read from prefs only when this tab first
    // enters composition, not re-read after external changes.
    var volume by remember { mutableIntStateOf(SessionPrefs.bootMovieVolume(context)) }
    var seconds by remember { mutableIntStateOf(SessionPrefs.bootMovieSeconds(context)) }
    // Probed again whenever the chosen boot movie changes.
    val durationSec by produceState(initialValue = 0, key1 = settings.bootMovie) {
        // durationSec stays 0 until this probe returns, so the length slider starts out disabled.
        value = withContext(Dispatchers.IO) { soundDuration(context) }
    }
    // A saved length outside [1, duration) is shown as the full duration.
    val shownSeconds = if (seconds in 1 until durationSec) seconds else durationSec
    ToggleRow(
        host, "boot-movie-sound",
        stringResource(R.string.boot_movie_sound), stringResource(R.string.common_applies_next_session),
        settings.bootMovieSound, onValueChange = actions.onBootMovieSound,
    )
    Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp)) {
        // Every step change is written to prefs straight away, with no debounce, and stays
        // editable in state even while the slider is greyed.
        ValueSlider(
            value = volume,
            range = 0..100,
            step = 5,
            enabled = settings.bootMovieSound,
            label = stringResource(R.string.boot_movie_volume),
            readout = { "$it%" },
            onChange = {
                volume = it
                SessionPrefs.setBootMovieVolume(context, it)
            },
        )
    }
    // Length: 0 = full movie. Only enabled when the probe reports more
    // than one second.
    Box(modifier = Modifier.padding(horizontal = 6.dp, vertical = 0.dp)) {
        // coerceAtLeast(2) keeps the range at least 1..2 while the duration is 0 (not probed yet)
        // or 1, where 1..durationSec would be empty or a single point; the slider is disabled then
        // anyway. With a stored 0 and a 12 s movie, the thumb sits at 12.
        ValueSlider(
            value = shownSeconds,
            range = 1..durationSec.coerceAtLeast(2),
            step = 1,
            enabled = durationSec > 1,
            label = stringResource(R.string.boot_movie_length),
            readout = { context.getString(R.string.boot_movie_seconds, it) },
            onChange = {
                // Dragging the far right end means "the whole movie" —
                // store the 0 shortcut instead of exactly the duration.
                val link = if (it >= durationSec) 0 else it
                seconds = link
                SessionPrefs.setBootMovieSeconds(context, link)
            },
        )
    }
    Text(
        text = stringResource(R.string.boot_movie_length_hint),
        modifier = Modifier.padding(horizontal = 14.dp).padding(bottom = 12.dp),
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        fontSize = 12.sp,
    )
}
