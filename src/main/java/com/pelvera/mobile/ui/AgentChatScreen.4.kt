package com.pelvera.mobile.ui

import android.app.Activity
import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

// sendPrompt and persistThread are declared elsewhere in this file.

fun onSampleSelected(
    sample: String,
    messages: SnapshotStateList<ChatMessageItem>,
    onOpenAppIn: (String) -> Unit,
    scope: CoroutineScope,
    attachedLabel: MutableState<String?>,
    streaming: MutableState<Boolean>,
    input: MutableState<String>,
    error: MutableState<String?>,
    onThreadUpdated: (ChatThread) -> Unit,
    thread: ChatThread,
    syncedServerId: MutableState<String?>,
    onRefreshStatus: () -> Unit,
    client: XoneApiClient,
    session: AuthSession,
    selectedModel: String,
    fileContext: String?,
) {
    sendPrompt(messages, onOpenAppIn, scope, attachedLabel, streaming, input, error, onThreadUpdated, thread, syncedServerId, onRefreshStatus, client, session, selectedModel, fileContext, sample)
}

fun handleVoiceResult(
    messages: SnapshotStateList<ChatMessageItem>,
    scope: CoroutineScope,
    voiceStateText: MutableState<String>,
    streaming: MutableState<Boolean>,
    onThreadUpdated: (ChatThread) -> Unit,
    thread: ChatThread,
    syncedServerId: MutableState<String?>,
    onRefreshStatus: () -> Unit,
    client: XoneApiClient,
    session: AuthSession,
    fileContext: String,
    selectedModel: String,
    ttsReady: MutableState<Boolean>,
    ttsEngine: MutableState<TextToSpeech?>,
    result: ActivityResult,
) {
    // A cancelled or empty recognition result leaves the chat unchanged.
    if (result.resultCode == Activity.RESULT_OK) {
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
        if (!spoken.isNullOrBlank()) {
            voiceStateText.value = "Menjawab: \"$spoken\""
            messages.add(ChatMessageItem(role = "user", content = spoken))
            // The request copy is taken before the empty assistant placeholder is added, so the
            // placeholder is never sent to the gateway.
            val requestMessages = messages.toList()
            messages.add(ChatMessageItem(role = "assistant", content = ""))
            // Every stream callback and the final result write to this fixed index, which assumes
            // nothing is inserted or removed from messages while the stream runs.
            val assistantIndex = messages.lastIndex
            streaming.value = true
            // Persisting here stores the user turn and the placeholder before the network call
            // starts.
            persistThread(messages, onThreadUpdated, thread, syncedServerId)
            scope.launch {
                try {
                    val answer = client.chatAiGatewayStream(
                        baseUrl = session.baseUrl,
                        token = session.token,
                        messages = requestMessages,
                        activeFile = fileContext.takeIf { session.aiEnableFileContext && it.isNotBlank() },
                        model = selectedModel.takeIf { it.isNotBlank() },
                        onStart = { model ->
                            messages[assistantIndex] = ChatMessageItem(role = "assistant", content = "Berpikir", model = model)
                        },
                        onDelta = { full, model ->
                            messages[assistantIndex] = ChatMessageItem(role = "typing", content = full, model = model)
                        },
                    )
                    // Replaces the last "typing" item with a final "assistant" item, so a finished
                    // reply never keeps the typing role.
                    messages[assistantIndex] = ChatMessageItem(role = "assistant", content = answer.message, model = answer.model)
                    if (session.aiEnableTts && ttsReady.value) {
                        voiceStateText.value = "Bicara..."
                        // QUEUE_FLUSH drops any speech still queued, so only the latest answer is
                        // spoken.
                        ttsEngine.value?.speak(answer.message, TextToSpeech.QUEUE_FLUSH, null, "voice-answer")
                    }
                } catch (error: Exception) {
                    // The error text is cut to 160 characters; a null exception message falls back
                    // to the fixed hint.
                    messages[assistantIndex] = ChatMessageItem(
                        role = "assistant",
                        content = "Voice gagal diproses: ${error.message?.take(160) ?: "cek backend atau model AI aktif."}",
                        model = "Local fallback",
                    )
                } finally {
                    // Runs on success and failure alike, so the streaming flag is always cleared
                    // and the finished or failed reply is persisted.
                    streaming.value = false
                    persistThread(messages, onThreadUpdated, thread, syncedServerId)
                    onRefreshStatus()
                }
            }
        }
    }
}

private fun queryDisplayName(context: Context, uri: Uri): String {
    var name = "Attachment"
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        // getColumnIndex returns -1 when the column is absent, so the default name is kept.
        if (cursor.moveToFirst() && nameColumn >= 0) {
            name = cursor.getString(nameColumn) ?: name
        }
    }
    return name
}

// Reads the name and size of a content URI and, for text-like files, its text.
private fun readOfficeFileFromUri(context: Context, uri: Uri): OpenedOfficeFile {
    var name = "Document"
    var size = 0L
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            if (nameColumn >= 0) name = cursor.getString(nameColumn) ?: name
            // Size stays 0 when the provider has no size column.
            if (sizeColumn >= 0) size = cursor.getLong(sizeColumn)
        }
    }
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // File extensions also count, for text files whose provider reports a non-text MIME type.
    val textLike = mime.startsWith("text/") ||
        name.endsWith(".md", ignoreCase = true) ||
        name.endsWith(".txt", ignoreCase = true) ||
        name.endsWith(".csv", ignoreCase = true) ||
        name.endsWith(".json", ignoreCase = true)
    val textPreview = if (textLike) {
        // Any read failure yields a null preview instead of an exception; the whole file is read
        // into memory.
        runCatching {
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
    } else {
        null
    }
    return OpenedOfficeFile(
        name = name,
        mimeType = mime,
        sizeBytes = size,
        textPreview = textPreview,
        uri = uri,
    )
}
