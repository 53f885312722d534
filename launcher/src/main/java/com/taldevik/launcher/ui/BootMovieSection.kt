package com.taldevik.launcher.ui

import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.selected
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext

private const val AFTER_INSTALL = 1

private const val AFTER_USE = 2

private const val AFTER_OPEN = 3

/**
 * Loads the boot movies and reloads them every two seconds, and calls [onChanged] when a reload
 * finds a different selection than the one shown before it.
 *
 * [onChanged] is wrapped in a [rememberUpdatedState], so a caller passing a fresh lambda every
 * recomposition does not restart the polling loop — the effect keys only on [key].
 */
@Composable
internal fun rememberMovies(key: Int, onChanged: () -> Unit): MovieSnapshot? {
    val context = LocalContext.current
    val appContext = context.applicationContext
    var snapshot by remember { mutableStateOf<MovieSnapshot?>(null) }
    // Reading through this state lets the loop call the latest callback without restarting the
    // effect when a new lambda arrives.
    val changed by rememberUpdatedState(onChanged)
    LaunchedEffect(key) {
        // Nothing is selected before the first load, so that load never fires onChanged.
        while (true) {
            val selected = snapshot?.selected
            // Loading runs on the IO dispatcher so the file or system read does not block the main
            // thread; the result is assigned back on the effect's own context.
            snapshot = withContext(Dispatchers.IO) { loadMovieSnapshot(appContext) }
            // The previous selection is read before the reload replaces it, so the comparison is
            // against what was shown; a null previous value means the first load, which never
            // reports a change.
            if (selected != null && selected != snapshot?.selected) changed()
            // The two-second pause runs after each load and check, so the interval is measured
            // from the end of one load to the start of the next.
            delay(2000)
        }
    }
    return snapshot
}

/**
 * A selectable tab with a glide border, confirmable by controller as well as by click.
 */
@Composable
internal fun TabChip(
    label: String,
    selected: Boolean,
    modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    val palette = LocalPalette.current
    // The same interaction source feeds hover, click and the glide border, so hovering or pressing
    // lights the border consistently.
    val interaction = remember { MutableInteractionSource() }
    val hot = rememberHot(interaction)
    val shape = RoundedCornerShape(8.dp)
    Box(
        modifier = modifier
            .clip(shape)
            .background(if (selected) palette.signal.copy(alpha = 0.14f) else Color.White.copy(alpha = 0.03f))
            .border(if (selected) 2.dp else 1.dp, if (selected) palette.signal else palette.line, shape)
            .glideBorder(hot, shape, palette.signal)
            .hoverable(interactionSource = interaction)
            .clickable(
                interactionSource = interaction,
                indication = LocalIndication.current,
                role = Role.Tab,
                onClick = onClick,
            )
            .controllerConfirm(onClick = onClick)
            .semantics {
                // Exposing the selected state and label lets accessibility services announce which
                // tab is active even when the text is cut off by the ellipsis.
                this.selected = selected
                contentDescription = label
            }
            .padding(horizontal = 10.dp, vertical = 8.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(
            text = label,
            fontSize = 12.sp,
            fontWeight = if (selected) FontWeight.SemiBold else FontWeight.Normal,
            color = MaterialTheme.colorScheme.onBackground,
            maxLines = 1,
            softWrap = false,
            overflow = TextOverflow.Ellipsis,
        )
    }
}
