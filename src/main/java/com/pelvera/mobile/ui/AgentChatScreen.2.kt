package com.pelvera.mobile.ui

import android.content.Intent
import android.net.Uri
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.KeyboardVoice
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.pelvera.mobile.R
import com.pelvera.mobile.data.ChatMessageItem
import kotlinx.coroutines.launch
import java.io.IOException
import java.util.Locale
import java.util.UUID

@Composable
fun AgentChatScreen(
    api: XoneApi,
    activeThread: ChatThread,
    entitlement: AgentEntitlement?,
    pendingDraft: String?,
    onThreadUpdated: (ChatThread) -> Unit,
    onReauth: () -> Unit,
    onOpenDrawer: () -> Unit,
    onMinimize: () -> Unit,
    onOpenApp: (String) -> Unit,
    onOpenFile: (OpenedOfficeFile) -> Unit,
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // The list is rebuilt from the thread only when the thread id changes. A new ChatThread object
    // with the same id keeps the local list as it is.
    val messages = remember(activeThread.id) {
        mutableStateListOf<ChatMessageItem>().apply { addAll(activeThread.messages) }
    }
    // Track server-side dbThreadId/threadId when sync helper creates one
    var syncedServerId by remember(activeThread.id) { mutableStateOf(activeThread.serverId) }
    // ── Thread persistence helper ─────────────────────────────────────────
    // Called with optional overrideServerId when a brand-new server thread is created
    fun persistThread(overrideServerId: Int? = syncedServerId, overrideTitle: String? = null) {
        val firstUserMsg = messages.firstOrNull { it.role == "user" }?.content ?: ""
        // The 36-character cut applies to the first user message or "New Chat". overrideTitle is
        // used as given, so callers shorten it themselves.
        val title = overrideTitle ?: firstUserMsg.ifBlank { "New Chat" }.take(36)
        onThreadUpdated(activeThread.copy(
            title = title,
            messages = messages.toList(),
            updatedAt = System.currentTimeMillis(),
            serverId = overrideServerId,
        ))
    }
    var input by remember { mutableStateOf("") }
    var streaming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf("") }
    var showAttachment by remember { mutableStateOf(false) }
    var showAttachMenu by remember { mutableStateOf(false) }   // + popup: file / foto
    var attachedLabel by remember { mutableStateOf("") }
    // Holds the content URI from TakePicture; plain remember{} since Uri is not saveable
    var pendingPhotoUri by remember { mutableStateOf<android.net.Uri?>(null) }
    var pendingPhotoFile by remember { mutableStateOf<java.io.File?>(null) }
    
    var voiceModeOpen by remember { mutableStateOf(false) }
    var voiceStateText by remember { mutableStateOf("Standby...") }
    var ttsReady by remember { mutableStateOf(false) }
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }
    val listState = rememberLazyListState()

    // Each context gets one engine, which is shut down on dispose so the TTS service connection is
    // not leaked.
    DisposableEffect(context) {
        val engine = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
        engine.language = Locale.getDefault()
        ttsEngine = engine
        onDispose { engine.shutdown() }
    }

    // The effect is keyed on list size and streaming. Appending chunks to an existing message
    // keeps the size the same, so it scrolls when an item is added or a stream starts or ends, not
    // on every chunk.
    LaunchedEffect(messages.size, streaming) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    // ── Speech-to-text ────────────────────────────────────────────────────
    fun launchSpeech(launcher: ActivityResultLauncher<Intent>) {
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_prompt))
        }
        // launch throws when no speech recognizer activity exists, and that is reported through
        // error.
        runCatching { launcher.launch(intent) }
            .onFailure { error = context.getString(R.string.speech_unavailable) }
    }

    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // Only the top recognition result is used. It is appended after a space when the input
        // already holds text.
        if (!spoken.isNullOrBlank()) input = if (input.isBlank()) spoken else "$input $spoken"
    }

    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri -> onOpenFile(readOfficeFileFromUri(context, uri)) }
    }

    // ── Gallery picker (handles multiple files) ───────────────────────────
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        for (uri in uris) {
            val parsed = readOfficeFileFromUri(context, uri)
            onOpenFile(parsed)
        }
    }

    // ── Camera (TakePicture) ──────────────────────────────────────────────

    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val imageUri = pendingPhotoUri
        val imageFile = pendingPhotoFile
        // A cancelled or failed capture (success false) does nothing and shows no error.
        if (success && imageUri != null) {
            val bmp = runCatching {
                context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                    val raw = android.graphics.BitmapFactory.decodeStream(inputStream)
                    if (raw != null && (raw.width > 1600 || raw.height > 1600)) {
                        // The longest side is brought down to 1600 px, keeping the aspect ratio.
                        // For example, 4000×3000 uses scale 0.4 and becomes 1600×1200.
                        val scale = 1600f / maxOf(raw.width, raw.height)
                        android.graphics.Bitmap.createScaledBitmap(
                            raw,
                            (raw.width * scale).toInt(),
                            (raw.height * scale).toInt(),
                            true,
                        )
                    } else raw
                }
            }.getOrNull()

            if (bmp != null) {
                val name = imageFile?.name ?: "Camera_${System.currentTimeMillis()}.jpg"
                // File.length() returns 0 for a missing file, and a null file also gives 0.
                val size = imageFile?.length() ?: 0L
                onOpenFile(
                    OpenedOfficeFile(
                        name = name,
                        mimeType = "image/jpeg",
                        sizeBytes = size,
                        preview = null,
                        bitmap = bmp,
                        isImage = true,
                        rawUri = imageUri,
                    ),
                )
            } else {
                error = "Gagal memuat hasil foto kamera."
            }
        }
    }

    // Creates a cache file, exposes it through the FileProvider and starts the camera on it
    fun launchCameraCapture() {
        // This also catches getUriForFile failing when the authority or cache path is not
        // configured for the FileProvider.
        runCatching {
            val photoFile = java.io.File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            val photoUri = androidx.core.content.FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", photoFile,
            )
            // Both values are stored before launching because the TakePicture callback reads them,
            // not the local variables.
            pendingPhotoFile = photoFile
            pendingPhotoUri = photoUri
            takePictureLauncher.launch(photoUri)
        }.onFailure {
            error = "Gagal membuka kamera: ${it.message}"
        }
    }

    // Permission launcher for CAMERA
    val cameraPermLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        if (granted) {
            // A denied permission does nothing and no error is shown.
            launchCameraCapture()
        }
    }

    fun openCameraWithPermission() {
        val hasPerm = androidx.core.content.ContextCompat.checkSelfPermission(
            context, android.Manifest.permission.CAMERA,
        ) == android.content.pm.PackageManager.PERMISSION_GRANTED

        if (hasPerm) {
            launchCameraCapture()
        } else {
            cameraPermLauncher.launch(android.Manifest.permission.CAMERA)
        }
    }

    LaunchedEffect(pendingDraft) {
        // A draft only fills an empty input, so text the user is typing is never overwritten.
        if (!pendingDraft.isNullOrBlank() && input.isBlank()) {
            input = pendingDraft
        }
    }

    // Maps an "open <app>" style prompt to an app key, or null when it is a normal prompt
    fun detectAppInCommand(prompt: String): String? {
        // Locale.ROOT keeps lowercasing independent of the device language, so the ASCII keywords
        // below still match under locales with special casing rules.
        val normalizedPrompt = prompt.lowercase(Locale.ROOT).trim()
        // The first matching branch wins, and a match can be anywhere in the text. A prompt
        // holding both "buka office" and "buka file" opens "office", and any sentence mentioning
        // "whiteboard" opens it too.
        return when {
            normalizedPrompt.contains("buka office") ||
                normalizedPrompt.contains("open office") ||
                normalizedPrompt.contains("whiteboard") -> "office"
            normalizedPrompt.contains("buka explorer") ||
                normalizedPrompt.contains("open explorer") ||
                normalizedPrompt.contains("buka file") ||
                normalizedPrompt.contains("pilih file") -> "explorer"
            normalizedPrompt.contains("buka briefing") ||
                normalizedPrompt.contains("open briefing") -> "briefing"
            normalizedPrompt.contains("buka comms") ||
                normalizedPrompt.contains("open comms") -> "comms"
            else -> null
        }
    }

    fun send() {
        // The latest "file" message is put in front of every send, not only the first one after
        // attaching, and the two parts are joined by a blank line. For example, file text "Q3
        // totals" and input "summarize" send "Q3 totals\n\nsummarize". With a file message
        // present, a blank input still produces non-blank content and is sent.
        val fileContext = messages.lastOrNull { it.role == "file" }?.content
        val content = listOfNotNull(fileContext, input.trim().takeIf { it.isNotBlank() })
            .joinToString("\n\n")
            .trim()
        // Sends are ignored while streaming is true. It only becomes true once the server thread
        // id is known.
        if (content.isBlank() || streaming) return
        error = ""
        input = ""
        showAttachment = false
        attachedLabel = ""
        // App detection runs on the combined text, so words inside the attached file context can
        // also open an app.
        val appCommand = detectAppInCommand(content)
        // An app command never contacts the server and does not call persistThread; the two
        // messages exist only in the local list.
        if (appCommand != null) {
            messages.add(ChatMessageItem(role = "user", content = content))
            messages.add(ChatMessageItem(role = "assistant", content = "Membuka aplikasi ${appCommand.uppercase(Locale.ROOT)}."))
            onOpenApp(appCommand)
            return
        }
        messages.add(ChatMessageItem(role = "user", content = content))
        val loadingMsgId = UUID.randomUUID().toString()
        messages.add(ChatMessageItem(id = loadingMsgId, role = "assistant", content = "XONE AI sedang berpikir..."))
        // The server id is read before the coroutine starts. Sends made before a new thread id is
        // stored each create their own server thread.
        val builtThreadId = syncedServerId
        scope.launch {
            // ── Sync: ensure server thread exists before sending ──────────────
            val threadId: Int = builtThreadId ?: runCatching {
                val dto = api.createAgentThread(titleHint = content.take(36))
                val id = dto.threadId ?: dto.dbThreadId
                syncedServerId = id
                // The new id is passed explicitly because persistThread's default argument would
                // read syncedServerId again, not this local value.
                persistThread(overrideServerId = id, overrideTitle = content.take(36))
                id
            }.getOrNull() ?: return@launch

            // ── Stream AI response ────────────────────────────────────────────
            streaming = true
            
            // A failed event does not stop collection. Later events keep appending, and only the
            // last failure is kept for the check after the loop.
            var streamError: Throwable? = null
            api.streamAgentMessage(threadId, content).collect { eventResult ->
                eventResult.fold(
                    onSuccess = { event ->
                        val index = messages.indexOfFirst { it.id == loadingMsgId }
                        if (index >= 0) {
                            val msg = messages[index]
                            val newContent = msg.content + event.content
                            messages[index] = msg.copy(content = newContent)
                            // The thread is persisted after every chunk, so onThreadUpdated runs
                            // once for each streamed event.
                            persistThread(overrideServerId = threadId)
                        }
                    },
                    onFailure = { throwable ->
                        streamError = throwable
                    }
                )
            }

            // ── Sync: persist after successful send ───────────────────────────
            if (streamError != null) {
                // On error the placeholder and any text already streamed into it are removed. The
                // user message stays.
                messages.removeIf { it.id == loadingMsgId }
                val connectionError = streamError!!.isAgentConnectionError()
                error = if (connectionError) {
                    context.getString(R.string.agent_connection_retry)
                } else {
                    streamError!!.message ?: streamError!!.javaClass.simpleName
                }
                // A 401 clears the stored credentials and hands control to onReauth, after the
                // error text has been set.
                if ((streamError as? ApiException)?.code == 401) {
                    XoneAuthStore(context).clear()
                    onReauth()
                }
            } else {
                persistThread(overrideServerId = threadId)
            }
            // This is reached on both the success and the error path, so streaming never stays
            // true after the stream completes.
            streaming = false
        }
    }

    fun speak(text: String) {
        // Calls before the engine reports SUCCESS are dropped. QUEUE_FLUSH plus stop() means a new
        // request cuts off the current speech.
        if (!ttsReady) return
        ttsEngine?.stop()
        ttsEngine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
    }

    if (voiceModeOpen) {
        VoiceModeOverlay(
            onClose = { voiceModeOpen = false; ttsEngine?.stop() },
            onSpeechResult = { text ->
                if (text.isNotBlank()) {
                    if (input.isBlank()) input = text else input = "$input $text"
                    // A voice result is sent at once; there is no chance to edit it. The overlay
                    // stays open until onClose runs.
                    send()
                }
            },
            entitlement = entitlement
        )
    }

    Column(modifier = Modifier.fillMaxSize()) {
        XoneChatHeader(
            activeThread = activeThread,
            entitlement = entitlement,
            onOpenDrawer = onOpenDrawer,
            onMinimize = onMinimize,
        )

        LazyColumn(
            state = listState,
            modifier = Modifier.weight(1f).fillMaxWidth().padding(horizontal = 16.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            contentPadding = PaddingValues(bottom = 16.dp),
        ) {
            items(messages) { message ->
                MessageBubble(message = message, onSpeak = ::speak)
            }
        }

        if (error.isNotBlank()) {
            BoxWithConstraints(modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp)) {
                Text(
                    error,
                    modifier = Modifier.widthIn(max = maxWidth * 0.8f),
                    color = Color(0xFFFF5A5A),
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
        }

        if (showAttachment) {
            XoneAttachmentTray(
                attachedLabel = attachedLabel,
                onClose = { showAttachment = false },
                onFilePicker = { filePicker.launch(arrayOf("*/*")) },
                onOpenImage = onOpenFile,
                onGalleryPicker = { galleryPicker.launch("image/*") },
            )
        }

        // ── Input bar ─────────────────────────────────────────────────────────
        XoneChatInputBar(
            input = input,
            streaming = streaming,
            voiceAvailable = RecognizerIntent.getVoiceDetailsIntent(context)?.resolveActivity(context.packageManager) != null,
            showAttachMenu = showAttachMenu,
            onAttachClick = { showAttachMenu = true },
            onDismissAttachMenu = { showAttachMenu = false },
            onCameraOpen = {
                showAttachMenu = false
                openCameraWithPermission()
            },
            onGalleryOpen = {
                showAttachMenu = false
                galleryPicker.launch("image/*")
            },
            onSpeak = { launchSpeech(speechLauncher) },
            onInputChange = { input = it },
            onVoiceMode = { voiceModeOpen = true },
            onFilePicker = {
                showAttachMenu = false
                filePicker.launch(arrayOf("*/*"))
            },
            onSend = ::send,
        )
    }
}

private fun readOfficeFileFromUri(context: android.content.Context, uri: Uri): OpenedOfficeFile {
    // Default name/size if query or openInputStream fails
    var name = "unknown_file"
    var type = context.contentResolver.getType(uri) ?: "*/*"
    var size = 0L
    
    // Attempt to extract metadata
    context.contentResolver.query(uri, arrayOf(android.provider.OpenableColumns.DISPLAY_NAME, android.provider.OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(android.provider.OpenableColumns.DISPLAY_NAME)
            if (nameIndex != -1) name = cursor.getString(nameIndex)
            val sizeIndex = cursor.getColumnIndex(android.provider.OpenableColumns.SIZE)
            if (sizeIndex != -1) size = cursor.getLong(sizeIndex)
        }
    }

    // For images we read via InputStream directly and downsample on read so the bytes
    // we send to the agent are bounded.
    if (type.startsWith("image/")) {
        runCatching {
            val bmp = context.contentResolver.openInputStream(uri)?.use { input ->
                val raw = android.graphics.BitmapFactory.decodeStream(input)
                if (raw == null) {
                    null
                } else if (raw.width > 1024 || raw.height > 1024) {
                    // The longest side is capped at 1024 px. For example, 3000×2000 uses scale
                    // 0.3413 and becomes 1024×682. A stream that does not decode still returns an
                    // image entry with a null bitmap.
                    val scale = 1024f / maxOf(raw.width, raw.height)
                    android.graphics.Bitmap.createScaledBitmap(
                        raw,
                        (raw.width * scale).toInt(),
                        (raw.height * scale).toInt(),
                        true
                    )
                } else {
                    raw
                }
            }
            // This return leaves the whole function. The return below is reached only when reading
            // or decoding throws.
            return OpenedOfficeFile(
                name = name,
                mimeType = type,
                sizeBytes = size,
                preview = null,
                bitmap = bmp,
                isImage = true,
                rawUri = uri
            )
        }
        // Reading the stream failed: return the file without a bitmap.
        return OpenedOfficeFile(name = name, mimeType = type, sizeBytes = size, preview = null)
    }
    
    // For documents keep at most the first 1MB.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: ByteArray(0)
    val maxBytes = 1024 * 1024
    // The 1 MiB cap is 1,048,576 bytes.
    val truncated = bytes.take(maxBytes).toByteArray()
    
    val attachment = when {
        type.startsWith("image/") -> {
            val bmp = android.graphics.BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            OpenedOfficeFile(name, type, size, preview = null, bitmap = bmp, isImage = true, rawUri = uri)
        }
        type == "application/pdf" || type.startsWith("application/") -> {
            OpenedOfficeFile(name, type, size, preview = null, base64Document = android.util.Base64.encodeToString(truncated, android.util.Base64.NO_WRAP))
        }
        else -> {
            OpenedOfficeFile(name, type, size, preview = String(truncated))
        }
    }
    return attachment
}

@Composable
private fun MessageBubble(
    message: ChatMessageItem,
    onSpeak: (String) -> Unit,
) {
    val isUser = message.role == "user"
    // Both "system" and "file" messages are shown as a small grey label, without a bubble or the
    // read-aloud button.
    val isSystem = message.role == "system" || message.role == "file"
    // Turn whitespace gaps between paragraphs into real paragraphs.
    // Must be called unconditionally to respect Compose's slot table invariants.
    val formattedContent = remember(message.content) {
        if (isSystem || isUser) message.content else formatAgentContent(message.content)
    }

    if (isSystem) {
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.CenterStart) {
            Text(
                text = message.content,
                color = Color.LightGray.copy(alpha = 0.62f),
                style = MaterialTheme.typography.labelSmall,
                fontSize = 10.sp,
            )
        }
        return
    }

    BoxWithConstraints(modifier = Modifier.fillMaxWidth()) {
        Box(
            contentAlignment = if (isUser) Alignment.CenterEnd else Alignment.CenterStart,
            modifier = Modifier.fillMaxWidth(),
        ) {
            Column(
                modifier = Modifier
                    .widthIn(max = maxWidth * 0.95f)
                    .padding(horizontal = 16.dp),
                horizontalAlignment = if (isUser) Alignment.End else Alignment.Start,
            ) {
                // User bubble — Xone red pill, RIGHT-aligned
                if (isUser) {
                    Box(
                        modifier = Modifier
                            .clip(
                                RoundedCornerShape(
                                    topStart = 22.dp, topEnd = 6.dp,
                                    bottomStart = 22.dp, bottomEnd = 22.dp,
                                )
                            )
                            .background(XoneUserBubble)
                            .padding(horizontal = 14.dp, vertical = 11.dp)
                    ) {
                        if (message.image != null) {
                            // Show attached image for user messages
                            Column {
                                Image(
                                    bitmap = message.image.asImageBitmap(),
                                    contentDescription = "Attached image",
                                    contentScale = ContentScale.Fit,
                                    modifier = Modifier
                                        .heightIn(max = 220.dp)
                                        .widthIn(max = 260.dp)
                                        .clip(RoundedCornerShape(12.dp)),
                                )
                                if (message.content.isNotBlank()) {
                                    Spacer(Modifier.height(6.dp))
                                    Text(
                                        text = message.content,
                                        color = XoneText,
                                        style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
                                    )
                                }
                            }
                        } else {
                            Text(
                                text = message.content,
                                color = XoneText,
                                style = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp),
                            )
                        }
                    }
                    // User messages end here, so they get neither the markdown rendering nor the
                    // read-aloud button.
                    return@Column
                }

                // Assistant bubble — transparent, no horizontal indent, reading font 15sp.
                Box(
                    modifier = Modifier
                        .padding(horizontal = 0.dp, vertical = 4.dp),
                ) {
                    Column {
                        val markdownColor = XoneText
                        val markdownStyle = MaterialTheme.typography.bodyMedium.copy(lineHeight = 22.sp, fontSize = 15.sp)

                        // Use the dedicated markdown renderer
                        ChatMarkdownText(formattedContent, color = markdownColor, style = markdownStyle)

                        if (message.usage != null) {
                            Spacer(Modifier.height(2.dp))
                            Text(
                                "${message.usage.totalTokens()} tokens · ${message.usage.costUsd?.let { "$${"%.4f".format(Locale.US, it)}" } ?: "usd n/a"}",
                                color = Color.LightGray.copy(alpha = 0.62f),
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
                // The raw content is spoken, not the formatted text.
                TextButton(onClick = { onSpeak(message.content) }) {
                    Text("Baca", color = XoneText, style = MaterialTheme.typography.labelMedium, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
internal fun ChatMarkdownText(text: String, color: Color, style: androidx.compose.ui.text.TextStyle) {
    Text(text = formatMarkdown(text, color), style = style)
}

private fun formatMarkdown(text: String, color: Color): androidx.compose.ui.text.AnnotatedString {
    // Pattern breakdown:
    //   1. `inline code`
    //   2. **bold**
    //   3. [label](url)
    val pattern = Regex(
        """(`([^`]*)`)|(\*\*([^*]+)\*\*)|(\[([^\]]+)\]\(([^)]+)\))"""
    )
    val redColor = XoneRed
    return buildAnnotatedString {
        var pos = 0
        pattern.findAll(text).forEach { match ->
            append(text.substring(pos, match.range.first))
            when {
                match.groups[2]?.value != null -> {
                    // inline code
                    withStyle(SpanStyle(background = Color(0xFF0A1A2A), fontFamily = FontFamily.Monospace, color = redColor)) {
                        append(match.groups[2]!!.value)
                    }
                }
                match.groups[4]?.value != null -> {
                    // **bold**
                    withStyle(SpanStyle(fontWeight = FontWeight.Bold, color = color)) {
                        append(match.groups[4]!!.value)
                    }
                }
                match.groups[6]?.value != null && match.groups[7]?.value != null -> {
                    // [label](url) — render as clickable-looking underlined link text
                    val label = match.groups[6]!!.value
                    val url = match.groups[7]!!.value
                    withLink(
                        LinkAnnotation.Url(
                            url,
                            TextLinkStyles(
                                style = SpanStyle(
                                    color = redColor,
                                    textDecoration = androidx.compose.ui.text.style.TextDecoration.Underline,
                                ),
                            ),
                        ),
                    ) {
                        append(label)
                    }
                }
                else -> append(match.value)
            }
            // range.last is inclusive, hence the +1.
            pos = match.range.last + 1
        }
        if (pos < text.length) append(text.substring(pos))
    }
}

@Composable
private fun VoiceModeOverlay(
    onClose: () -> Unit,
    onSpeechResult: (String) -> Unit,
    entitlement: AgentEntitlement?
) {
    val context = LocalContext.current
    // The overlay keeps its own engine and state, separate from the screen's engine.
    var ttsReady by remember { mutableStateOf(false) }
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }
    var voiceStateText by remember { mutableStateOf("Standby...") }
    var pendingVoiceResponse by remember { mutableStateOf<String?>(null) }

    DisposableEffect(context) {
        val engine = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
        engine.language = Locale.getDefault()
        ttsEngine = engine
        onDispose {
            // stop() comes before shutdown() so speech in progress ends together with the overlay.
            engine.stop()
            engine.shutdown()
        }
    }

    // The listener is attached once the engine is stored in state. Only the utterance id
    // "response" changes the text or closes the overlay.
    DisposableEffect(ttsEngine) {
        val engine = ttsEngine
        if (engine != null) {
            engine.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    if (utteranceId == "response") {
                        voiceStateText = "Speaking"
                    }
                }

                override fun onDone(utteranceId: String?) {
                    if (utteranceId == "response") {
                        onClose()
                    }
                }

                override fun onError(utteranceId: String?) {
                    if (utteranceId == "response") {
                        onClose()
                    }
                }
            })
        }
        onDispose {
            // The listener is removed so callbacks stop reaching this composable once it leaves.
            engine?.setOnUtteranceProgressListener(null)
        }
    }

    val recognizerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        // A blank result or a cancelled recognizer closes the overlay; only non-blank text is
        // forwarded.
        if (!spoken.isNullOrBlank()) {
            voiceStateText = "Transcribing..."
            pendingVoiceResponse = null
            onSpeechResult(spoken)
        } else {
            onClose()
        }
    }

    // Start listening immediately upon appearance.
    LaunchedEffect(Unit) {
        voiceStateText = "Listening..."
        
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Mode - Listening...")
        }
        try {
            recognizerLauncher.launch(intent)
        } catch (_: Exception) {
            voiceStateText = "Error"
            onClose()
        }
    }

    // Dynamic animations based on state
    val isListening = voiceStateText == "Listening..."
    val isThinking = voiceStateText == "Thinking..."
    
    // Pulsing animation for the outer glow/border
    val infiniteTransition = rememberInfiniteTransition(label = "PulseTransition")
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (isListening) 1.25f else if (isThinking) 1.15f else 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PulseScale"
    )
    
    val pulseAlpha by infiniteTransition.animateFloat(
        initialValue = 0.15f,
        targetValue = if (isListening) 0.45f else if (isThinking) 0.35f else 0.2f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PulseAlpha"
    )

    // Smooth transition colors for border/ring based on state
    val targetRingColor = when {
        isListening -> Color(0xFFFF4444) // Warm Red/Orangish for "Listening/Active"
        isThinking -> Color(0xFF00C4FF) // Cyan Blue for "Thinking/Processing"
        else -> XoneRed
    }
    val animatedRingColor by androidx.compose.animation.animateColorAsState(
        targetValue = targetRingColor,
        animationSpec = tween(500),
        label = "RingColorAnim"
    )
    
    // Circle background per state
    val targetCircleBg = when {
        isListening -> Color(0xFFB22222) // Pure Red for Listening
        isThinking -> Color(0xFF00329B) // Deep cool blue for Thinking
        else -> Color(0xFF12131A)
    }
    val animatedCircleBg by androidx.compose.animation.animateColorAsState(
        targetValue = targetCircleBg,
        animationSpec = tween(500),
        label = "CircleBgAnim"
    )

    val baseSize = 86.dp
    val currentDynamicSize = if (isListening) 114.dp else if (isThinking) 108.dp else baseSize
    val sizeAnim by androidx.compose.animation.core.animateDpAsState(
        targetValue = currentDynamicSize,
        animationSpec = tween(400),
        label = "VoiceSizeAnim"
    )

    Dialog(
        onDismissRequest = onClose,
        properties = DialogProperties(
            dismissOnBackPress = true,
            dismissOnClickOutside = true,
            usePlatformDefaultWidth = false
        )
    ) {
        // Gradient backdrop
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(
                    brush = Brush.verticalGradient(
                        colors = listOf(
                            Color(0xCC06070B),
                            Color(0xEE090A0F),
                        )
                    )
                ),
            contentAlignment = Alignment.Center
        ) {
            // Close button positioned at the top
            IconButton(
                onClick = onClose,
                modifier = Modifier
                    .align(Alignment.TopCenter)
                    .statusBarsPadding()
                    .padding(top = 10.dp)
                    .size(44.dp)
                    .clip(CircleShape)
                    .background(Color.White.copy(alpha = 0.05f))
                    .border(1.dp, Color.White.copy(alpha = 0.08f), CircleShape)
            ) {
                Icon(
                    imageVector = Icons.Outlined.Close,
                    contentDescription = "Close",
                    tint = Color.LightGray,
                    modifier = Modifier.size(20.dp)
                )
            }

            Column(
                modifier = Modifier.fillMaxWidth(),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.Center
            ) {
                // Title header
                Text(
                    text = "Voice Mode",
                    color = XoneIvory,
                    style = MaterialTheme.typography.titleMedium.copy(
                        fontWeight = FontWeight.SemiBold,
                        letterSpacing = 0.5.sp
                    ),
                )
                Spacer(Modifier.height(8.dp))
                
                // Dynamic status badge (changes color, icon, and text)
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .clip(RoundedCornerShape(20.dp))
                        .background(Color.White.copy(alpha = 0.04f))
                        .border(1.dp, animatedRingColor.copy(alpha = 0.3f), RoundedCornerShape(20.dp))
                        .padding(horizontal = 12.dp, vertical = 5.dp)
                ) {
                    // Sub-indicator icon based on active sub-state
                    val subStateIcon = when {
                        isListening -> Icons.Rounded.KeyboardVoice
                        isThinking -> Icons.Rounded.Bolt
                        else -> Icons.Rounded.VolumeUp
                    }
                    
                    Icon(
                        imageVector = subStateIcon,
                        contentDescription = null,
                        tint = animatedRingColor,
                        modifier = Modifier.size(12.dp)
                    )
                    Spacer(Modifier.width(6.dp))
                    Text(
                        text = voiceStateText,
                        color = animatedRingColor,
                        style = MaterialTheme.typography.labelSmall.copy(
                            fontWeight = FontWeight.Medium,
                            fontSize = 10.5.sp,
                            letterSpacing = 0.2.sp
                        ),
                    )
                }
                
                Spacer(Modifier.height(42.dp))

                // Animated pulsing indicator ring
                Box(
                    modifier = Modifier.size(isRecording = isListening, 166.dp),
                    contentAlignment = Alignment.Center
                ) {
                    // 1. Outer soft glowing radial gradient background circle
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .scale(pulseScale * 1.15f)
                            .clip(CircleShape)
                            .background(
                                brush = Brush.radialGradient(
                                    colors = listOf(
                                        animatedRingColor.copy(alpha = pulseAlpha),
                                        animatedRingColor.copy(alpha = 0.02f),
                                        Color.Transparent,
                                    )
                                )
                            )
                    )
                    
                    // 2. Dynamic ring boundary line
                    Box(
                        modifier = Modifier
                            .size(sizeAnim)
                            .scale(pulseScale)
                            .clip(CircleShape)
                            .border(
                                width = if (isListening) 2.5.dp else 1.5.dp,
                                color = animatedRingColor.copy(alpha = pulseAlpha * 1.5f),
                                shape = CircleShape
                            )
                    )
                    
                    // 3. Inner circle with the state icon
                    Box(
                        modifier = Modifier
                            .size(sizeAnim)
                            .shadow(
                                elevation = if (isListening) 20.dp else 12.dp,
                                shape = CircleShape,
                                spotColor = animatedRingColor.copy(alpha = 0.5f)
                            )
                            .clip(CircleShape)
                            .background(animatedCircleBg)
                            .border(
                                width = 1.dp,
                                color = animatedRingColor.copy(alpha = 0.45f),
                                shape = CircleShape
                            )
                            .scale(if (isListening) pulseScale * 1.02f else pulseScale),
                        contentAlignment = Alignment.Center
                    ) {
                        val iconSize = if (isListening) 42.dp else 38.dp
                        val centerIcon = when {
                            isListening -> Icons.Rounded.KeyboardVoice
                            isThinking -> Icons.Rounded.Bolt
                            else -> Icons.Rounded.RecordVoiceOver
                        }
                        
                        Icon(
                            imageVector = centerIcon,
                            contentDescription = null,
                            tint = XoneIvory,
                            modifier = Modifier.size(iconSize)
                        )
                    }
                }

                Spacer(Modifier.height(42.dp))

                // Bottom description tip
                Text(
                    text = when {
                        isListening -> "Say something to type or click away to cancel"
                        isThinking -> "Processing your question..."
                        else -> "AI is responding in real-time"
                    },
                    color = Color.LightGray.copy(alpha = 0.75f),
                    style = MaterialTheme.typography.bodyMedium.copy(fontSize = 13.5.sp),
                )

                Spacer(Modifier.height(6.dp))
            }
        }
    }
}

/**
 * This overload shares the name of the standard size modifier and is told apart only by the
 * Boolean parameter.
 */
@Composable
private fun Modifier.size(isRecording: Boolean, baseSize: androidx.compose.ui.unit.Dp): Modifier {
    return this.size(if (isRecording) 176.dp else baseSize)
}

fun Throwable.isAgentConnectionError(): Boolean {
    val message = message.orEmpty()
    // Any IOException counts. Other exceptions count when their message contains one of these
    // phrases, ignoring case; "connection" alone matches, for example "Connection reset".
    return this is IOException ||
        message.contains("Unable to resolve host", ignoreCase = true) ||
        message.contains("failed to connect", ignoreCase = true) ||
        message.contains("connection", ignoreCase = true) ||
        message.contains("timeout", ignoreCase = true)
}
