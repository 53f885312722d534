/*
 * Draws the front end from state held on FrontEndActivity: each dialog is composed while its
 * activity field is non-null or true, and its callbacks reset that field so the next recomposition
 * drops it. One page lambda is chosen from the show flags and handed to FloodBehind with the flood
 * progress, which LaunchFlood and FloodReturn write back to the activity while they animate.
 * StorageState carries requests between parts: LowSpaceDialog asks for the storage page, and a
 * LaunchedEffect turns the pending request into showStorage. Back handling, the veil ring and the
 * loading overlay all follow activity.compatLaunch.
 */
package com.taldevik.launcher

import android.Manifest
import androidx.activity.compose.BackHandler
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.core.DeviceSupport
import com.taldevik.launcher.files.InAppFilePicker
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.session.UsbLink
import com.taldevik.launcher.storage.StorageState
import com.taldevik.launcher.ui.AchievementNotificationOverlay
import com.taldevik.launcher.ui.ConfirmDialog
import com.taldevik.launcher.ui.DeckyZipWarningDialog
import com.taldevik.launcher.ui.FloodBehind
import com.taldevik.launcher.ui.FloodReturn
import com.taldevik.launcher.ui.HandCameraHost
import com.taldevik.launcher.ui.LaunchFlood
import com.taldevik.launcher.ui.LaunchOrigin
import com.taldevik.launcher.ui.LoadingOverlay
import com.taldevik.launcher.ui.LowSpaceDialog
import com.taldevik.launcher.ui.ResetSettingsDialog
import com.taldevik.launcher.ui.RomsDialog
import com.taldevik.launcher.ui.RuntimeActionsDialog
import com.taldevik.launcher.ui.SlowUsbDialog
import com.taldevik.launcher.ui.StepOut
import com.taldevik.launcher.ui.ProtonHost
import com.taldevik.launcher.ui.StorageHost
import com.taldevik.launcher.ui.StoresMotion
import com.taldevik.launcher.ui.VeilRing

/**
 * The front-end's Compose content: its dialogs, the page routing, the launch
 * and return floods, and the compatibility loading overlay.
 */
