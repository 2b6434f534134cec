/*
 * Mirrors the Cast session lifecycle into a Compose state that holds the connected device's
 * display name. A started or resumed session sets the name, and a failed start, an end or a
 * suspension clears it to null. The starting, ending, resuming and resume-failed callbacks leave
 * the state unchanged.
 */
package com.pelvera.mobile.ui

import androidx.compose.runtime.MutableState
import com.google.android.gms.cast.framework.CastSession
import com.google.android.gms.cast.framework.SessionManagerListener

class ActiveCastDeviceListener(
    private val deviceNameState: MutableState<String?>
) : SessionManagerListener<CastSession> {

    override fun onSessionStarted(session: CastSession, sessionId: String) {
        // If the session reports no cast device, the label falls back to the generic "Chromecast"
        // text rather than null, so the UI still shows a connection.
        deviceNameState.value = session.castDevice?.friendlyName ?: "Chromecast"
    }

    override fun onSessionStarting(session: CastSession) = Unit

    override fun onSessionStartFailed(session: CastSession, error: Int) {
        deviceNameState.value = null
    }

    override fun onSessionEnding(session: CastSession) = Unit

    override fun onSessionEnded(session: CastSession, error: Int) {
        deviceNameState.value = null
    }

    override fun onSessionResumed(session: CastSession, wasSuspended: Boolean) {
        deviceNameState.value = session.castDevice?.friendlyName ?: "Chromecast"
    }

    override fun onSessionResuming(session: CastSession, sessionId: String) = Unit

    override fun onSessionResumeFailed(session: CastSession, error: Int) = Unit

    override fun onSessionSuspended(session: CastSession, reason: Int) {
        deviceNameState.value = null
    }
}
