/*
 * Keeps a Compose state pointing at a presentation-category display, or null when there is none.
 */
package com.pelvera.mobile.ui

import android.hardware.display.DisplayManager
import android.view.Display
import androidx.compose.runtime.MutableState

class PresentationDisplayListener(private val displayManager: DisplayManager,
                                  private val targetDisplayState: MutableState<Display?>) : DisplayManager.DisplayListener {

    override fun onDisplayAdded(displayId: Int) {
        // The changed displayId is ignored. Each event re-queries all presentation displays and
        // takes the first one returned, so if one of two presentation displays is removed, the
        // state moves to the remaining one.
        targetDisplayState.value =
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
    }

    override fun onDisplayRemoved(displayId: Int) {
        targetDisplayState.value =
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
    }

    override fun onDisplayChanged(displayId: Int) {
        targetDisplayState.value =
            displayManager.getDisplays(DisplayManager.DISPLAY_CATEGORY_PRESENTATION).firstOrNull()
    }
}
