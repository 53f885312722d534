package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.CatalogItem
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.formatBytes
import com.taldevik.launcher.stores.itch.ItchApi
import com.taldevik.launcher.stores.itch.ItchAuth
import com.taldevik.launcher.stores.itch.ItchBuild
import com.taldevik.launcher.stores.itch.ItchGame
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * itch.io build-selection modal: lists a game's uploads with their
 * platforms and installs the chosen one through the shared install flow.
 * Uploads that can't be installed open the game's store page instead.
 * A single installable upload is installed directly, without a choice.
 */
@Composable
fun ItchBuildPicker(item: CatalogItem, onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    val app = ctx.applicationContext
    val colors = MaterialTheme.colorScheme
    val shown = rememberShown(onDismiss)
    fun close() { shown.targetState = false }

    // null while loading, set (even if empty) once resolved — empty and
    // failed are different things to render (an explicit "no builds"
    // note vs. a "couldn't load" note).
    var resolved by remember(item) { mutableStateOf<BuildList?>(null) }
    var failed by remember(item) { mutableStateOf(false) }

    fun install(res: BuildList, build: ItchBuild) {
        // Guards against a second install: the auto-install and a row click can both reach here,
        // and close() flips targetState first, so a later call is dropped.
        if (!shown.targetState) return
        // The chosen game and upload ride along in the item's extras.
        val enriched = item.copy(
            sizeBytes = build.size.takeIf { it > 0 } ?: item.sizeBytes,
            extra = item.extra + mapOf(
                "gameId" to res.gameId,
                "uploadId" to build.uploadId,
            ),
        )
        // The dialog closes before the install request, so the picker no longer counts as shown
        // while the shared flow starts.
        close()
        StoresState.requestInstall(ctx, enriched)
    }

    LaunchedEffect(item) {
        val res = withContext(Dispatchers.IO) {
            // Without an API key there is no game id and no uploads to fetch.
            val apiKey = ItchAuth.key(app)
            val gameId = if (apiKey.isBlank()) null else ItchGame.resolveId(item)
            val uploads = if (gameId != null) {
                // An item without a download key passes an empty string rather than null.
                ItchApi.uploads(apiKey, gameId, item.extra["downloadKeyId"] ?: "")
            } else {
                null
            }
            if (gameId != null && uploads != null) {
                BuildList(gameId, ItchGame.builds(uploads))
            } else {
                null
            }
        }
        // Any failure (no API key, unresolved game id, or a null uploads result) ends up here, and
        // failed wins over resolved in the branches below.
        if (res == null) {
            failed = true
            return@LaunchedEffect
        }
        resolved = res
        // A dismissal during the fetch leaves the loaded list in place but must not start an
        // install behind a closing dialog.
        if (!shown.targetState) return@LaunchedEffect
        // Single installable build: skip the picker, install it directly.
        res.builds.singleOrNull()?.takeIf { it.installable }?.let { install(res, it) }
    }

    AppDialog(shown = shown, onDismiss = ::close, testTag = "itchBuilds", maxWidth = 460.dp) {
        val res = resolved
        DialogTitleRow(
            title = stringResource(R.string.stores_itch_pick_title),
            onClose = ::close,
        )
        Text(
            item.title, color = colors.onSurfaceVariant, fontSize = 12.sp,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
        )
        when {
            // failed is checked before res, because a failed load leaves resolved null and would
            // otherwise spin the progress bar forever.
            failed -> Text(
                stringResource(R.string.stores_itch_pick_failed),
                color = colors.onSurfaceVariant, fontSize = 13.sp,
            )
            res == null -> LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
            )
            res.builds.isEmpty() -> Text(
                stringResource(R.string.stores_itch_pick_none),
                color = colors.onSurfaceVariant, fontSize = 13.sp,
            )
            else -> Column(
                modifier = Modifier.fillMaxWidth(),
                verticalArrangement = Arrangement.spacedBy(8.dp),
            ) {
                for (build in res.builds) {
                    // Keyed by upload id so each row keeps its own composition state if the list
                    // order changes.
                    key(build.uploadId) {
                        BuildRow(item, build) { install(res, build) }
                    }
                }
            }
        }
    }
}

/** One upload row. Installable uploads install on click; the others
 * open the game's store page instead.
 */
@Composable
private fun BuildRow(item: CatalogItem, build: ItchBuild, onInstall: () -> Unit) {
    val ctx = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val installable = build.installable
    // A Linux build that can't be installed yet is shown as coming soon and
    // disabled; any other non-installable build opens the store page.
    val linuxComingSoon = "linux" in build.platforms && !installable
    val meta = listOfNotNull(
        build.platforms.map { platformName(it) }.joinToString(", "),
        build.size.takeIf { it > 0 }?.let { formatBytes(it) },
        build.updatedAt.take(10).ifBlank { null },
        if (build.demo) stringResource(R.string.stores_itch_build_demo) else null,
    ).joinToString(" · ")
    ListRow(
        enabled = !linuxComingSoon,
        onClick = { if (installable) onInstall() else openStoreUrl(ctx, item) },
    ) {
        Column(Modifier.weight(1f)) {
            Text(
                build.filename.ifBlank { item.title },
                color = colors.onBackground, fontSize = 13.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
            Text(
                meta, color = colors.onSurfaceVariant, fontSize = 11.sp,
                maxLines = 1, overflow = TextOverflow.Ellipsis,
            )
        }
        Text(
            when {
                installable -> stringResource(R.string.stores_install)
                linuxComingSoon -> stringResource(R.string.stores_itch_build_linux_soon)
                else -> stringResource(R.string.stores_itch_build_open)
            },
            color = colors.onSurfaceVariant, fontSize = 12.sp, maxLines = 1,
        )
    }
}

/** Display name for an itch.io platform id; unknown ids count as web. */
@Composable
private fun platformName(platform: String): String = stringResource(
    when (platform) {
        "android" -> R.string.stores_itch_build_android
        "osx" -> R.string.stores_itch_build_macos
        "linux" -> R.string.stores_itch_build_linux
        "windows" -> R.string.stores_itch_build_windows
        else -> R.string.stores_itch_build_web
    }
)

/** Opens [item]'s store page in the browser. */
internal fun openStoreUrl(context: Context, item: CatalogItem) {
    if (item.storeUrl.isBlank()) return
    context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(item.storeUrl)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
}
