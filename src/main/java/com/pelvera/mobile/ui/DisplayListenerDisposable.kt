/*
 * Returned from a Compose DisposableEffect, so leaving composition unregisters this display
 * listener from the DisplayManager.
 */
package com.pelvera.mobile.ui

import android.hardware.display.DisplayManager
import androidx.compose.runtime.DisposableEffectResult

class DisplayListenerDisposable(
    private val displayManager: DisplayManager,
    private val listener: DisplayManager.DisplayListener
) : DisposableEffectResult {
    override fun dispose() {
        displayManager.unregisterDisplayListener(listener)
    }
}
