/*
 * Renders a storage setting as a chip that toggles an anchored menu offering "ask", "internal" and
 * "external" choices, with every item sharing the open and value states passed in. Selection
 * highlighting compares value.value against those literal keys. The external part of the menu has
 * two shapes. With a detected target or a saved custom path, it lists the detected volume, the
 * saved folder and a folder picker. Otherwise a single external item goes straight to the folder
 * chooser.
 */
package com.taldevik.launcher.ui

import android.content.Context
import android.content.Intent
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import com.taldevik.launcher.R
import com.taldevik.launcher.session.SessionPrefs
import com.taldevik.launcher.stores.StoreInstallRoot

internal class DefaultStorageGroupBoxContent(
    private val chip: String,
    private val title: String,
    private val open: MutableState<Boolean>,
    private val ctx: Context,
    private val detected: StoreInstallRoot.Target?,
    private val customPath: String,
    private val pickFolder: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val customLabel: String,
    private val customTarget: StoreInstallRoot.Target?,
    private val value: MutableState<String>,
    private val revision: MutableIntState,
) : @Composable () -> Unit {

    @Composable
    override fun invoke() {
        Box(contentAlignment = Alignment.TopStart) {
            // Clicking the chip flips open, so a second click closes the menu the first click
            // opened.
            ValueChip(
                chip,
                open.value,
                modifier = Modifier.testTag("setting-default-storage"),
            ) { open.value = !open.value }
            // The dismiss lambda only sets open to false and leaves value untouched.
            AnchoredMenu(
                open.value,
                { open.value = false },
                title,
                stringResource(R.string.storage_default_note),
            ) { firstItemFocus ->
                MenuItem(
                    stringResource(R.string.storage_default_ask),
                    selected = value.value == "ask",
                    detail = stringResource(R.string.storage_default_ask_detail),
                    focusRequester = firstItemFocus,
                    onClick = {
                        defaultStorageGroupPick(ctx, value, open, "ask")
                    },
                )
                MenuItem(
                    stringResource(R.string.storage_default_internal),
                    value.value == "internal",
                ) {
                    defaultStorageGroupPick(ctx, value, open, "internal")
                }
                // A blank customPath counts as no custom folder, so with no detected target as
                // well, the else branch below is used instead.
                if (detected != null || !customPath.isBlank()) {
                    detected?.let {
                        // This item is shown as selected only when value is "external" and
                        // customPath is blank. With value "external" and customPath "/x", it stays
                        // unselected and the custom folder item below is highlighted instead, so
                        // the two never highlight together.
                        MenuItem(
                            stringResource(R.string.storage_default_external),
                            selected = value.value == "external" && customPath.isBlank(),
                            detail =
                                if (it.freeBytes >= 0) {
                                    // A freeBytes of 0 still shows the free-space detail. Only a
                                    // negative value falls back to the bare label.
                                    stringResource(
                                        R.string.storage_default_external_detail,
                                        it.label,
                                        gb(it.freeBytes),
                                    )
                                } else {
                                    it.label
                                },
                        ) {
                            // clearDefaultStorageFolder runs before the pick, and revision is
                            // incremented last, after both calls.
                            SessionPrefs
                                .clearDefaultStorageFolder(ctx)
                            defaultStorageGroupPick(
                                ctx,
                                value,
                                open,
                                "external",
                            )
                            // Incrementing revision writes a MutableIntState, so Compose
                            // invalidates every scope that reads it.
                            revision.intValue++
                        }
                    }
                    if (!customPath.isBlank()) {
                        // The detail shows the missing-folder string whenever customTarget is null
                        // or its freeBytes is negative. Any non-negative value is passed through
                        // gb into the free-space string.
                        MenuItem(
                            stringResource(R.string.storage_default_folder, customLabel),
                            selected = value.value == "external",
                            detail =
                                customTarget
                                    ?.freeBytes
                                    ?.takeIf { it >= 0 }
                                    ?.let { stringResource(R.string.storage_default_folder_free, gb(it)) }
                                    ?: stringResource(R.string.storage_default_folder_missing),
                        ) {
                            // With a resolved customTarget, the click selects "external" directly.
                            // When it is null, the click instead reopens the folder chooser with
                            // the current path and detected target.
                            if (customTarget != null) defaultStorageGroupPick(ctx, value, open, "external")
                            else defaultStorageGroupChooseFolder(
                                customPath,
                                detected,
                                pickFolder,
                                ctx,
                                open,
                            )
                        }
                    }
                    // This item is always unselected, because it triggers an action rather than
                    // reflecting a stored choice.
                    MenuItem(
                        stringResource(R.string.storage_default_choose_folder),
                        selected = false,
                        detail = stringResource(R.string.storage_default_choose_folder_detail),
                    ) {
                        defaultStorageGroupChooseFolder(
                            customPath,
                            detected,
                            pickFolder,
                            ctx,
                            open,
                        )
                    }
                } else {
                    // Reached when there is neither a detected target nor a custom path. The item
                    // can still appear selected if value is already "external", yet clicking it
                    // opens the folder chooser rather than selecting.
                    MenuItem(
                        stringResource(R.string.storage_default_external),
                        selected = value.value == "external",
                        detail = stringResource(R.string.storage_default_choose_folder_detail),
                    ) {
                        defaultStorageGroupChooseFolder(
                            customPath,
                            detected,
                            pickFolder,
                            ctx,
                            open,
                        )
                    }
                }
            }
        }
    }
}
