/*
 * Launches a coroutine that streams a chat reply from the API into one assistant slot of an
 * observable message list, growing that message as pieces arrive. On success the finished text
 * goes to the text-to-speech engine if it is ready. On failure an empty placeholder is dropped and
 * the error text shown. Either way, streaming is then cleared, the thread persisted and status
 * refreshed, in that order.
 */
package com.pelvera.mobile.ui

import android.speech.tts.TextToSpeech
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// Streams the reply into the assistant message and speaks it once done if TTS is ready.
private fun runVoiceQuery(
    coroutineScope: CoroutineScope,
    api: XoneApiClient,
    session: AuthSession,
    snapshot: List<ChatMessageItem>,
    activeFileContext: String?,
    selectedModel: String?,
    messages: SnapshotStateList<ChatMessageItem>,
    assistantIdx: Int,
    ttsReady: MutableState<Boolean>,
    voiceStateText: MutableState<String?>,
    ttsEngine: MutableState<TextToSpeech?>,
    streaming: MutableState<Boolean>,
    onThreadUpdated: (ChatThread) -> Unit,
    activeThread: ChatThread,
    syncedServerId: MutableState<Int?>,
    onRefreshStatus: () -> Unit
) {
    coroutineScope.launch {
        runCatching {
            // Each delta replaces the item at assistantIdx with a copy whose content is extended,
            // so the state list registers a change; for example "Hel" plus "lo" becomes "Hello".
            api.streamProChat(session.token, snapshot, activeFileContext, selectedModel) { delta ->
                val cur = messages[assistantIdx]
                messages[assistantIdx] = cur.copy(content = cur.content + delta)
            }
        }.onSuccess {
            val reply = messages[assistantIdx].content
            if (ttsReady.value && reply.isNotBlank()) {
                voiceStateText.value = "Berbicara…"
                // QUEUE_FLUSH drops any speech still queued before this reply.
                ttsEngine.value?.speak(reply, TextToSpeech.QUEUE_FLUSH, null, "xone_voice")
            }
        }.onFailure {
            // The slot is removed only when nothing arrived, so a partial reply stays visible.
            if (messages[assistantIdx].content.isBlank()) {
                messages.removeAt(assistantIdx)
            }
            voiceStateText.value = it.message ?: "Gagal memproses suara"
        }
        streaming.value = false
        persistThread(messages, onThreadUpdated, activeThread, syncedServerId)
        onRefreshStatus()
    }
}
