/*
 * A DisposableEffectResult that does nothing, for effects with no cleanup.
 */
package com.pelvera.mobile.ui

import androidx.compose.runtime.DisposableEffectResult

class EmptyDisposable : DisposableEffectResult {
    override fun dispose() = Unit
}
