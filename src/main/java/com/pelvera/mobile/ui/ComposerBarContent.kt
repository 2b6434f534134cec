/*
 * Draws the chat composer bar from state holders, launchers and callbacks supplied by the caller,
 * and keeps no state of its own. Invoking the object shows an optional attachment chip above a row
 * with an attach menu, the text field, a mic button and a trailing button that switches between
 * voice mode and send. Every control reads the shared streaming flag, so input is locked while a
 * reply streams. The menu items and the mic only start launchers, and their results are handled by
 * those launchers' callbacks. Sending passes the holders to sendPrompt along with the text typed
 * at that moment.
 */
package com.pelvera.mobile.ui

import android.Manifest
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.CameraAlt
import androidx.compose.material.icons.filled.Description
import androidx.compose.material.icons.filled.GraphicEq
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.KeyboardVoice
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.CoroutineScope
import java.io.File

/**
 * Plain values such as selectedModel, activeFileContext and activeThread are fixed for each
 * instance, while the MutableState fields are shared with the caller, so writes made here are
 * visible there.
 */
class ComposerBarContent(
    private val attachedLabel: MutableState<String?>,
    private val onInputFocused: () -> Unit,
    private val context: Context,
    private val dictateLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    private val messages: SnapshotStateList<ChatMessageItem>,
    private val syncedServerId: MutableState<Int?>,
    private val onThreadUpdated: (ChatThread) -> Unit,
    private val activeThread: ChatThread,
    private val onOpenAppIn: (String) -> Unit,
    private val scope: CoroutineScope,
    private val api: XoneApiClient,
    private val session: AuthSession,
    private val selectedModel: String,
    private val activeFileContext: String?,
    private val onRefreshStatus: () -> Unit,
    private val showAttachMenu: MutableState<Boolean>,
    private val streaming: MutableState<Boolean>,
    private val takePictureLauncher: ManagedActivityResultLauncher<Uri, Boolean>,
    private val cameraPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val imagePicker: ManagedActivityResultLauncher<String, List<Uri>>,
    private val docPicker: ManagedActivityResultLauncher<Array<String>, List<Uri>>,
    private val pendingPhotoFile: MutableState<File?>,
    private val pendingPhotoUri: MutableState<Uri?>,
    private val error: MutableState<String?>,
    private val input: MutableState<String>,
    private val voiceStateText: MutableState<String>,
    private val voiceModeOpen: MutableState<Boolean>,
) {
    /**
     * As an operator, the instance can be called like a composable function, and each state read
     * below makes the UI recompose when that state changes.
     */
    @Composable
    operator fun invoke() {
        Column(Modifier.fillMaxWidth()) {
            // Composer: attachment chip, then a row with the attach menu, the input field,
            // the mic button and a voice-mode / send button.
            val label = attachedLabel.value
            // The chip appears only while attachedLabel is non-null, and the same value also
            // allows sending with empty text.
            if (label != null) {
                Surface(
                    Modifier.padding(start = 12.dp, end = 12.dp, top = 10.dp),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.primaryContainer,
                ) { Text(label, Modifier.padding(horizontal = 10.dp, vertical = 6.dp), fontSize = 12.sp) }
            }
            Row(
                Modifier.fillMaxWidth().padding(horizontal = 6.dp, vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box {
                    // Tapping only sets showAttachMenu, which the DropdownMenu reads as its
                    // expanded flag, and dismissing resets it.
                    IconButton(onClick = { showAttachMenu.value = true }, enabled = !streaming.value) {
                        Icon(Icons.Default.Add, contentDescription = "Lampirkan")
                    }
                    DropdownMenu(
                        expanded = showAttachMenu.value,
                        onDismissRequest = { showAttachMenu.value = false },
                    ) {
                        // Each item closes the menu before launching. Without camera permission,
                        // this click only requests it, and whether a photo is then taken depends
                        // on that launcher's result callback.
                        DropdownMenuItem(
                            text = { Text("Kamera") },
                            leadingIcon = { Icon(Icons.Default.CameraAlt, null) },
                            onClick = {
                                showAttachMenu.value = false
                                if (hasCameraPermission(context)) {
                                    // The Uri is kept in shared state rather than a local, so it
                                    // is still available when the picture result returns later.
                                    pendingPhotoUri.value = newTempPhotoUri(context, pendingPhotoFile)
                                    // The forced unwrap relies on newTempPhotoUri returning a
                                    // non-null Uri.
                                    takePictureLauncher.launch(pendingPhotoUri.value!!)
                                } else cameraPermLauncher.launch(Manifest.permission.CAMERA)
                            },
                        )
                        DropdownMenuItem(
                            text = { Text("Foto dari galeri") },
                            leadingIcon = { Icon(Icons.Default.Image, null) },
                            onClick = { showAttachMenu.value = false; imagePicker.launch("image/*") },
                        )
                        DropdownMenuItem(
                            text = { Text("Dokumen / file teks") },
                            leadingIcon = { Icon(Icons.Default.Description, null) },
                            onClick = {
                                showAttachMenu.value = false
                                docPicker.launch(arrayOf("*/*"))
                            },
                        )
                    }
                }
                // weight(1f) makes the field take whatever width the buttons leave. onInputFocused
                // runs each time the field gains focus, not when it loses it. Text beyond four
                // lines scrolls, and the transparent colors remove both the background and the
                // indicator line.
                TextField(
                    value = input.value,
                    onValueChange = { input.value = it },
                    modifier = Modifier.weight(1f).onFocusChanged { if (it.isFocused) onInputFocused() },
                    placeholder = { Text("ketik di sini") },
                    maxLines = 4,
                    enabled = !streaming.value,
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = Color.Transparent,
                        unfocusedContainerColor = Color.Transparent,
                        disabledContainerColor = Color.Transparent,
                        focusedIndicatorColor = Color.Transparent,
                        unfocusedIndicatorColor = Color.Transparent,
                        disabledIndicatorColor = Color.Transparent,
                    ),
                )
                // Speech recognition is started through dictateLauncher, and any failure message
                // from launchSpeech is written into the shared error state.
                IconButton(onClick = { launchSpeech(context, { error.value = it }, dictateLauncher) }, enabled = !streaming.value) {
                    Icon(Icons.Default.KeyboardVoice, contentDescription = "Mic")
                }
                // Text or an attachment is enough to send. For example, input "  " with a label
                // set gives true, because the blank text is ignored and the attachment counts.
                val canSend = !streaming.value && (input.value.isNotBlank() || attachedLabel.value != null)
                // The voice-mode button replaces send only when nothing is typed, nothing is
                // attached and nothing is streaming. So the send branch is disabled only while
                // streaming.
                if (input.value.isBlank() && attachedLabel.value == null && !streaming.value) {
                    // Opening voice mode also resets its status text to the prompt shown first.
                    FilledIconButton(
                        onClick = { voiceStateText.value = "Ketuk Mic untuk mulai bicara"; voiceModeOpen.value = true },
                        modifier = Modifier.size(38.dp),
                        shape = CircleShape,
                    ) { Icon(Icons.Default.GraphicEq, contentDescription = "Voice mode") }
                } else {
                    // sendPrompt receives the state holders themselves, so it can clear the input
                    // and attachment and toggle streaming. raw is read from input when the button
                    // is clicked, not when the bar was composed.
                    FilledIconButton(
                        onClick = {
                            sendPrompt(
                                messages,
                                onOpenAppIn,
                                scope,
                                attachedLabel,
                                streaming,
                                input,
                                error,
                                onThreadUpdated,
                                activeThread,
                                syncedServerId,
                                onRefreshStatus,
                                api,
                                session,
                                selectedModel,
                                activeFileContext,
                                raw = input.value,
                            )
                        },
                        modifier = Modifier.size(38.dp),
                        enabled = canSend,
                        shape = CircleShape,
                    ) {
                        // A spinner replaces the send icon while a reply streams, and in that
                        // state the button stays disabled.
                        if (streaming.value) {
                            CircularProgressIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                        } else {
                            Icon(Icons.AutoMirrored.Filled.Send, contentDescription = "Kirim")
                        }
                    }
                }
            }
        }
    }
}
