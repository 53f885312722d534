package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.session.SteamDeckRepo

/** Preview dialog for a repo post: title, video, info line and install/use actions. */
@Composable
internal fun PreviewDialog(post: SteamDeckRepo.Post, installed: Boolean,
                          inUse: Boolean, percent: Int?, busy: Boolean,
                          onInstall: () -> Unit, onUse: () -> Unit, onClose: () -> Unit) {
    // close only sets the shown state to false instead of calling onClose directly; onClose is
    // handed to rememberShown, so the dialog title row and the dialog itself share this one
    // closing path.
    val st = rememberShown(onClose); val close: () -> Unit = { st.targetState = false }
    // Keep the 16:9 preview from pushing the dialog off-screen.
    val maxVideoH = (LocalConfiguration.current.screenHeightDp - 200).coerceAtLeast(120).dp
    AppDialog(st, close, "boot-movie-preview", false, maxWidth = 620.dp, content = {
        DialogTitleRow(post.title, close)
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The height cap wins over the 16:9 ratio, so width shrinks with it. For a 500dp-tall
            // screen the cap is 300dp and the video is about 533dp wide. Below 320dp the cap stays
            // at 120dp.
            MoviePreview(post.video,
                Modifier.heightIn(max = maxVideoH).aspectRatio(16f / 9f))
        }
        Text(repoInfo(post), color = MaterialTheme.colorScheme.onSurfaceVariant,
            fontSize = 12.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
        RepoAction(installed, inUse, percent, busy,
            Modifier.fillMaxWidth(), onInstall, onUse, true)
    })
}
