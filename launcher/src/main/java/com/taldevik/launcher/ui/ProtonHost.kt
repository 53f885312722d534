package com.taldevik.launcher.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.runtime.ProtonReleases
import com.taldevik.launcher.runtime.RuntimeAsset
import com.taldevik.launcher.session.SessionState
import kotlin.concurrent.thread
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** One Proton release on the page: installed holds its installed version, null while it is not installed. */
class ProtonRow(val id: String, val name: String, val installed: String?, val queued: Boolean)

/** The Proton releases page, from Setup: the releases listed, one install at a time, each installed one removable. */
@Composable
fun ProtonHost(runtimeReady: Boolean, onBack: () -> Unit) {
    val context = LocalContext.current
    var releases by remember { mutableStateOf<List<RuntimeAsset>>(emptyList()) }
    var changed by remember { mutableIntStateOf(0) }
    var busy by remember { mutableStateOf<String?>(null) }
    var percent by remember { mutableIntStateOf(-1) }
    LaunchedEffect(Unit) { releases = withContext(Dispatchers.IO) { ProtonReleases.list() }.orEmpty() }
    val rows = remember(releases, changed) {
        releases.map { ProtonRow(it.name, it.name, ProtonReleases.installed(context, it.name), false) }
    }
    ProtonPage(
        rows = rows,
        busyId = busy,
        stage = busy?.let { stringResource(R.string.stores_stage_download) },
        percent = percent,
        runtimeReady = runtimeReady,
        sessionRunning = SessionState.running,
        onInstall = { id ->
            val asset = releases.first { it.name == id }
            busy = id
            percent = -1
            thread(name = "proton-install") {
                ProtonReleases.install(context, asset) { p -> percent = (p * 100).toInt() }
                busy = null
                changed++
            }
        },
        onCancel = {},
        onRemove = { id ->
            ProtonReleases.remove(context, id)
            changed++
        },
        onBack = onBack,
    )
}
