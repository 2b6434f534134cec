/*
 * Runs the startup work for a stored session. It first records an app open, then refreshes the AI
 * gateway status. Finally it replaces the drawer's threads with the server's thread list.
 */
package com.pelvera.mobile

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import kotlinx.coroutines.CoroutineScope

internal suspend fun syncSession(
    api: XoneApiClient,
    sessionState: MutableState<AuthSession?>,
    scope: CoroutineScope,
    aiStatus: MutableState<AiGatewayStatus?>,
    threads: SnapshotStateList<ChatThread>,
) {
    val active = sessionState.value ?: return
    // Without both a session and a token, no calls are made.
    val token = active.token ?: return
    // A failed open-tracking call is dropped; the status and the thread load go on.
    runCatching { api.trackMobileOpen(token) }
    refreshAiStatus(scope, api, aiStatus, token)
    // If listing fails, the current threads stay as they are.
    runCatching { api.listAiThreads(token) }.onSuccess { list ->
        val mapped = list.map { s -> ChatThread(
            id = "srv-${s.id}",
            title = s.title,
            messages = emptyList(),
            serverId = s.id
        ) }
        // Clearing first replaces the list as a whole, so threads that are only on the device are
        // dropped.
        threads.clear()
        threads.addAll(mapped)
    }
}