class FrontEndContent(private val activity: FrontEndActivity) {
    /**
     * Reads the activity's fields on every recomposition, so a dialog, page or overlay appears or
     * goes away only when one of those fields changes and this runs again.
     */
    @Composable
    operator fun invoke() {
        // Decky plugin ZIP install warning — confirmation before install.
        activity.decky.deckyPendingZip?.let { pending ->
            DeckyZipWarningDialog(
                onInstall = { activity.decky.confirmPluginZip() },
                onCancel = { activity.decky.cancelPluginZip() },
            )
        }

        // Slow USB drive warning.
        activity.slowUsb?.let { info ->
            SlowUsbDialog(info, activity.slowUsbNever,
                onNever = { activity.slowUsbNever = it },
                onDismiss = {
                    UsbLink.markShown(activity, info)
                    activity.showSlowUsb(null)
                    activity.checkUsbLink()
                })
        }

        // Only one page is shown at a time, and the order of these checks sets which wins when
        // several flags are set: Performance, then Components, then Mapping, then Storage, then Proton. Null
        // means no page is open.
        val page: (@Composable () -> Unit)? =
            when {
                // Each branch yields a lambda rather than composing the page here, so the page is
                // composed later inside FrontEndFloodContent. For example, with showComponents and
                // showStorage both true, only ComponentsPage is passed on.
                activity.showPerformance -> {
                    { PerformancePage(activity) }
                }

                activity.showComponents -> {
                    { ComponentsPage(activity) }
                }

                activity.showMapping -> {
                    { MappingPage(activity) }
                }

                // The close callback clears showStorage, so on the next pass the when falls
                // through to showProtons or to no page.
                activity.showStorage -> {
                    { StorageHost { activity.showStorage = false } }
                }

                // ProtonHost is given frontEnd.ready as it reads at this recomposition, and its
                // close callback clears showProtons.
                activity.showProtons -> {
                    { ProtonHost(activity.frontEnd.ready) { activity.showProtons = false } }
                }

                else -> {
                    // FrontEndFloodContent receives null here and is left to draw the front end
                    // without a page.
                    null
                }
            }
        // Every open request (the low-space dialog's "Free space") opens the storage page.
        LaunchedEffect(StorageState.openRequests) {
            // The effect restarts whenever openRequests changes and also runs on first
            // composition; checking openPending makes a run with no request a no-op.
            if (StorageState.openPending) {
                // Clearing the flag before opening keeps the same request from reopening the page
                // after the user has closed it.
                StorageState.openPending = false
                activity.showStorage = true
            }
        }
        // Progress is passed as a lambda, so FloodBehind reads the current floodProgress each time
        // it calls it rather than a value captured here.
        FloodBehind({ activity.floodProgress }) { FrontEndFloodContent(activity, page) }
        // The step popovers over the front end: the pages' own and the stores'.
        StepOut()
        // This second popover is bound to the stores' step and dismiss, apart from the default one
        // composed just above.
        StepOut(StoresMotion.step, StoresMotion::dismiss)

        // Pick closes the dialog before launching the folder picker, which opens at the current
        // romsDir. Clear stores an empty string in SessionPrefs and null in memory.
        if (activity.showRoms) {
            RomsDialog(
                activity.romsDir,
                onPick = {
                    activity.showRoms = false
                    activity.pickRomsDir.launch(
                        InAppFilePicker.buildDirIntent(
                            activity,
                            activity.getString(R.string.main_pick_roms),
                            activity.romsDir,
                        ),
                    )
                },
                onClear = {
                    SessionPrefs.setRomsDir(activity, "")
                    activity.romsDir = null
                    activity.showRoms = false
                },
                onDismiss = { activity.showRoms = false },
            )
        }
        // The asset size is divided by 1e6 into a Double for the message, so a size of 250000000
        // is shown as 250.0. Confirming clears the prompt before install runs.
        activity.showNonAdreno?.let { asset ->
            ConfirmDialog(
                title = stringResource(R.string.main_non_adreno_title),
                message =
                    stringResource(
                        R.string.main_non_adreno_text,
                        DeviceSupport.gpuName(activity),
                        asset.size / 1e6,
                    ),
                confirmLabel = stringResource(R.string.main_install_anyway),
                onConfirm = {
                    activity.showNonAdreno = null
                    activity.install(asset)
                },
                onDismiss = { activity.showNonAdreno = null },
            )
        }
        // The message falls back to an empty string when runningLabel is null. Confirming clears
        // pendingSwitch first, then hands the held intent to startAfterSession.
        activity.pendingSwitch?.let { intent ->
            ConfirmDialog(
                title = stringResource(R.string.drawer_stop_title),
                message = activity.runningLabel.orEmpty(),
                confirmLabel = stringResource(R.string.drawer_stop),
                onConfirm = {
                    activity.pendingSwitch = null
                    activity.startAfterSession(intent)
                },
                onDismiss = { activity.pendingSwitch = null },
            )
        }
        // Runtime-version action choice.
        activity.showRuntimeActions?.let { asset ->
            RuntimeActionsDialog(
                onUpdate = {
                    activity.showRuntimeActions = null
                    // Re-check at confirm time.
                    if (!activity.runtimeChangesBlocked()) activity.install(asset)
                },
                onRemove = {
                    activity.showRuntimeActions = null
                    activity.showRemove = true
                },
                onDismiss = { activity.showRuntimeActions = null },
            )
        }
        // Reached from the runtime actions dialog, whose Remove choice swaps that dialog for this
        // confirmation. removeRuntime runs only after the flag is cleared.
        if (activity.showRemove) {
            ConfirmDialog(
                title = stringResource(R.string.main_remove_runtime_title),
                message = stringResource(R.string.main_remove_runtime_text),
                confirmLabel = stringResource(R.string.store_remove),
                onConfirm = {
                    activity.showRemove = false
                    activity.removeRuntime()
                },
                onDismiss = { activity.showRemove = false },
            )
        }

        // Pre-launch storage warning. "Free space" opens the Storage page;
        // "Play anyway" continues the launch; cancel just closes it.
        activity.lowSpace?.let { free ->
            LowSpaceDialog(
                free = free,
                onFreeSpace = {
                    activity.lowSpace = null
                    StorageState.requestOpen()
                },
                onPlayAnyway = {
                    activity.lowSpace = null
                    // Mark the low-space warning as dismissed too.
                    StorageState.lowSpaceDismissed = true
                    activity.startSteamSession()
                },
                onDismiss = { activity.lowSpace = null },
            )
        }
        // HandCameraHost is composed on every pass and given placementCheck even when it is null.
        // Its Play path calls startSteamSession(true), unlike the low-space Play anyway path,
        // which calls it with no argument.
        HandCameraHost(
            play = activity.placementCheck,
            onAskPermission = { activity.cameraPermission.launch(Manifest.permission.CAMERA) },
            onPlay = {
                activity.placementCheck = null
                activity.startSteamSession(true)
            },
            onClose = { activity.placementCheck = null },
        )
        // Dismissing clears showResetSettings. Confirming passes the dialog's value to
        // resetSettings and leaves the flag to that method.
        if (activity.showResetSettings) {
            ResetSettingsDialog(
                onConfirm = { activity.resetSettings(it) },
                onDismiss = { activity.showResetSettings = false },
            )
        }

        // Launch flood — expands from the pressed point, then launches.
        activity.flood?.let { press ->
            LaunchFlood(
                from = press.from,
                onProgress = { activity.floodProgress = it },
                onEnd = { activity.launchFlooded(press) },
            )
        }

        // Return flood.
        activity.returning?.let { r ->
            FloodReturn(
                color = Color(r.color),
                to = r.to,
                onProgress = { activity.floodProgress = it },
                onEnd = {
                    activity.returning = null
                    activity.floodProgress = 0f
                    LaunchOrigin.flooding = null
                },
            )
        }

        // Compatibility-launch loading overlay. While a compatibility launch
        // is pending, Back cancels it.
        // Back is consumed only while a compatibility launch is pending; otherwise this
        // handler is disabled and Back falls through to other handlers.
        BackHandler(enabled = activity.compatLaunch != null, onBack = CancelCompatLaunchFirst(activity))
        // Composed only while both compatLaunch and its loading state are non-null. The veil ring
        // is drawn until load.ended turns true, while the overlay stays and is told ended so it
        // can finish.
        activity.compatLaunch?.loading?.let { load ->
            if (!load.ended) VeilRing()
            // onReload reads compatLaunch again when tapped, so the safe calls make it a no-op if
            // the launch was cleared meanwhile. Cancel uses CancelCompatLaunchSecond while Back
            // uses CancelCompatLaunchFirst, and both are given the same activity. onDone clears
            // compatFlood once the overlay is finished with it.
            LoadingOverlay(
                phase = load.step,
                progress = load.percent,
                firstFrame = load.elapsed,
                frameLabel = activity.getString(R.string.load_compat_hint),
                ended = load.ended,
                dominant = load.topic,
                colorful = load.readable,
                name = activity.getString(R.string.load_compat_title),
                onReload = { activity.compatLaunch?.reload?.invoke() },
                onCancel = CancelCompatLaunchSecond(activity),
                floodColor = activity.compatFlood,
                onDone = { activity.compatFlood = null },
            )
        }

        // A store achievement unlocked in the session, shown over the front end for a while.
        AchievementNotificationOverlay()
    }
}
