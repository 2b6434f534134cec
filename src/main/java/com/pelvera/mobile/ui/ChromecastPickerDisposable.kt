/*
 * Tears down Chromecast route discovery when the picker's Compose effect is disposed. It removes
 * the media router callback, removes the session listener if a Cast context was obtained, and
 * releases the Wi-Fi multicast lock.
 */
package com.pelvera.mobile.ui

import android.net.wifi.WifiManager.MulticastLock
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.DisposableEffectScope
import androidx.compose.runtime.MutableState
import androidx.mediarouter.media.MediaRouter
import com.google.android.gms.cast.framework.CastContext
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

class ChromecastPickerDisposable(
    private val mediaRouter: MediaRouter,
    private val mrCallback: MediaRouter.Callback,
    private val sessionListener: SessionManagerListener<CastSession>,
    private val disposableEffectScope: DisposableEffectScope,
    private val castContextState: MutableState<CastContext?>,
    private val multicastLock: MulticastLock?
) : DisposableEffectResult {
    override fun dispose() {
        mediaRouter.removeCallback(mrCallback)
        // Skipped when the state holds no CastContext.
        castContextState.value?.sessionManager?.removeSessionManagerListener(sessionListener, CastSession::class.java)
        // Releasing the lock may throw; failures are ignored on dispose
        runCatching {
            // The isHeld check means a missing lock or an already released lock is left alone
            // instead of being released again.
            if (multicastLock?.isHeld == true) multicastLock.release()
        }
    }
}
