package com.pelvera.mobile.ui

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Sends a user prompt: handles App-in open commands, appends the messages, and streams the
// assistant reply in a background coroutine while syncing the thread with the server.
private fun sendPrompt(
    messages: SnapshotStateList<ChatMessageItem>,
    onOpenAppIn: (String) -> Unit,
    scope: CoroutineScope,
    attachedLabel: MutableState<String?>,
    streaming: MutableState<Boolean>,
    input: MutableState<String>,
    error: MutableState<String?>,
    onThreadUpdated: (ChatThread) -> Unit,
    activeThread: ChatThread,
    syncedServerId: MutableState<Int?>,
    onRefreshStatus: () -> Unit,
    api: XoneApiClient,
    session: AuthSession,
    selectedModel: String,
    activeFileContext: String,
    raw: String,
) {
    val clean = raw.trim()
    val attachment = attachedLabel.value
    if (clean.isBlank() && attachment == null) return
    // Blocks a second send while a reply streams, since the stream writes into the placeholder at
    // a fixed index.
    if (streaming.value) return  // Already generating
    // For example, attachment "a.pdf" with text "hi" gives "[a.pdf]\nhi", and with blank text
    // gives "[Lampiran: a.pdf]".
    val prompt = if (attachment == null) clean else if (clean.isBlank()) "[Lampiran: $attachment]" else "[${attachment}]\n${clean}"
    input.value = ""
    attachedLabel.value = null
    error.value = null

    // App-in shortcut: user asked to open / show an App-in window.
    val appTarget = detectAppInCommand(clean)
    if (appTarget != null) {
        messages.add(ChatMessageItem("user", prompt))
        val label = appTarget.replaceFirstChar { it.uppercase() }
        messages.add(ChatMessageItem("assistant", "Membuka jendela App-in: $label\u2026"))
        persistThread(messages, onThreadUpdated, activeThread, syncedServerId)
        onOpenAppIn(appTarget)
        return
    }

    messages.add(ChatMessageItem("user", prompt))
    // Taken before the empty assistant placeholder is added, so the request ends with the new user
    // prompt.
    val snapshot = messages.toList()
    messages.add(ChatMessageItem("assistant", ""))
    val assistantIdx = messages.lastIndex
    streaming.value = true
    // Saved before any network call, so the prompt and placeholder persist locally whatever
    // happens next.
    persistThread(messages, onThreadUpdated, activeThread, syncedServerId)

    scope.launch {
        // Ensure a server-synced thread exists.
        var serverId = syncedServerId.value
        // If creation fails, serverId stays null and both server appends are skipped, but the
        // reply still streams.
        if (serverId == null) {
            runCatching {
                api.createAiThread(
                    token = session.token,
                    title = prompt.take(60),
                    model = selectedModel
                )
            }.onSuccess { summary ->
                serverId = summary.id
                syncedServerId.value = summary.id
                persistThread(messages, onThreadUpdated, activeThread, syncedServerId, threadId = summary.id, title = summary.title)
            }
        }
        serverId?.let { id ->
            runCatching {
                api.appendAiThreadMessage(
                    token = session.token,
                    id = id,
                    role = "user",
                    content = prompt
                )
            }
        }

        val streamResult = runCatching {
            api.streamProChat(
                token = session.token,
                messages = snapshot,
                fileContext = activeFileContext,
                model = selectedModel,
                onDelta = { delta ->
                    val current = messages[assistantIdx]
                    messages[assistantIdx] = current.copy(content = current.content + delta)
                }
            )
        }
        if (streamResult.isSuccess) {
            val reply = messages.getOrNull(assistantIdx)?.content.orEmpty()
            // Only a non-blank reply is appended to the server thread.
            if (reply.isNotBlank()) {
                serverId?.let { id ->
                    runCatching {
                        api.appendAiThreadMessage(
                            token = session.token,
                            id = id,
                            role = "assistant",
                            content = reply
                        )
                    }
                }
            }
        }
        streamResult.onFailure { err ->
            val i = messages[assistantIdx]
            // Drops the placeholder only if nothing arrived; a partial reply stays visible beside
            // the error.
            if (i.content.isBlank()) messages.removeAt(assistantIdx)
            error.value = err.message
        }
        // Runs after both success and failure, so sending is re-enabled either way.
        streaming.value = false
        persistThread(messages, onThreadUpdated, activeThread, syncedServerId, threadId = serverId)
        onRefreshStatus()
    }
}
