/*
 * Shows a sign-in dialog where the user enters an API key. The field is filled from the clipboard
 * when the dialog opens, and again on each resume while it is still blank. Submitting trims the
 * key and checks it with ItchAuth.verify on a worker thread. A null result marks the key as
 * rejected; otherwise the key and the returned identity are saved, the dialog closes, and store
 * state and the owned library are refreshed. The busy flag blocks repeat submits and cancelling
 * while verification runs.
 */
package com.taldevik.launcher.ui

import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalLifecycleOwner
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import com.taldevik.launcher.R
import com.taldevik.launcher.stores.StoresState
import com.taldevik.launcher.stores.itch.ItchApi
import com.taldevik.launcher.stores.itch.ItchAuth
import com.taldevik.launcher.stores.itch.ItchLibrary

// First key-like token from the clipboard text, if any.
private fun copiedKey(ctx: Context): String? = runCatching {
    // Any exception from reading the clipboard is caught by runCatching and gives null, as does an
    // empty clip; only the first candidate found in the text is used.
    ctx.getSystemService(ClipboardManager::class.java)
        ?.primaryClip?.getItemAt(0)?.text?.toString()
}.getOrNull()?.let { ItchAuth.candidates(it).firstOrNull() }

/** Paste-an-API-key sign-in (itch.io/user/settings/api-keys). */
@Composable
fun ItchKeyDialog(onDismiss: () -> Unit) {
    val ctx = LocalContext.current
    // The clipboard is read once, on first composition; later clipboard changes reach the field
    // only through the resume observer below.
    val key = remember { mutableStateOf(copiedKey(ctx).orEmpty()) }
    val busy = remember { mutableStateOf(false) }
    val rejected = remember { mutableStateOf(false) }
    // On return to the app (e.g. from the browser), prefill an empty field
    // from the clipboard.
    val life = LocalLifecycleOwner.current.lifecycle
    // Keyed on the lifecycle, so the observer is moved if the owner changes and is removed when
    // the dialog leaves composition.
    DisposableEffect(life) {
        val obs = LifecycleEventObserver { _, e ->
            if (e == Lifecycle.Event.ON_RESUME && key.value.isBlank()) {
                copiedKey(ctx)?.let { key.value = it }
            }
        }
        life.addObserver(obs)
        onDispose { life.removeObserver(obs) }
    }
    fun submit() {
        val k = key.value.trim()
        // Stops empty input and a second submit while one is running, for example Done pressed
        // twice.
        if (k.isEmpty() || busy.value) return
        busy.value = true; rejected.value = false
        // Verification runs on this thread, not the one that called submit; UI state changes go
        // back through StoresState.post.
        Thread({
            val who = ItchAuth.verify(k)
            if (who == null) {
                StoresState.post { busy.value = false; rejected.value = true }
            } else {
                // Saving happens on this thread before the dismiss is posted.
                ItchAuth.save(ctx, k, who)
                StoresState.post { busy.value = false; onDismiss() }
                // Sync the owned library right away.
                StoresState.refresh(ctx)
                ItchLibrary.sync(ctx, force = true)
            }
        }, "itch-key").start()
    }
    // Scrim/back cancels only when idle; while the key is being verified the
    // dialog stays open.
    val handleDismiss = onDismiss
    // Keyed on the callback, so one lambda is kept per onDismiss; busy.value is read when the
    // lambda runs, so it reflects the current state.
    val onClose = remember(handleDismiss) { { if (!busy.value) handleDismiss() } }
    GlideAlertDialog(
        onDismissRequest = onClose,
        confirmButton = {
            TextButton(onClick = ::submit, modifier = Modifier.focusGlide(CircleShape),
                enabled = key.value.isNotBlank() && !busy.value) {
                AdbText(stringResource(R.string.stores_itch_key_save))
            }
        },
        dismissButton = {
            TextButton(onClick = onDismiss, modifier = Modifier.focusGlide(CircleShape),
                enabled = !busy.value) {
                AdbText(stringResource(R.string.cancel))
            }
        },
        title = { AdbText(stringResource(R.string.stores_itch_key_title),
            style = MaterialTheme.typography.titleMedium) },
        text = {
            Column {
                // The key-page link sits below the field.
                AdbTextField(value = key.value,
                    onValueChange = { key.value = it; rejected.value = false },
                    label = stringResource(R.string.stores_itch_key),
                    keyboardType = KeyboardType.Ascii,
                    imeAction = ImeAction.Done,
                    onKeyboardAction = ::submit,
                    autoFocus = true)
                Row {
                    // Opens the keys page with ACTION_VIEW; coming back to the app then triggers
                    // the blank-field prefill.
                    TextButton(onClick = {
                        ctx.startActivity(Intent(Intent.ACTION_VIEW,
                            Uri.parse(ItchApi.KEYS_PAGE)))
                    }, modifier = Modifier.focusGlide(CircleShape)) {
                        AdbText(stringResource(R.string.stores_itch_key_link))
                    }
                }
                // Shown after a failed verify until the text is edited or a new submit starts.
                if (rejected.value) {
                    Spacer(Modifier.height(8.dp))
                    Text(stringResource(R.string.stores_itch_key_rejected),
                        color = MaterialTheme.colorScheme.error,
                        style = MaterialTheme.typography.bodySmall)
                }
            }
        })
}
