package com.taldevik.launcher.ui

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.taldevik.launcher.R
import com.taldevik.launcher.core.FileUtils
import com.taldevik.launcher.runtime.FlatpakManager
import com.taldevik.launcher.store.FlathubApi
import com.taldevik.launcher.store.StoreState

// The Flathub storefront.
private enum class StoreMode { FEATURED, TRENDING, MOST_DOWNLOADED, CATEGORY, SEARCH, UPDATES }
private enum class StoreSort { NAME_ASC, NAME_DESC, SIZE_ASC, SIZE_DESC, NEWEST }
private const val MostDownloadedCategory = "Most downloaded"

@Composable
private fun AppDetail(state: FrontEndState, actions: FrontEndActions, id: String, onBack: () -> Unit) {
    val context = LocalContext.current
    val colors = MaterialTheme.colorScheme
    val narrow = LocalNarrowPane.current

    // Keyed on id, so opening a different app restarts the load. The details lookup below stays
    // null until StoreState has an entry for this id.
    LaunchedEffect(id) { StoreState.loadDetails(id) }
    val details = StoreState.details[id]
    val installedApp = StoreState.installed.firstOrNull { it.id == id }
    // Falls back to the installed entry, then to the raw id, so the title is never empty even when
    // details failed.
    val name = details?.name ?: installedApp?.name ?: id
    // Only one app can be busy at a time. Another app's install leaves this page's buttons
    // enabled.
    val busyHere = StoreState.busy == id
    val installedHere = installedApp != null

    Rise(0) { BackLink(stringResource(R.string.flathub_name), onClick = onBack) }

    Rise(1) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.padding(top = 12.dp, bottom = 8.dp),
            horizontalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            AppIcon(details?.icon ?: installedApp?.icon ?: FlathubApi.iconUrl(id), contentDescription = name, size = 72)
            Column(Modifier.weight(1f), horizontalAlignment = Alignment.Start, verticalArrangement = Arrangement.Top) {
                Text(
                    name,
                    color = colors.onBackground,
                    fontSize = if (narrow) 22.sp else 26.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis,
                )
                // Only the parts that are present are joined. A size of 0 or less is dropped, so a
                // developer and version alone give "Dev · v1.2". With no parts the result is empty
                // and the line is hidden.
                val meta = listOfNotNull(
                    details?.developer,
                    details?.version?.let { "v$it" },
                    details?.downloadSize?.takeIf { it > 0L }
                        ?.let { stringResource(R.string.store_download_size, FileUtils.sizeToString(it)) },
                ).joinToString(" · ")
                if (meta.isNotEmpty())
                    Text(meta, color = colors.onSurfaceVariant, fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                (details?.summary ?: installedApp?.summary)?.let {
                    Text(
                        it, color = colors.onBackground, fontSize = 14.sp, maxLines = 2,
                        overflow = TextOverflow.Ellipsis, modifier = Modifier.padding(top = 4.dp),
                    )
                }
            }
        }
    }

    Rise(2) {
        Actions {
            // One button swaps between install and uninstall. Both are disabled until root is
            // ready and while this app has an operation in progress.
            if (!installedHere)
                SpaceButton(
                    if (busyHere) stringResource(R.string.store_installing) else stringResource(R.string.install),
                    enabled = StoreState.rootReady && !busyHere,
                    minWidth = 128.dp,
                    onClick = { StoreState.install(context, id) },
                )
            else
                SpaceButton(
                    if (busyHere) stringResource(R.string.store_uninstalling) else stringResource(R.string.uninstall),
                    enabled = StoreState.rootReady && !busyHere,
                    minWidth = 128.dp,
                    destructive = true,
                    onClick = { StoreState.uninstall(context, id) },
                )
            // Update is offered only for an installed app with a pending update, and only once
            // root is ready.
            if (installedHere && FlatpakManager.hasUpdate(id) && StoreState.rootReady)
                SpaceButton(stringResource(R.string.shortcut_action_update), onClick = { StoreState.update(context, id) })
            // "Add to Home screen" pins an APP shortcut that points at the flatpak id.
            SpaceButton(stringResource(R.string.store_add_home_screen), onClick = {
                if (details == null) return@SpaceButton
                val shortcut = Shortcut(
                    title = name,
                    x = 100f, y = 100f,
                    colorArgb = 0xFF2A2E36.toInt(),
                ).copy(
                    target = ShortcutTarget.APP,
                    appPackage = FlatpakManager.FLATPAK_PACKAGE,
                    appActivity = "",
                    folderPath = id,
                )
                addHomeShortcutSet(listOf(shortcut), onAdd = actions.addHomeShortcuts)
            })
            // This works even before details load, in which case the pinned name may be the bare
            // id.
            SpaceButton(stringResource(R.string.shortcut_add_to_pinned), onClick = { actions.addPinned(name, id) })
        }
    }

    // Until details arrive the page stops after this note, so the warning, screenshots, about and
    // details sections never render with partial data. A missing detailsFailed entry counts as
    // still loading.
    if (details == null) {
        Rise(3) {
            val failed = StoreState.detailsFailed[id] == true
            Box(Modifier.padding(top = 14.dp)) {
                Note(stringResource(if (failed) R.string.store_details_failed else R.string.store_loading))
            }
        }
        return
    }

    // Warn when the app lists arches but none of them is aarch64.
    if (details.arches.isNotEmpty() && "aarch64" !in details.arches)
        Rise(3) { Note(stringResource(R.string.store_not_aarch64)) }

    // The heading and row appear only together, so there is never a titled section with no
    // screenshots.
    if (details.screenshots.isNotEmpty()) {
        Rise(3) { Headline(stringResource(R.string.store_screenshots)) }
        Rise(3) {
            ScreenshotRow(
                urls = details.screenshots,
                imageWidth = (if (narrow) 150 else 220).dp,
                labelColor = colors.onSurfaceVariant,
                openLabel = { stringResource(R.string.store_open_screenshot, it) },
            )
        }
    }

    // An empty description hides the whole About section, heading included.
    if (details.description.isNotEmpty()) {
        Rise(4) { Headline(stringResource(R.string.store_about)) }
        Rise(4) { Text(details.description, color = colors.onBackground, fontSize = 14.sp, lineHeight = 20.sp, modifier = Modifier.fillMaxWidth()) }
    }

    // Label/value rows: labels in a fixed-width left column, values filling the rest.
    Rise(5) { Headline(stringResource(R.string.store_details)) }
    Rise(5) {
        Column(Modifier.padding(bottom = 16.dp), verticalArrangement = Arrangement.spacedBy(4.dp), horizontalAlignment = Alignment.Start) {
            // listOfNotNull drops absent fields, so only the app id row is guaranteed. An
            // installed size of 0 or less is omitted rather than shown as zero.
            listOfNotNull(
                stringResource(R.string.store_app_id) to details.id,
                details.license?.let { stringResource(R.string.store_license) to it },
                // Show the runtime ref with the aarch64 arch in place of x86_64.
                details.runtime?.let { stringResource(R.string.store_runtime) to it.replace("/x86_64/", "/aarch64/") },
                details.installedSize.takeIf { it > 0L }
                    ?.let { stringResource(R.string.store_installed_size) to stringResource(R.string.store_installed_size_value, FileUtils.sizeToString(it)) },
                details.homepage?.let { stringResource(R.string.store_website) to it },
            ).forEach { (label, value) ->
                Row(horizontalArrangement = Arrangement.spacedBy(12.dp), verticalAlignment = Alignment.Top) {
                    Text(label, color = colors.onSurfaceVariant, fontSize = 13.sp, modifier = Modifier.width(110.dp))
                    Text(value, color = colors.onBackground, fontSize = 13.sp, modifier = Modifier.weight(1f))
                }
            }
        }
    }
}
