/*
 * Detaches the session listener from the Cast session manager when the owning Compose effect
 * leaves composition.
 */
package com.pelvera.mobile.ui

import androidx.compose.runtime.DisposableEffectResult
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession

class CastListenerDisposable(private val ctx: CastContext, private val listener: ActiveCastDeviceListener) : DisposableEffectResult {
    override fun dispose() {
        // The listener must be the same instance that was registered for CastSession.
        ctx.sessionManager.removeSessionManagerListener(listener, CastSession::class.java)
    }
}
