/*
 * Stops any ongoing speech, then shuts down the TextToSpeech engine when the Compose effect is
 * disposed.
 */
package com.pelvera.mobile.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.DisposableEffectResult

class TtsEngineDisposable(private val engine: TextToSpeech) : DisposableEffectResult {
    override fun dispose() {
        engine.stop()
        engine.shutdown()
    }
}
