package com.pelvera.mobile.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.runtime.MutableState
import androidx.core.content.ContextCompat
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.WebRtcAudioManager

private fun hasMicPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED

/**
 * Runs [action] now when the microphone is allowed. Otherwise the action waits in
 * [pendingAudioAction] while the permission is asked; the launcher's callback runs it once allowed
 * and sets [micPermissionError] on refusal.
 */
internal fun runWithMicPermission(
    context: Context,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    micPermissionError: MutableState<Boolean>,
    pendingAudioAction: MutableState<(() -> Unit)?>,
    action: () -> Unit,
) {
    if (hasMicPermission(context)) {
        micPermissionError.value = false
        action()
    } else {
        pendingAudioAction.value = action
        micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}

/**
 * Starts a call that takes the microphone for itself (the call screen): the Comms tab's own call is
 * hung up first, so two calls never hold the microphone at once. Without the permission the call
 * is not started, the refusal is reported and the permission is asked for the next attempt.
 */
internal fun executeCallWithAudioGuard(
    context: Context,
    aiSilent: Boolean,
    rtcManager: WebRtcAudioManager,
    micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    session: AuthSession?,
    onPermReady: () -> Unit,
    onPermDenied: () -> Unit,
    startCall: () -> Unit,
) {
    // Without a signed-in user there is no one to call as.
    if (session == null) return
    if (hasMicPermission(context)) {
        onPermReady()
        rtcManager.endCall()
        startCall()
    } else {
        onPermDenied()
        micPermLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }
}
