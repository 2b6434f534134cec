package com.pelvera.mobile.ui

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.database.Cursor
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import android.provider.OpenableColumns
import android.speech.RecognizerIntent
import android.speech.tts.TextToSpeech
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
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
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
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
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import java.io.File
import java.util.Locale
import kotlin.math.max
import kotlinx.coroutines.launch

private val QuickPrompts = listOf(
    "Ringkas poin penting dari teks ini",
    "Buatkan draft balasan pesan profesional",
    "Berikan 5 ide konten kreatif hari ini"
)

@Composable
fun AgentChatScreen(
    api: XoneApiClient,
    session: AuthSession,
    aiStatus: AiGatewayStatus?,
    activeThread: ChatThread,
    activeFileContext: String? = null,
    selectedModel: String? = "xone-pro-default",
    prefillPrompt: String? = null,
    compactBarOnly: Boolean = false,
    allowCenteredEmptyState: Boolean = true,
    onInputFocused: () -> Unit = {},
    onPrefillConsumed: () -> Unit = {},
    onThreadUpdated: (ChatThread) -> Unit,
    onRefreshStatus: () -> Unit,
    onOpenAppIn: (String) -> Unit,
    onOpenFile: (OpenedOfficeFile) -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    val listState = rememberLazyListState()

    // The local list is keyed to the thread id and seeded once from activeThread.messages. While
    // the same thread stays open, later changes to activeThread.messages never replace it, so
    // replies appended here are not overwritten by a stale parent copy.
    val messages = remember(activeThread.id) { mutableStateListOf<ChatMessageItem>().apply { addAll(activeThread.messages) } }
    var syncedServerId by remember(activeThread.id) { mutableStateOf(activeThread.serverId) }
    // This reruns when the thread id or the parent's message count changes. It only fills the
    // local list if it is still empty, so it can recover a thread whose messages arrived after the
    // first composition without duplicating or discarding local messages. The server id is adopted
    // only while none is known yet.
    LaunchedEffect(activeThread.id, activeThread.messages.size) {
        if (messages.isEmpty() && activeThread.messages.isNotEmpty()) {
            messages.addAll(activeThread.messages)
        }
        if (syncedServerId == null && activeThread.serverId != null) {
            syncedServerId = activeThread.serverId
        }
    }

    var input by remember { mutableStateOf("") }
    var streaming by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val showAttachMenu = remember { mutableStateOf(false) }
    var attachedLabel by remember { mutableStateOf<String?>(null) }
    var voiceModeOpen by remember { mutableStateOf(false) }
    var voiceStateText by remember { mutableStateOf("Ketuk Mic untuk mulai bicara") }
    var ttsReady by remember { mutableStateOf(false) }
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }

    // Keyed to the context. The engine is built on the application context and stopped, shut down
    // and cleared on dispose, so it never outlives this screen. ttsReady stays false until the
    // init callback reports SUCCESS, and every speak call checks it.
    DisposableEffect(context) {
        ttsEngine = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            // The init callback reads ttsEngine instead of a local, because it can run only after
            // the constructor has returned and the assignment above has completed.
            if (ttsReady) ttsEngine?.language = Locale.getDefault()
        }
        onDispose {
            ttsEngine?.stop()
            ttsEngine?.shutdown()
            ttsEngine = null
        }
    }

    val dictateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Only the first recognition candidate is used, trimmed.
            val spoken = res.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
            if (!spoken.isNullOrBlank()) {
                // Dictated text is appended after a single space when input already has text, and
                // replaces blank input otherwise. Blank or cancelled results leave input
                // untouched.
                input = if (input.isBlank()) spoken else "$input $spoken"
            }
        }
    }

    // This runs again only when prefillPrompt changes. A null or blank prompt leaves the current
    // input alone and is not reported as consumed.
    LaunchedEffect(prefillPrompt) {
        if (!prefillPrompt.isNullOrBlank()) {
            input = prefillPrompt
            onPrefillConsumed()
        }
    }

    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        for (uri in uris) {
            val name = queryDisplayName(context, uri)
            // A missing stream, an undecodable image or any exception yields a null bitmap instead
            // of an error. The file is still opened, with imageBitmap null.
            val bmp = runCatching {
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val decoded = BitmapFactory.decodeStream(stream)
                    // Downscale so the longest side is at most 1600 px.
                    if (decoded != null && (decoded.width > 1600 || decoded.height > 1600)) {
                        // The scale keeps the aspect ratio and is applied only when a side exceeds
                        // 1600. For example, 4000x3000 gives scale 0.4 and a 1600x1200 bitmap, and
                        // 1200x900 is kept unchanged.
                        val scale = 1600f / max(decoded.width, decoded.height)
                        val w = (decoded.width * scale).toInt()
                        val h = (decoded.height * scale).toInt()
                        Bitmap.createScaledBitmap(decoded, w, h, true)
                    } else {
                        decoded
                    }
                }
            }.getOrNull()
            // Falls back to a generic image type when the resolver reports none. sizeBytes is
            // passed as 0 for picked files.
            val mime = context.contentResolver.getType(uri) ?: "image/*"
            onOpenFile(
                OpenedOfficeFile(
                    name = name,
                    mimeType = mime,
                    sizeBytes = 0L,
                    pdfBytes = null,
                    imageBitmap = bmp,
                    isImage = true,
                    sourceUri = uri
                )
            )
        }
    }

    val docPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        for (uri in uris) {
            val name = queryDisplayName(context, uri)
            // Documents are not read here. isImage is derived only from the resolved MIME type, so
            // an image picked as a document is flagged as an image but has no bitmap.
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            onOpenFile(
                OpenedOfficeFile(
                    name = name,
                    mimeType = mime,
                    sizeBytes = 0L,
                    pdfBytes = null,
                    imageBitmap = null,
                    isImage = mime.startsWith("image/"),
                    sourceUri = uri
                )
            )
        }
    }

    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var pendingPhotoFile by remember { mutableStateOf<File?>(null) }
    // The pending uri and file are set by launchCameraCapture before the camera starts and are
    // read here. A cancelled or failed capture deletes the file it was writing to and clears both.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success) {
            pendingPhotoFile?.delete()
            pendingPhotoUri = null
            pendingPhotoFile = null
            return@rememberLauncherForActivityResult
        }
        // If either pending value is missing, this returns without opening anything and leaves the
        // state as it is.
        val uri = pendingPhotoUri ?: return@rememberLauncherForActivityResult
        val file = pendingPhotoFile ?: return@rememberLauncherForActivityResult
        runCatching {
            // Unlike the gallery picker, the camera photo is decoded at full size with no
            // downscale.
            val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            onOpenFile(
                OpenedOfficeFile(
                    name = file.name,
                    mimeType = "image/jpeg",
                    sizeBytes = file.length(),
                    pdfBytes = null,
                    imageBitmap = bmp,
                    isImage = true,
                    sourceUri = uri
                )
            )
        }.onFailure { err -> error = err.message ?: "Gagal menyiapkan foto kamera." }
        // The pending values are cleared whether or not decoding succeeded, so a later result
        // cannot reuse this capture.
        pendingPhotoUri = null
        pendingPhotoFile = null
    }

    // On grant, this starts the same capture as the direct path when permission is already held.
    // On denial, only an error is shown.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCameraCapture(context, takePictureLauncher, { pendingPhotoFile = it }, { pendingPhotoUri = it }, { error = it })
        } else {
            error = "Izin kamera diperlukan untuk mengambil foto."
        }
    }

    // The scroll effect is keyed on the count and on the last message's length. It therefore also
    // reruns when the last message changes content without the list growing.
    val lastContentLen = messages.lastOrNull()?.content?.length ?: 0
    LaunchedEffect(messages.size, lastContentLen) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    // The composer is defined once and placed either inside the empty-state column or below the
    // message list.
    val composerBar: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // One error line serves the pickers, the camera, the requests and the attachment chip.
            if (error != null) {
                Text(
                    text = error!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(top = 6.dp),
                shape = RoundedCornerShape(26.dp),
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
            ) {
                Row(
                    verticalAlignment = Alignment.CenterVertically,
                    modifier = Modifier
                        .fillMaxWidth()
                        .padding(horizontal = 10.dp, vertical = 8.dp),
                    horizontalArrangement = Arrangement.SpaceEvenly
                ) {
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.Center) {
                        PlusAttachComposerButton(
                            enabled = !streaming,
                            onFocused = onInputFocused,
                            onPickPhotos = { imagePicker.launch("image/*") },
                            onPickDocuments = { docPicker.launch(OPEN_FILE_MIME_TYPES) },
                            onTakePhotoPermission = {
                                val perm = Manifest.permission.CAMERA
                                if (ContextCompat.checkSelfPermission(context, perm) == PackageManager.PERMISSION_GRANTED) {
                                    launchCameraCapture(context, takePictureLauncher, { pendingPhotoFile = it }, { pendingPhotoUri = it }, { error = it })
                                } else {
                                    cameraPermLauncher.launch(perm)
                                }
                            }
                        )
                    }
                    VoiceAnimatedMicButton(
                        enabled = !streaming,
                        onFocused = onInputFocused,
                        onTap = {
                            dictateLauncher.launch(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Ucapkan pertanyaan atau perintah untuk X-One")
                                }
                            )
                        }
                    )
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(enabled = !streaming) {
                                // A tap with an attachment label set removes it. Otherwise it
                                // opens the attach menu. Either way the current error is cleared.
                                if (attachedLabel != null) {
                                    attachedLabel = null
                                    error = null
                                } else {
                                    showAttachMenu.value = true
                                    error = null
                                }
                            },
                        contentAlignment = Alignment.Center
                    ) {
                        if (attachedLabel != null) {
                            Row(
                                modifier = Modifier
                                    .clip(RoundedCornerShape(20.dp))
                                    .background(MaterialTheme.colorScheme.primary)
                                    .padding(horizontal = 12.dp, vertical = 6.dp),
                                verticalAlignment = Alignment.CenterVertically
                            ) {
                                Text(
                                    text = attachedLabel!!,
                                    color = MaterialTheme.colorScheme.onPrimary,
                                    style = MaterialTheme.typography.labelMedium,
                                    fontWeight = FontWeight.SemiBold
                                )
                                Spacer(Modifier.width(4.dp))
                                Text("✕", color = MaterialTheme.colorScheme.onPrimary)
                            }
                        } else {
                            Icon(
                                imageVector = Icons.Rounded.Info,
                                contentDescription = "Lampiran",
                                tint = MaterialTheme.colorScheme.onSurfaceVariant
                            )
                        }
                    }
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp),
                        contentAlignment = Alignment.Center
                    ) {
                        Surface(
                            modifier = Modifier
                                .fillMaxWidth()
                                .clickable { error = "Baca teraktif akan hadir sebentar lagi." },
                            shape = RoundedCornerShape(14.dp),
                            color = MaterialTheme.colorScheme.surfaceVariant,
                            border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                        ) {
                            Column(
                                modifier = Modifier.padding(horizontal = 10.dp, vertical = 8.dp),
                                horizontalAlignment = Alignment.CenterHorizontally
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.Info,
                                    contentDescription = "Baca teraktif",
                                    tint = MaterialTheme.colorScheme.primary
                                )
                                Spacer(Modifier.height(2.dp))
                                Text(
                                    text = "Baca teraktif",
                                    style = MaterialTheme.typography.labelSmall,
                                    fontWeight = FontWeight.SemiBold
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    // In compact mode the column only takes its content's height and never shows the message list.
    Column(
        modifier = (if (compactBarOnly) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The centered greeting replaces the list only when it is allowed, the screen is not
        // compact and the thread has no messages. It embeds the composer itself, so the composer
        // appears exactly once in either layout.
        if (allowCenteredEmptyState && !compactBarOnly && messages.isEmpty()) {
            Box(
                modifier = Modifier.fillMaxSize(),
                contentAlignment = Alignment.Center
            ) {
                Column(
                    modifier = Modifier.fillMaxWidth(),
                    verticalArrangement = Arrangement.Top,
                    horizontalAlignment = Alignment.CenterHorizontally
                ) {
                    Box(
                        modifier = Modifier
                            .size(48.dp)
                            .clip(RoundedCornerShape(14.dp))
                            .background(MaterialTheme.colorScheme.primaryContainer),
                        contentAlignment = Alignment.Center
                    ) {
                        Icon(
                            imageVector = Icons.Rounded.AutoAwesome,
                            contentDescription = null,
                            tint = MaterialTheme.colorScheme.primary,
                            modifier = Modifier.size(24.dp)
                        )
                    }
                    Spacer(Modifier.height(12.dp))
                    Text(
                        stringResource(R.string.chat_greeting),
                        style = MaterialTheme.typography.titleMedium,
                        fontWeight = FontWeight.Bold
                    )
                    Spacer(Modifier.height(16.dp))
                    composerBar()
                    Spacer(Modifier.height(14.dp))
                    val quickPromptsLocalized = listOf(
                        stringResource(R.string.chat_prompt_1),
                        stringResource(R.string.chat_prompt_2),
                        stringResource(R.string.chat_prompt_3)
                    )
                    Column(
                        modifier = Modifier.fillMaxWidth(),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                        horizontalAlignment = Alignment.Start
                    ) {
                        quickPromptsLocalized.forEach { sample ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable {
                                        // Send the tapped prompt as a user message.
                                        if (streaming) return@clickable
                                        // The guard above means only one request runs at a time.
                                        // The typed input and any attachment label are dropped,
                                        // and only the tapped sample is sent.
                                        error = null
                                        attachedLabel = null
                                        input = ""
                                        // The user message is appended before the request starts,
                                        // so it shows at once. If the request fails, it stays in
                                        // the list without a reply.
                                        messages += ChatMessageItem(fromUser = true, content = sample)
                                        streaming = true
                                        scope.launch {
                                            runCatching {
                                                val reply = generateXoneReplyForContent(
                                                    api = api,
                                                    session = session,
                                                    threadId = syncedServerId,
                                                    content = sample,
                                                    fileContext = activeFileContext,
                                                    model = selectedModel,
                                                    onUsageUpdated = { onRefreshStatus() }
                                                )
                                                // A blank or null thread id from the reply keeps the
                                                // id already known, so a later request continues the
                                                // same server thread.
                                                if (!reply.threadId.isNullOrBlank()) {
                                                    syncedServerId = reply.threadId
                                                }
                                                messages += ChatMessageItem(fromUser = false, content = reply.reply)
                                                // The parent receives a snapshot copy of the list.
                                                // The title is set from the first 28 characters of
                                                // the prompt only when the thread has no title yet.
                                                // A 40-character prompt becomes its first 28
                                                // characters.
                                                onThreadUpdated(
                                                    activeThread.copy(
                                                        messages = messages.toList(),
                                                        updatedAt = System.currentTimeMillis(),
                                                        title = activeThread.title.ifBlank { sample.take(28) },
                                                        serverId = syncedServerId
                                                    )
                                                )
                                            }.onFailure { error = it.message }
                                            // This runs after both success and failure, so the
                                            // composer is always re-enabled when the request ends.
                                            streaming = false
                                        }
                                    },
                                shape = RoundedCornerShape(14.dp),
                                color = MaterialTheme.colorScheme.surface,
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                Text(
                                    text = sample,
                                    modifier = Modifier.padding(horizontal = 14.dp, vertical = 10.dp),
                                    color = MaterialTheme.colorScheme.onSurface,
                                    style = MaterialTheme.typography.bodySmall
                                )
                            }
                        }
                    }
                }
            }
        } else {
            if (!compactBarOnly) {
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    itemsIndexed(messages) { index, item ->
                        val state = remember(item.id, item.content, streaming) {
                            AssistantBubbleState(
                                compact = xoneBrandLabel(item.content),
                                full = transformAssistantMarkdown(item.content)
                            )
                        }
                        // User bubbles have a small top-end corner and assistant bubbles a small
                        // top-start corner.
                        val bubbleShape = if (item.fromUser) RoundedCornerShape(18.dp, 6.dp, 18.dp, 18.dp)
                        else RoundedCornerShape(6.dp, 18.dp, 18.dp, 18.dp)
                        val bubbleColor = if (item.fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface

                        if (item.fromUser) {
                            Column(
                                modifier = Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.Start
                            ) {
                                Icon(
                                    imageVector = Icons.Rounded.Person,
                                    contentDescription = "Anda",
                                    tint = MaterialTheme.colorScheme.onSurfaceVariant,
                                    modifier = Modifier.size(16.dp)
                                )
                                Column(
                                    modifier = Modifier
                                        .clip(bubbleShape)
                                        .background(bubbleColor)
                                        .padding(horizontal = 14.dp, vertical = 10.dp),
                                    verticalArrangement = Arrangement.spacedBy(6.dp)
                                ) {
                                    if (item.attachedImages.isNotEmpty()) {
                                        LiveAttachedImages(item.attachedImages)
                                        Spacer(Modifier.height(4.dp))
                                    }
                                    Text(
                                        text = state.compact,
                                        color = MaterialTheme.colorScheme.onPrimary,
                                        style = MaterialTheme.typography.bodyMedium
                                    )
                                }
                            }
                        } else {
                            AssistantHeaderShared()
                            Card(
                                modifier = Modifier.fillMaxWidth(),
                                colors = CardDefaults.cardColors(
                                    containerColor = MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.22f)
                                ),
                                border = BorderStroke(1.dp, MaterialTheme.colorScheme.outline)
                            ) {
                                Column(
                                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 14.dp),
                                    verticalArrangement = Arrangement.spacedBy(12.dp)
                                ) {
                                    AssistantLiveDocument(
                                        content = item.content,
                                        streaming = streaming && index == messages.lastIndex
                                    )
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        IconButton(
                                            onClick = { clipboard.setText(AnnotatedString(item.content)) },
                                            modifier = Modifier.size(40.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Rounded.ContentCopy,
                                                contentDescription = "Salin",
                                                tint = MaterialTheme.colorScheme.onSurface
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
            composerBar()
        }

        if (voiceModeOpen) {
            // This launcher is registered only while the dialog is open.
            val voiceQueryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val spoken = result.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                // An empty or blank recognition result, including a cancel with no data, only
                // updates the status text. No message is added and no request is made.
                if (spoken.isBlank()) {
                    voiceStateText = "Belum ada ucapan terdeteksi."
                    return@rememberLauncherForActivityResult
                }
                messages += ChatMessageItem(fromUser = true, content = spoken)
                streaming = true
                scope.launch {
                    runCatching {
                        val reply = generateXoneReplyForContent(
                            api = api,
                            session = session,
                            threadId = syncedServerId,
                            content = spoken,
                            fileContext = activeFileContext,
                            model = selectedModel,
                            onUsageUpdated = { onRefreshStatus() }
                        )
                        if (!reply.threadId.isNullOrBlank()) {
                            syncedServerId = reply.threadId
                        }
                        messages += ChatMessageItem(
                            fromUser = false,
                            content = ensureWebsitePublishPrompt(reply.reply, spoken)
                        )
                        voiceStateText = "Ketuk mic atau tombol speaker untuk bicara lagi."
                        onThreadUpdated(
                            activeThread.copy(
                                messages = messages.toList(),
                                updatedAt = System.currentTimeMillis(),
                                title = activeThread.title.ifBlank { spoken.take(28) },
                                serverId = syncedServerId
                            )
                        )
                        val latest = messages.lastOrNull()
                        // The reply is spoken only if the last message is from the assistant and
                        // the engine is ready. QUEUE_FLUSH cuts off anything still being spoken.
                        if (latest != null && !latest.fromUser && ttsReady) {
                            ttsEngine?.speak(latest.content, TextToSpeech.QUEUE_FLUSH, null, "xone-voice")
                        }
                    }.onFailure {
                        // Voice-mode failures are shown in the dialog's status text, not in the
                        // composer's error line.
                        voiceStateText = it.message ?: "Mode suara gagal memproses permintaan."
                    }
                    streaming = false
                }
            }

            // Both dismissing and closing stop any speech in progress before hiding the dialog.
            AlertDialog(
                onDismissRequest = {
                    ttsEngine?.stop()
                    voiceModeOpen = false
                },
                confirmButton = {
                    Button(
                        onClick = { launchSpeech(context, { error = it }, voiceQueryLauncher) },
                        enabled = !streaming
                    ) { Text("Mulai bicara") }
                },
                dismissButton = {
                    TextButton(onClick = {
                        ttsEngine?.stop()
                        voiceModeOpen = false
                    }) { Text("Tutup") }
                },
                icon = { Icon(Icons.Rounded.Mic, contentDescription = null) },
                title = { Text("Suara X-One") },
                text = {
                    Text(
                        voiceStateText,
                        modifier = Modifier.fillMaxWidth(),
                        style = MaterialTheme.typography.bodyMedium,
                        textAlign = TextAlign.Center
                    )
                }
            )
        }
    }
}

/**
 * The display name comes from the first row's DISPLAY_NAME column. A null cursor, an empty result,
 * a missing column or a blank name all fall back to a "file-" name plus the current milliseconds.
 */
private fun queryDisplayName(context: Context, uri: Uri): String {
    val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
    // use accepts a null cursor, and a return inside it still closes the cursor.
    cursor.use { c ->
        if (c == null || !c.moveToFirst()) return "file-${System.currentTimeMillis()}"
        // getColumnIndex returns -1 when the column is absent, which the check below treats as no
        // name.
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0) {
            val name = c.getString(idx)
            if (!name.isNullOrBlank()) return name
        }
    }
    return "file-${System.currentTimeMillis()}"
}
