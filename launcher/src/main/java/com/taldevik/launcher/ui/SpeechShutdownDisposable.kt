/*
 * Shuts down the TextToSpeech engine when the disposable effect that returned this result is
 * disposed.
 */
package com.taldevik.launcher.ui

import android.speech.tts.TextToSpeech

import androidx.compose.runtime.DisposableEffectResult

class SpeechShutdownDisposable(
    private val speech: TextToSpeech,
) : DisposableEffectResult {
    override fun dispose() = speech.shutdown()
}
