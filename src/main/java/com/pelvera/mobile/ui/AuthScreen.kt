package com.pelvera.mobile.ui

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.compose.runtime.MutableState
import com.pelvera.mobile.data.XoneApiClient

private suspend fun launchTelegramLogin(
    api: XoneApiClient,
    pendingSessionId: MutableState<String>,
    deepLink: MutableState<String>,
    ctx: Context,
    error: MutableState<String?>,
    busy: MutableState<Boolean>,
) {
    // A failed start call only sets error text; session and link values stay unchanged.
    runCatching { api.startTelegramLogin() }
        .onSuccess { start ->
            pendingSessionId.value = start.sessionId
            deepLink.value = start.deepLink
            // Failing to open the deep link is ignored.
            runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(start.deepLink))) }
        }
        .onFailure { error.value = it.message }
    // Runs after either outcome, so busy is always cleared.
    busy.value = false
}
