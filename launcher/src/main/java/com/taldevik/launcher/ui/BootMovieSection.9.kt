package com.taldevik.launcher.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.hoverable
import androidx.compose.foundation.LocalIndication
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import coil.compose.AsyncImage
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SteamDeckRepo

// One repository card: its thumbnail, play overlay, title, info line and action row.
@Composable
internal fun RepoCard(
    post: SteamDeckRepo.Post,
    installed: Boolean,
    selected: Boolean,
    badge: Int?,
    busy: Boolean,
    modifier: Modifier,
    onAction: () -> Unit,
    onPrimary: () -> Unit,
    onSecondary: () -> Unit
) {
    val p = LocalPalette.current
    val cs = MaterialTheme.colorScheme
    val shape = RoundedCornerShape(10.dp)
    // One source feeds hover, click and the hot state, so pointer hover and press both drive the
    // same highlight; a separate source would leave the border unlit.
    val source = remember { MutableInteractionSource() }
    val repoHot = rememberHot(source)
    // Content description for the preview box.
    val repoDesc = stringResource(R.string.boot_movie_repo_preview)
    // Selection gets a 2dp signal-colored border and a 14% signal tint; otherwise a 1dp line
    // border over a 60% surface.
    Column(
        modifier
            .clip(shape)
            .background(if (selected) p.signal.copy(alpha = 0.14f) else cs.surface.copy(alpha = 0.6f))
            .border(if (selected) 2.dp else 1.dp,
                    if (selected) p.signal else p.line, shape)
            .padding(6.dp),
        verticalArrangement = Arrangement.spacedBy(5.dp)
    ) {
        // Only the 16:9 preview takes clicks and controller confirm, both calling onAction; the
        // title, info line and action row do not trigger it.
        Box(
            Modifier.fillMaxWidth().aspectRatio(16f / 9f)
                .clip(RoundedCornerShape(7.dp))
                .background(Color(0xFF0E1218))
                // Highlight border while hot.
                .glideBorder(repoHot, RoundedCornerShape(7.dp), p.signal)
                .hoverable(interactionSource = source)
                .clickable(
                    interactionSource = source,
                    indication = LocalIndication.current,
                    role = Role.Button, onClick = onAction)
                .controllerConfirm(onClick = onAction)
                .semantics { contentDescription = repoDesc },
            contentAlignment = Alignment.Center
        ) {
            // With an empty thumbnail no image is requested, and the dark background shows behind
            // the play overlay instead.
            if (post.thumbnail.isNotEmpty()) {
                // The image has no description of its own because the preview box already carries
                // one, so screen readers announce it once.
                AsyncImage(post.thumbnail, null, Modifier.fillMaxSize(), contentScale = ContentScale.Crop)
            }
            Box(Modifier.size(40.dp).clip(CircleShape).background(Color.Black.copy(alpha = 0.55f)),
                contentAlignment = Alignment.Center) {
                // Decorative for the same reason: the box description covers it.
                Icon(Icons.Filled.PlayArrow, null, Modifier.size(26.dp), tint = Color.White)
            }
        }
        // Title and info are held to one ellipsized line each, so long text cannot grow the card.
        Text(post.title, color = cs.onBackground, fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold, maxLines = 1, overflow = TextOverflow.Ellipsis)
        Text(repoInfo(post), color = cs.onSurfaceVariant, fontSize = 11.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis)
        // The action row has its own primary and secondary callbacks, separate from the preview's
        // onAction.
        RepoAction(installed, selected, badge, busy,
            Modifier.fillMaxWidth(), onPrimary, onSecondary)
    }
}
