/*
 * Builds the agent chat in Compose and sends what the user types, dictates or picks to
 * XoneApiClient, streaming or collecting the reply into a SnapshotStateList of ChatMessageItem.
 * The list is the screen's record of the thread, and every change that should be kept is reported
 * as a copied ChatThread through onThreadUpdated or persistThread. Two AgentChatScreen overloads
 * draw the screen. Top-level functions take the same state as MutableState holders, so a screen
 * and its pieces can run one flow: create a server thread when none is known, add the user turn,
 * stream the reply, then store the reply and the server id. Camera capture must store the cache
 * file and its URI before the TakePicture launch, because the result carries only a Boolean.
 * Replies are shown through formatMarkdown, which styles inline code, bold and links.
 */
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
import androidx.activity.result.ActivityResult
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.FastOutSlowInEasing
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.foundation.lazy.itemsIndexed
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.AutoAwesome
import androidx.compose.material.icons.rounded.Bolt
import androidx.compose.material.icons.rounded.ContentCopy
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.KeyboardArrowDown
import androidx.compose.material.icons.rounded.KeyboardVoice
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Mic
import androidx.compose.material.icons.rounded.Person
import androidx.compose.material.icons.rounded.RecordVoiceOver
import androidx.compose.material.icons.rounded.VolumeUp
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.FilledIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconButtonDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.core.content.ContextCompat
import androidx.core.content.FileProvider
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.ApiException
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ChatMessageItem
import com.pelvera.mobile.data.XoneApiClient
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import kotlin.math.max
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

private val QuickPrompts = listOf(
    "Ringkas poin penting dari teks ini",
    "Buatkan draft balasan pesan profesional",
    "Berikan 5 ide konten kreatif hari ini"
)

/**
 * The screen for a caller that holds an AuthSession and an AiGatewayStatus. compactBarOnly draws
 * only the composer and its tools, with no message list. allowCenteredEmptyState lets an empty
 * thread show a greeting, the composer and three tappable prompts in the middle of the screen.
 * Each reply from a tapped prompt or from voice mode comes through generateXoneReplyForContent.
 * The result goes back to the caller as activeThread with the new messages and the server id.
 */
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
    // The context is used both for content-resolver queries and as the host for FileProvider URIs
    // and permission checks.
    val context = LocalContext.current
    // Sends run in this scope, which is cancelled when the screen leaves composition, so a reply
    // still streaming at that point is dropped.
    val scope = rememberCoroutineScope()
    val clipboard = LocalClipboardManager.current
    // The list state is shared with the auto-scroll effect below, which moves to the last message.
    val listState = rememberLazyListState()

    // Keyed on the thread id: switching threads builds a new list seeded from that thread, while
    // updates to the same thread's messages are not copied in. This list, not
    // activeThread.messages, is then the source of truth for what is shown and sent.
    val messages = remember(activeThread.id) { mutableStateListOf<ChatMessageItem>().apply { addAll(activeThread.messages) } }
    // The holders below are also handed to ComposerBarContent, which writes them by value.
    val syncedServerIdState = remember(activeThread.id) { mutableStateOf(activeThread.serverId) }
    // Read and written by delegation here; the holder itself goes to ComposerBarContent so both
    // sides see one value.
    var syncedServerId by syncedServerIdState
    // Runs again when the thread or its message count changes. It only fills gaps, for a thread
    // whose messages or server id arrive after this screen first composed; it never overwrites a
    // local list that already holds messages.
    LaunchedEffect(activeThread.id, activeThread.messages.size) {
        if (messages.isEmpty() && activeThread.messages.isNotEmpty()) {
            messages.addAll(activeThread.messages)
        }
        // The local server id wins once set, so a thread created during this session is not
        // replaced by an older null or id from the caller.
        if (syncedServerId == null && activeThread.serverId != null) {
            syncedServerId = activeThread.serverId
        }
    }

    // Unlike messages, these holders have no key, so a draft, the streaming flag and the error
    // survive a switch of activeThread.
    val inputState = remember { mutableStateOf("") }
    var input by inputState
    // True while a reply is being produced; every send path checks or sets it, and most buttons
    // are disabled while it holds.
    val streamingState = remember { mutableStateOf(false) }
    var streaming by streamingState
    // Null means no error; the composer shows any non-null text in error colour above the text
    // field, including plain notices.
    val errorState = remember { mutableStateOf<String?>(null) }
    var error by errorState
    // Opens the dropdown anchored in the attach box of the tools row.
    val showAttachMenu = remember { mutableStateOf(false) }
    // The composer's own + menu; the attach box's menu has showAttachMenu.
    val composerMenuOpen = remember { mutableStateOf(false) }
    // The name of an attached item; while it is set the attach box shows it as a chip instead of
    // the info icon.
    val attachedLabelState = remember { mutableStateOf<String?>(null) }
    var attachedLabel by attachedLabelState
    // Opens the voice-mode dialog; the holder is handed to ComposerBarContent, which can set it.
    val voiceModeOpenState = remember { mutableStateOf(false) }
    var voiceModeOpen by voiceModeOpenState
    // The status line shown inside the voice-mode dialog; it changes after each spoken request.
    val voiceStateTextState = remember { mutableStateOf("Ketuk Mic untuk mulai bicara") }
    var voiceStateText by voiceStateTextState
    // Set by the engine's init callback; speaking is skipped until it is true.
    var ttsReady by remember { mutableStateOf(false) }
    // One engine per screen; null after disposal, so every later speak call through ?. does
    // nothing.
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }

    // Keyed on context, so a new context shuts down the old engine and builds a new one. The
    // application context keeps the engine from holding the activity.
    DisposableEffect(context) {
        ttsEngine = TextToSpeech(context.applicationContext) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
            // The language is set only after a successful init, to the device's default locale.
            if (ttsReady) ttsEngine?.language = Locale.getDefault()
        }
        // stop ends any utterance in progress before shutdown releases the engine.
        onDispose {
            ttsEngine?.stop()
            ttsEngine?.shutdown()
            // Clearing the holder turns later speak calls into no-ops.
            ttsEngine = null
        }
    }

    // Dictation for the text field. A cancelled or failed recognizer result is ignored.
    val dictateLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode == Activity.RESULT_OK) {
            // Only the first, best-ranked recognizer result is used, trimmed.
            val spoken = res.data
                ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                ?.firstOrNull()
                ?.trim()
            // Spoken text is added after a space: input "Hello" plus spoken "world" gives "Hello
            // world"; with blank input it replaces the input.
            if (!spoken.isNullOrBlank()) {
                input = if (input.isBlank()) spoken else "$input $spoken"
            }
        }
    }

    // Keyed on prefillPrompt, so the same prompt given twice in a row is applied only once.
    LaunchedEffect(prefillPrompt) {
        if (!prefillPrompt.isNullOrBlank()) {
            // A prefill replaces whatever was typed, unlike the other overload's pendingDraft,
            // which fills only blank input.
            input = prefillPrompt
            // Tells the caller the prompt has been used, so it can clear prefillPrompt.
            onPrefillConsumed()
        }
    }

    // Each picked image is opened in turn through onOpenFile, one call per URI in the picker's
    // order; an empty pick does nothing.
    val imagePicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris ->
        for (uri in uris) {
            // Falls back to a timestamped name when the provider gives none.
            val name = queryDisplayName(context, uri)
            // A missing stream, an undecodable image or any exception yields a null bitmap instead
            // of an error. The file is still opened, with bitmap null.
            val bmp = runCatching {
                // use closes the stream even when decoding throws; a null stream gives a null
                // bitmap.
                context.contentResolver.openInputStream(uri)?.use { stream ->
                    val decoded = BitmapFactory.decodeStream(stream)
                    // Downscale so the longest side is at most 1600 px.
                    if (decoded != null && (decoded.width > 1600 || decoded.height > 1600)) {
                        // The longer side sets the factor: 4000×3000 gives 1600/4000 = 0.4 and a
                        // 1600×1200 bitmap, and 1200×3200 gives 0.5 and 600×1600.
                        val scale = 1600f / max(decoded.width, decoded.height)
                        val w = (decoded.width * scale).toInt()
                        val h = (decoded.height * scale).toInt()
                        Bitmap.createScaledBitmap(decoded, w, h, true)
                    } else {
                        decoded
                    }
                }
            }.getOrNull()
            // Falls back to a generic image type when the resolver reports none.
            val mime = context.contentResolver.getType(uri) ?: "image/*"
            // The file is opened directly; nothing is added to the message list here.
            onOpenFile(
                OpenedOfficeFile(
                    name = name,
                    mimeType = mime,
                    sizeBytes = querySizeBytes(context, uri),
                    pdfBytes = null,
                    bitmap = bmp,
                    isImage = true,
                    uri = uri
                )
            )
        }
    }

    // Picked documents are opened without decoding: bitmap stays null even when the document is an
    // image.
    val docPicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        for (uri in uris) {
            val name = queryDisplayName(context, uri)
            // An unknown type falls back to the generic binary type, which never starts with
            // "image/".
            val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
            // isImage follows the resolver's type, so an image picked as a document is still
            // marked as an image.
            onOpenFile(
                OpenedOfficeFile(
                    name = name,
                    mimeType = mime,
                    sizeBytes = querySizeBytes(context, uri),
                    pdfBytes = null,
                    bitmap = null,
                    isImage = mime.startsWith("image/"),
                    uri = uri
                )
            )
        }
    }

    // The pending pair lives in holders so ComposerBarContent and AttachMenuContent can start the
    // camera and this launcher can read the result.
    val pendingPhotoUriState = remember { mutableStateOf<Uri?>(null) }
    var pendingPhotoUri by pendingPhotoUriState
    val pendingPhotoFileState = remember { mutableStateOf<File?>(null) }
    var pendingPhotoFile by pendingPhotoFileState
    // The camera writes into the pending file through its URI, and the result says only whether a
    // photo was taken.
    val takePictureLauncher = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { success ->
        if (!success) {
            // A cancelled or failed capture deletes the cache file and clears both holders, so a
            // later capture starts clean.
            pendingPhotoFile?.delete()
            pendingPhotoUri = null
            pendingPhotoFile = null
            return@rememberLauncherForActivityResult
        }
        // A success with either holder empty ends here without opening anything.
        val uri = pendingPhotoUri ?: return@rememberLauncherForActivityResult
        val file = pendingPhotoFile ?: return@rememberLauncherForActivityResult
        // Unlike the picker, the photo is decoded at full size. Any failure while decoding or
        // opening shows a message in the error line.
        runCatching {
            val bmp = context.contentResolver.openInputStream(uri)?.use { BitmapFactory.decodeStream(it) }
            onOpenFile(
                OpenedOfficeFile(
                    name = file.name,
                    mimeType = "image/jpeg",
                    sizeBytes = file.length(),
                    pdfBytes = null,
                    bitmap = bmp,
                    isImage = true,
                    uri = uri
                )
            )
        }.onFailure { err -> error = err.message ?: "Gagal menyiapkan foto kamera." }
        // Both holders are cleared whether opening succeeded or failed.
        pendingPhotoUri = null
        pendingPhotoFile = null
    }

    // Asked only when the camera permission is missing; on grant the capture starts right away
    // with the same holders as a direct start.
    val cameraPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        if (granted) {
            launchCameraCapture(context, takePictureLauncher, { pendingPhotoFile = it }, { pendingPhotoUri = it }, { error = it })
        } else {
            // A denial leaves a notice in the error line instead of starting the camera.
            error = "Izin kamera diperlukan untuk mengambil foto."
        }
    }

    // The length of the last message is part of the key, so the list keeps scrolling while a reply
    // grows in place: text growing from 10 to 40 characters gives a new key and another scroll.
    val lastContentLen = messages.lastOrNull()?.content?.length ?: 0
    // Runs on a new message and on each change in the last message's length.
    LaunchedEffect(messages.size, lastContentLen) {
        if (messages.isNotEmpty()) {
            listState.animateScrollToItem(messages.lastIndex)
        }
    }

    // One composable for the composer is defined here and placed in either the centered empty
    // state or below the list. Only one branch composes at a time, so it appears once.
    val composerBar: @Composable () -> Unit = {
        Column(modifier = Modifier.fillMaxWidth()) {
            // The error text is read twice, so !! relies on no change in between within one
            // composition.
            if (error != null) {
                Text(
                    text = error!!,
                    color = MaterialTheme.colorScheme.error,
                    style = MaterialTheme.typography.bodySmall,
                    modifier = Modifier.padding(vertical = 4.dp)
                )
            }
            // The text field and send button; the row below holds the attach, dictation and
            // reading tools.
            ComposerBarContent(
                attachedLabel = attachedLabelState,
                onInputFocused = onInputFocused,
                context = context,
                dictateLauncher = dictateLauncher,
                messages = messages,
                syncedServerId = syncedServerIdState,
                onThreadUpdated = onThreadUpdated,
                activeThread = activeThread,
                onOpenAppIn = onOpenAppIn,
                scope = scope,
                api = api,
                session = session,
                // A blank model is no model to the client, as null is here.
                selectedModel = selectedModel.orEmpty(),
                activeFileContext = activeFileContext,
                onRefreshStatus = onRefreshStatus,
                showAttachMenu = composerMenuOpen,
                streaming = streamingState,
                takePictureLauncher = takePictureLauncher,
                cameraPermLauncher = cameraPermLauncher,
                imagePicker = imagePicker,
                docPicker = docPicker,
                pendingPhotoFile = pendingPhotoFileState,
                pendingPhotoUri = pendingPhotoUriState,
                error = errorState,
                input = inputState,
                voiceStateText = voiceStateTextState,
                voiceModeOpen = voiceModeOpenState,
            )()
            // The tools row under the text field: attach button, mic, attach box and the read
            // tile, each given an equal share of the width except the mic.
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
                    // The camera item starts the capture directly when the permission is already
                    // granted and otherwise asks for it; the permission launcher's callback then
                    // starts the capture.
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
                    // Dictation only: the recognizer's text goes into the input through
                    // dictateLauncher and is not sent.
                    VoiceAnimatedMicButton(
                        enabled = !streaming,
                        onFocused = onInputFocused,
                        onTap = {
                            dictateLauncher.launch(
                                Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                                    // Free-form model, suited to whole sentences rather than short
                                    // commands.
                                    putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                                    putExtra(RecognizerIntent.EXTRA_PROMPT, "Ucapkan pertanyaan atau perintah untuk X-One")
                                }
                            )
                        }
                    )
                    // The attach box does two things: with an item attached, a tap removes it;
                    // with none, a tap opens its menu. Both clear the error line.
                    Box(
                        modifier = Modifier
                            .weight(1f)
                            .heightIn(min = 48.dp)
                            .clip(RoundedCornerShape(16.dp))
                            .clickable(enabled = !streaming) {
                                // The chip's ✕ is drawn text only; the whole box is the tap target
                                // that removes the item.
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
                        // Anchored in this box, so the menu opens over the attach box rather than
                        // the + button.
                        DropdownMenu(
                            expanded = showAttachMenu.value,
                            onDismissRequest = { showAttachMenu.value = false },
                        ) {
                            // Gets the same pending-photo, error and menu holders as the + button,
                            // so either menu starts a capture that the one TakePicture launcher
                            // completes.
                            AttachMenuContent(
                                context = context,
                                takePictureLauncher = takePictureLauncher,
                                cameraPermLauncher = cameraPermLauncher,
                                imagePicker = imagePicker,
                                docPicker = docPicker,
                                showAttachMenu = showAttachMenu,
                                pendingPhotoFile = pendingPhotoFileState,
                                pendingPhotoUri = pendingPhotoUriState,
                                error = errorState,
                            )
                        }
                    }
                    // A fixed tile whose only action is to put a notice into the error line above
                    // the composer.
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

    // With compactBarOnly the column only fills the width, so it can sit as a bar under other
    // content.
    Column(
        modifier = (if (compactBarOnly) Modifier.fillMaxWidth() else Modifier.fillMaxSize())
            .padding(horizontal = 14.dp, vertical = 8.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start
    ) {
        // The centered state needs all three: the caller allows it, the full screen is shown and
        // no message exists yet. The first message switches to the list layout.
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
                    // The composer sits between the greeting and the prompts, so typing works in
                    // the empty state too.
                    composerBar()
                    Spacer(Modifier.height(14.dp))
                    // The prompts shown come from string resources, so they follow the app's
                    // language.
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
                        // Each prompt is a full-width card; a tap sends it at once instead of
                        // filling the text field.
                        quickPromptsLocalized.forEach { sample ->
                            Surface(
                                modifier = Modifier
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .clickable {
                                        // Send the tapped prompt as a user message.
                                        if (streaming) return@clickable
                                        // Clears the error, attachment and draft before sending,
                                        // so a tapped prompt never carries a pending attachment.
                                        error = null
                                        attachedLabel = null
                                        input = ""
                                        // The user's turn is shown before the request starts.
                                        messages += ChatMessageItem(fromUser = true, content = sample)
                                        // Set before the coroutine starts, so a second tap in
                                        // between is refused by the check above.
                                        streaming = true
                                        // Any failure, from thread creation to streaming, ends in
                                        // the error line; streaming is reset on both paths.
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
                                                // A null thread id from the reply keeps the
                                                // id already known, so a later request continues the
                                                // same server thread.
                                                if (reply.threadId != null) {
                                                    syncedServerId = reply.threadId
                                                }
                                                // The reply is added whole after streaming ends;
                                                // nothing is shown for it while it is produced.
                                                messages += ChatMessageItem(fromUser = false, content = reply.reply)
                                                // The caller gets a copy with the full list and the
                                                // server id. An existing title is kept; a blank one
                                                // becomes the prompt's first 28 characters.
                                                onThreadUpdated(
                                                    activeThread.copy(
                                                        messages = messages.toList(),
                                                        updatedAt = System.currentTimeMillis(),
                                                        title = activeThread.title.ifBlank { sample.take(28) },
                                                        serverId = syncedServerId
                                                    )
                                                )
                                            }.onFailure { error = it.message }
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
                // weight(1f) gives the list the height left after the composer below it.
                LazyColumn(
                    state = listState,
                    contentPadding = PaddingValues(vertical = 4.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                ) {
                    // Items are not keyed, so the index decides which message is the last and may
                    // show as streaming.
                    itemsIndexed(messages) { index, item ->
                        val state = remember(item.id, item.content, streaming) {
                            // Recomputed only when the message id, its text or the streaming flag
                            // changes, not on every recomposition.
                            AssistantBubbleState(
                                compact = xoneBrandLabel(item.content),
                                full = transformAssistantMarkdown(item.content)
                            )
                        }
                        // The user bubble has a sharp top-end corner and the assistant bubble a
                        // sharp top-start corner, pointing at each speaker's side.
                        val bubbleShape = if (item.fromUser) RoundedCornerShape(18.dp, 6.dp, 18.dp, 18.dp)
                        else RoundedCornerShape(6.dp, 18.dp, 18.dp, 18.dp)
                        val bubbleColor = if (item.fromUser) MaterialTheme.colorScheme.primary else MaterialTheme.colorScheme.surface

                        // The user's turn gets a person icon above the bubble; the assistant's
                        // turn gets AssistantHeaderShared and a card.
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
                                    // Image thumbnails go above the text inside the same bubble.
                                    if (item.attachedImages.isNotEmpty()) {
                                        LiveAttachedImages(item.attachedImages)
                                        Spacer(Modifier.height(4.dp))
                                    }
                                    // The user bubble shows the branded text without the
                                    // assistant's paragraph rules.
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
                                    // Only the last message may show as streaming, and only while
                                    // a reply is being produced.
                                    AssistantLiveDocument(
                                        content = item.content,
                                        streaming = streaming && index == messages.lastIndex
                                    )
                                    Row(
                                        verticalAlignment = Alignment.CenterVertically,
                                        modifier = Modifier.fillMaxWidth()
                                    ) {
                                        // Copies the message as stored, not the branded or
                                        // reformatted text.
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
                                        // Read aloud with the screen's engine; a tap before it is
                                        // ready does nothing.
                                        IconButton(
                                            onClick = {
                                                if (ttsReady) ttsEngine?.speak(item.content, TextToSpeech.QUEUE_FLUSH, null, "xone-read")
                                            },
                                            modifier = Modifier.size(40.dp)
                                        ) {
                                            Icon(
                                                imageVector = Icons.Rounded.VolumeUp,
                                                contentDescription = stringResource(R.string.chat_read_aloud),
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

        // The voice dialog and its launcher exist only while voice mode is open, so the recognizer
        // result is handled only for a request started from the dialog.
        if (voiceModeOpen) {
            // Handles the result of a spoken request started by the dialog's button. The result
            // code is not checked; an empty result only updates the status line.
            val voiceQueryLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
                val spoken = result.data
                    ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
                    ?.firstOrNull()
                    ?.trim()
                    .orEmpty()
                if (spoken.isBlank()) {
                    voiceStateText = "Belum ada ucapan terdeteksi."
                    return@rememberLauncherForActivityResult
                }
                // The spoken text is sent as it was heard; nothing is added to the text field.
                messages += ChatMessageItem(fromUser = true, content = spoken)
                streaming = true
                scope.launch {
                    runCatching {
                        // The same request path as a tapped prompt, with the same file context and
                        // model.
                        val reply = generateXoneReplyForContent(
                            api = api,
                            session = session,
                            threadId = syncedServerId,
                            content = spoken,
                            fileContext = activeFileContext,
                            model = selectedModel,
                            onUsageUpdated = { onRefreshStatus() }
                        )
                        // A null thread id from the reply keeps the id already known.
                        if (reply.threadId != null) {
                            syncedServerId = reply.threadId
                        }
                        // A request that names a website gets the publish question at the end of
                        // its reply.
                        messages += ChatMessageItem(
                            fromUser = false,
                            content = ensureWebsitePublishPrompt(reply.reply, spoken)
                        )
                        voiceStateText = "Ketuk mic atau tombol speaker untuk bicara lagi."
                        // The title rule is the same as for tapped prompts: the existing title, or
                        // the first 28 characters of the request.
                        onThreadUpdated(
                            activeThread.copy(
                                messages = messages.toList(),
                                updatedAt = System.currentTimeMillis(),
                                title = activeThread.title.ifBlank { spoken.take(28) },
                                serverId = syncedServerId
                            )
                        )
                        // Speaks the newest message only when it is the assistant's and the engine
                        // is ready; QUEUE_FLUSH stops anything still being spoken.
                        val latest = messages.lastOrNull()
                        if (latest != null && !latest.fromUser && ttsReady) {
                            ttsEngine?.speak(latest.content, TextToSpeech.QUEUE_FLUSH, null, "xone-voice")
                        }
                    }.onFailure {
                        // A failure shows in the dialog's status line instead of the composer's
                        // error line.
                        voiceStateText = it.message ?: "Mode suara gagal memproses permintaan."
                    }
                    streaming = false
                }
            }

            // Closing the dialog, by the button or from outside, also stops speech, so a reply is
            // not read on after the dialog is gone.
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
 * Queries all columns of the URI. It falls back to "file-" and the current millis when there is no
 * cursor, no row, no name column or a blank name.
 */
private fun queryDisplayName(context: Context, uri: Uri): String {
    // The cursor may be null; use accepts a nullable receiver and closes it on every return path.
    val cursor: Cursor? = context.contentResolver.query(uri, null, null, null, null)
    cursor.use { c ->
        if (c == null || !c.moveToFirst()) return "file-${System.currentTimeMillis()}"
        val idx = c.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (idx >= 0) {
            val name = c.getString(idx)
            if (!name.isNullOrBlank()) return name
        }
    }
    return "file-${System.currentTimeMillis()}"
}

// The size the provider reports for the uri, as readOfficeFileFromUri reads it; 0 when it has none.
private fun querySizeBytes(context: Context, uri: Uri): Long =
    context.contentResolver.query(uri, arrayOf(OpenableColumns.SIZE), null, null, null)?.use { c ->
        val column = c.getColumnIndex(OpenableColumns.SIZE)
        // moveToFirst is checked first, so an empty cursor never reads a column; a null SIZE,
        // which providers give for an unknown length, also yields 0.
        if (c.moveToFirst() && column >= 0 && !c.isNull(column)) c.getLong(column) else 0L
    } ?: 0L

/**
 * The full-screen overload with a header, drawer and minimize actions. Replies stream from the
 * agent API into a placeholder message that grows in place. Typing, dictation, voice mode,
 * gallery, documents and camera all feed the same send path; a 401 clears the saved session and
 * asks the caller to sign in again.
 */
@Composable
fun AgentChatScreen(
    api: XoneApiClient,
    activeThread: ChatThread,
    entitlement: AiGatewayStatus?,
    pendingDraft: String?,
    onThreadUpdated: (ChatThread) -> Unit,
    onReauth: () -> Unit,
    onOpenDrawer: () -> Unit,
    onMinimize: () -> Unit,
    onOpenApp: (String) -> Unit,
    onOpenFile: (OpenedOfficeFile) -> Unit,
) {
    // Drives resource lookups, the content resolver, FileProvider URIs and permission checks.
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Seeded from the thread and rebuilt only when the thread id changes; within a thread this
    // list is what gets sent and persisted.
    val messages = remember(activeThread.id) {
        mutableStateListOf<ChatMessageItem>().apply { addAll(activeThread.messages) }
    }
    // Track server-side dbThreadId/threadId when sync helper creates one
    var syncedServerId by remember(activeThread.id) { mutableStateOf(activeThread.serverId) }
    // ── Thread persistence helper ─────────────────────────────────────────
    // Called with optional overrideServerId when a brand-new server thread is created
    fun persistThread(overrideServerId: Int? = syncedServerId, overrideTitle: String? = null) {
        // Titles come from the first message with role "user", cut to 36 characters; with none the
        // title is "New Chat". overrideTitle is used as given, and the default server id is read
        // when the call runs, not when the function is declared.
        val firstUserMsg = messages.firstOrNull { it.role == "user" }?.content ?: ""
        // "Plan the trip to the coast next week please" gives its first 36 characters as the
        // title.
        val title = overrideTitle ?: firstUserMsg.ifBlank { "New Chat" }.take(36)
        onThreadUpdated(activeThread.copy(
            title = title,
            messages = messages.toList(),
            updatedAt = System.currentTimeMillis(),
            serverId = overrideServerId,
        ))
    }
    // These holders have no key, so a draft and an error survive a switch of thread.
    var input by remember { mutableStateOf("") }
    var streaming by remember { mutableStateOf(false) }
    // Here an empty string means no error, and the error row shows only for non-blank text.
    var error by remember { mutableStateOf("") }
    // Shows the attachment tray row above the input bar while true.
    var showAttachment by remember { mutableStateOf(false) }
    // Drives the + dropdown of the input bar; each of its items closes it before starting a
    // picker.
    var showAttachMenu by remember { mutableStateOf(false) }   // + popup: file / foto
    // Text shown in the attachment tray; cleared on each send.
    var attachedLabel by remember { mutableStateOf("") }
    // Holds the content URI from TakePicture; plain remember{} since Uri is not saveable
    var pendingPhotoUri by remember { mutableStateOf<Uri?>(null) }
    var pendingPhotoFile by remember { mutableStateOf<File?>(null) }
    
    // Opens VoiceModeOverlay, which takes over the screen until it closes.
    var voiceModeOpen by remember { mutableStateOf(false) }
    // Status text for voice mode kept on the screen itself; the overlay holds its own copy.
    var voiceStateText by remember { mutableStateOf("Standby...") }
    // True only after the engine reports a successful init; speak() refuses to run before that.
    var ttsReady by remember { mutableStateOf(false) }
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }
    val listState = rememberLazyListState()

    // Unlike the other overload, the language is set right after construction instead of inside
    // the success callback, and disposal only shuts the engine down.
    DisposableEffect(context) {
        val engine = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
        engine.language = Locale.getDefault()
        ttsEngine = engine
        // Shutdown releases the engine bound to this context when the context changes or the
        // screen leaves composition.
        onDispose { engine.shutdown() }
    }

    // Scrolls when a message is added and when streaming starts or stops. Text appended to the
    // placeholder changes neither key, so it does not scroll by itself.
    LaunchedEffect(messages.size, streaming) {
        if (messages.isNotEmpty()) listState.animateScrollToItem(messages.lastIndex)
    }

    // ── Speech-to-text ────────────────────────────────────────────────────
    fun launchSpeech(launcher: ActivityResultLauncher<Intent>) {
        // The recognizer is asked for free-form speech in the device language, with the app's own
        // prompt text.
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_prompt))
        }
        // launch throws when no activity can handle the intent; the error line then shows the
        // resource message instead.
        runCatching { launcher.launch(intent) }
            .onFailure { error = context.getString(R.string.speech_unavailable) }
    }

    // No result code or trim check: any non-blank first result is added after a space, the same
    // way as in the other overload.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (!spoken.isNullOrBlank()) input = if (input.isBlank()) spoken else "$input $spoken"
    }

    // Each picked document is read whole by readOfficeFileFromUri before it is opened, so a large
    // file is read on the main thread.
    val filePicker = rememberLauncherForActivityResult(ActivityResultContracts.OpenMultipleDocuments()) { uris ->
        uris.forEach { uri -> onOpenFile(readOfficeFileFromUri(context, uri)) }
    }

    // ── Gallery picker (handles multiple files) ───────────────────────────
    val galleryPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetMultipleContents()) { uris: List<Uri> ->
        for (uri in uris) {
            // Gallery picks go through the same reader as documents, so images here are downscaled
            // to 1024 px instead of 1600.
            onOpenFile(readOfficeFileFromUri(context, uri))
        }
    }

    // ── Camera (TakePicture) ──────────────────────────────────────────────

    val takePictureLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.TakePicture(),
    ) { success ->
        val imageUri = pendingPhotoUri
        // Both values are read when the result arrives; launchCameraCapture stored them before
        // starting the camera.
        val imageFile = pendingPhotoFile
        // A false result, or a success with no stored URI, does nothing here and leaves the
        // holders as they are.
        if (success && imageUri != null) {
            // Decoded and downscaled so the longer side is at most 1600 px: 3264×2448 gives
            // 1600/3264 ≈ 0.49 and about 1600×1200.
            val bmp = runCatching {
                context.contentResolver.openInputStream(imageUri)?.use { inputStream ->
                    val raw = BitmapFactory.decodeStream(inputStream)
                    if (raw != null && (raw.width > 1600 || raw.height > 1600)) {
                        val scale = 1600f / maxOf(raw.width, raw.height)
                        Bitmap.createScaledBitmap(
                            raw,
                            (raw.width * scale).toInt(),
                            (raw.height * scale).toInt(),
                            true,
                        )
                    } else raw
                }
            }.getOrNull()

            // The photo is opened only when it decodes; otherwise the error line reports it.
            if (bmp != null) {
                // The name falls back to a timestamp when the pending file is gone, and the size
                // to 0.
                val name = imageFile?.name ?: "Camera_${System.currentTimeMillis()}.jpg"
                val size = imageFile?.length() ?: 0L
                onOpenFile(
                    OpenedOfficeFile(
                        name = name,
                        mimeType = "image/jpeg",
                        sizeBytes = size,
                        preview = null,
                        bitmap = bmp,
                        isImage = true,
                        uri = imageUri,
                    ),
                )
            } else {
                error = "Gagal memuat hasil foto kamera."
            }
        }
    }

    // Creates a cache file, exposes it through the FileProvider and starts the camera on it
    fun launchCameraCapture() {
        // Any failure, from building the file's URI to starting the camera, turns into a message
        // in the error line.
        runCatching {
            val photoFile = File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
            val photoUri = FileProvider.getUriForFile(
                context, "${context.packageName}.fileprovider", photoFile,
            )
            // The holders are written before the launch because the result callback reads them.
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
            // A denied permission is dropped silently here, with no message.
            launchCameraCapture()
        }
    }

    // Starts the camera when the permission is granted and otherwise asks for it; after a grant,
    // the launcher's callback continues.
    fun openCameraWithPermission() {
        val hasPerm = ContextCompat.checkSelfPermission(
            context, Manifest.permission.CAMERA,
        ) == PackageManager.PERMISSION_GRANTED

        if (hasPerm) {
            launchCameraCapture()
        } else {
            cameraPermLauncher.launch(Manifest.permission.CAMERA)
        }
    }

    // A draft from the caller fills the input only when it is blank, so it never overwrites text
    // the user typed.
    LaunchedEffect(pendingDraft) {
        if (!pendingDraft.isNullOrBlank() && input.isBlank()) {
            input = pendingDraft
        }
    }

    // Sends the typed text, prefixed by the newest attached file's text. A message with role
    // "file" makes the content non-blank, so a send goes out even with an empty input. A send
    // during streaming is ignored.
    fun send() {
        // Only the newest message with role "file" is used; older file messages are left out.
        val fileContext = messages.lastOrNull { it.role == "file" }?.content
        // "Report text" with input " summarize " gives "Report text\n\nsummarize"; a blank input
        // adds nothing.
        val content = listOfNotNull(fileContext, input.trim().takeIf { it.isNotBlank() })
            .joinToString("\n\n")
            .trim()
        if (content.isBlank() || streaming) return
        // The input and tray are cleared before any network work, so the user can type again at
        // once.
        error = ""
        input = ""
        showAttachment = false
        attachedLabel = ""
        // App commands are checked on the combined content, so a phrase inside an attached file's
        // text also opens an app.
        val appCommand = detectAppInCommand(content)
        // An app command never reaches the server: both turns are added locally and the app opens.
        // The thread is not persisted on this path.
        if (appCommand != null) {
            messages.add(ChatMessageItem(role = "user", content = content))
            messages.add(ChatMessageItem(role = "assistant", content = "Membuka aplikasi ${appCommand.uppercase(Locale.ROOT)}."))
            onOpenApp(appCommand)
            return
        }
        messages.add(ChatMessageItem(role = "user", content = content))
        // The placeholder's random id lets the stream find it again even after other messages are
        // added.
        val loadingMsgId = UUID.randomUUID().toString()
        // Each streamed event is appended after the text this placeholder already holds.
        messages.add(ChatMessageItem(id = loadingMsgId, role = "assistant", content = "XONE AI sedang berpikir..."))
        // Captured before the coroutine starts, so a thread created inside it does not change this
        // value.
        val knownServerId = syncedServerId
        scope.launch {
            // ── Sync: ensure server thread exists before sending ──────────────
            val threadId: Int = knownServerId ?: runCatching {
                val dto = api.createAgentThread(titleHint = content.take(36))
                // The thread id is preferred; the database id is used when it is missing.
                val id = dto.threadId ?: dto.dbThreadId
                syncedServerId = id
                // The new server id is saved at once, with the content as the title, before the
                // reply arrives.
                persistThread(overrideServerId = id, overrideTitle = content.take(36))
                id
            }.getOrNull() ?: return@launch

            // ── Stream AI response ────────────────────────────────────────────
            streaming = true
            
            var streamError: Throwable? = null
            // Each successful event extends the placeholder and saves the thread again, so the
            // caller sees partial replies. A failed event is kept and the collection goes on; the
            // last failure decides the error.
            api.streamAgentMessage(threadId, content).collect { eventResult ->
                eventResult.fold(
                    onSuccess = { event ->
                        val index = messages.indexOfFirst { it.id == loadingMsgId }
                        if (index >= 0) {
                            // The item is replaced with a copy, which the snapshot list registers
                            // as a change and redraws.
                            val msg = messages[index]
                            val newContent = msg.content + event.content
                            messages[index] = msg.copy(content = newContent)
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
                // On any stream failure the placeholder goes, with any partial text streamed into
                // it.
                messages.removeIf { it.id == loadingMsgId }
                // Connection-like failures get the localized retry text; others show their message
                // or, without one, the exception's class name.
                val connectionError = streamError!!.isAgentConnectionError()
                error = if (connectionError) {
                    context.getString(R.string.agent_connection_retry)
                } else {
                    streamError!!.message ?: streamError!!.javaClass.simpleName
                }
                // A 401 from the API clears the saved session and hands control to the caller's
                // sign-in flow.
                if ((streamError as? ApiException)?.code == 401) {
                    XoneAuthStore(context).clear()
                    onReauth()
                }
            } else {
                // A clean run saves the finished reply with the server id used for it.
                persistThread(overrideServerId = threadId)
            }
            // Reset only after a thread id was obtained; the early return above never set it.
            streaming = false
        }
    }

    // Does nothing before the engine is ready. Stopping first, then QUEUE_FLUSH, means a new tap
    // interrupts whatever is being read.
    fun speak(text: String) {
        if (!ttsReady) return
        ttsEngine?.stop()
        // A random utterance id per call, so no callback tells two readings apart.
        ttsEngine?.speak(text, TextToSpeech.QUEUE_FLUSH, null, UUID.randomUUID().toString())
    }

    // While the overlay is open, each recognized phrase goes straight through send(), after any
    // text already in the input.
    if (voiceModeOpen) {
        VoiceModeOverlay(
            onClose = { voiceModeOpen = false; ttsEngine?.stop() },
            onSpeechResult = { text ->
                if (text.isNotBlank()) {
                    // The spoken text joins the draft with a space, and send() then takes the
                    // whole input.
                    if (input.isBlank()) input = text else input = "$input $text"
                    send()
                }
            },
            entitlement = entitlement
        )
    }

    // Header, message list, error line, optional tray and input bar are stacked top to bottom; the
    // list takes the space left over.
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
            // Not keyed, so items are matched by position; MessageBubble decides the look from
            // each message's role.
            items(messages) { message ->
                MessageBubble(message = message, onSpeak = ::speak)
            }
        }

        // The error takes at most 80% of the width available in its row.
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

// Maps an "open <app>" style prompt to an app key, or null when it is a normal prompt
fun detectAppInCommand(prompt: String): String? {
    // Lowercased with Locale.ROOT, so device locale rules such as Turkish dotless i do not change
    // the matching.
    val normalizedPrompt = prompt.lowercase(Locale.ROOT).trim()
    // Plain substring checks in a fixed order; the first branch that matches wins. "Tolong buka
    // file laporan" gives "explorer", and "whiteboard" anywhere gives "office".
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

/**
 * Builds an OpenedOfficeFile from a content URI. Images are decoded and downscaled; every other
 * type is read into memory and kept as Base64 for application types or as text for the rest, up to
 * 1 MiB. Name and size keep their defaults when the provider reports nothing.
 */
internal fun readOfficeFileFromUri(context: Context, uri: Uri): OpenedOfficeFile {
    // Default name/size if query or openInputStream fails
    var name = "unknown_file"
    var type = context.contentResolver.getType(uri) ?: "*/*"
    var size = 0L
    
    // Attempt to extract metadata
    context.contentResolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { cursor ->
        if (cursor.moveToFirst()) {
            val nameIndex = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
            if (nameIndex != -1) name = cursor.getString(nameIndex)
            val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
            if (sizeIndex != -1) size = cursor.getLong(sizeIndex)
        }
    }

    // For images we read via InputStream directly and downsample on read so the bytes
    // we send to the agent are bounded.
    if (type.startsWith("image/")) {
        // runCatching is inline, so the return inside it leaves readOfficeFileFromUri; only an
        // exception gets past this block.
        runCatching {
            val bmp = context.contentResolver.openInputStream(uri)?.use { input ->
                val raw = BitmapFactory.decodeStream(input)
                if (raw == null) {
                    null
                } else if (raw.width > 1024 || raw.height > 1024) {
                    // 3000×2000 gives 1024/3000 ≈ 0.341 and 1024×682; the image branch uses 1024
                    // px, not the 1600 px of the camera paths.
                    val scale = 1024f / maxOf(raw.width, raw.height)
                    Bitmap.createScaledBitmap(
                        raw,
                        (raw.width * scale).toInt(),
                        (raw.height * scale).toInt(),
                        true
                    )
                } else {
                    raw
                }
            }
            // The bitmap may be null when the stream or decoding gives nothing; the file is still
            // returned as an image.
            return OpenedOfficeFile(
                name = name,
                mimeType = type,
                sizeBytes = size,
                preview = null,
                bitmap = bmp,
                isImage = true,
                uri = uri
            )
        }
        // Reading the stream failed: return the file without a bitmap.
        return OpenedOfficeFile(name = name, mimeType = type, sizeBytes = size, preview = null)
    }
    
    // For documents keep at most the first 1MB.
    val bytes = runCatching { context.contentResolver.openInputStream(uri)?.use { it.readBytes() } }.getOrNull() ?: ByteArray(0)
    // 1024 × 1024 = 1,048,576 bytes; the whole stream is read first and then cut to this length.
    val maxBytes = 1024 * 1024
    val truncated = bytes.take(maxBytes).toByteArray()
    
    // Images have already returned above, so the branches that matter here are application types
    // and the rest.
    return when {
        type.startsWith("image/") -> {
            val bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.size)
            OpenedOfficeFile(name, type, size, preview = null, bitmap = bmp, isImage = true, uri = uri)
        }
        // Every application type, PDF included, is carried as Base64 without line breaks; 3 bytes
        // become 4 characters.
        type == "application/pdf" || type.startsWith("application/") -> {
            OpenedOfficeFile(name, type, size, preview = null, base64Document = android.util.Base64.encodeToString(truncated, android.util.Base64.NO_WRAP))
        }
        else -> {
            // Other types become text decoded with the platform's default charset.
            OpenedOfficeFile(name, type, size, preview = String(truncated))
        }
    }
}

/**
 * Draws one message by its role. "system" and "file" messages are small grey notes; user messages
 * are right-aligned red bubbles, with an attached image when there is one. Any other role is drawn
 * as the assistant: Markdown, an optional token and cost line, and a read-aloud button.
 */
@Composable
private fun MessageBubble(
    message: ChatMessageItem,
    onSpeak: (String) -> Unit,
) {
    val isUser = message.role == "user"
    // A file message is drawn as a note, while send() still takes its text into the next prompt.
    val isSystem = message.role == "system" || message.role == "file"
    // Turn whitespace gaps between paragraphs into real paragraphs.
    // Must be called unconditionally to respect Compose's slot table invariants.
    val formattedContent = remember(message.content) {
        // Only assistant text is reformatted; user and note text is shown as stored.
        if (isSystem || isUser) message.content else formatAgentContent(message.content)
    }

    // Notes end the function early, so the bubble layout below is never built for them.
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
            // Bubbles take at most 95% of the width, so a long message never reaches the far edge.
            Column(
                modifier = Modifier
                    .widthIn(max = this@BoxWithConstraints.maxWidth * 0.95f)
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
                        // With an image, the text goes under it and is left out when blank.
                        if (message.image != null) {
                            // Show attached image for user messages
                            Column {
                                // The image is limited to 260×220 dp and scaled to fit without
                                // cropping.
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
                    // Ends the column for user messages, so they get no Markdown and no read-aloud
                    // button.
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

                        // The usage line appears only for messages that carry usage data.
                        if (message.usage != null) {
                            Spacer(Modifier.height(2.dp))
                            // The cost uses four decimals with Locale.US: 0.0123456 becomes
                            // "$0.0123"; a null cost shows "usd n/a".
                            Text(
                                "${message.usage.totalTokens()} tokens · ${message.usage.costUsd?.let { "$${"%.4f".format(Locale.US, it)}" } ?: "usd n/a"}",
                                color = Color.LightGray.copy(alpha = 0.62f),
                                style = MaterialTheme.typography.labelSmall,
                                fontSize = 10.sp,
                            )
                        }
                    }
                }
                // Reads the stored content aloud, Markdown marks included.
                TextButton(onClick = { onSpeak(message.content) }) {
                    Text("Baca", color = XoneText, style = MaterialTheme.typography.labelMedium, fontSize = 11.sp)
                }
            }
        }
    }
}

@Composable
internal fun ChatMarkdownText(text: String, color: Color, style: TextStyle) {
    // Styles the spans in the given colour; the colour of plain text comes from the theme.
    Text(text = formatMarkdown(text, color), style = style)
}

/**
 * Builds an AnnotatedString by walking the pattern's matches left to right. Text between matches
 * is copied plainly, and spans do not nest: "see **x** and `y`" gives plain "see ", bold "x",
 * plain " and " and a code span "y".
 */
private fun formatMarkdown(text: String, color: Color): AnnotatedString {
    // Pattern breakdown:
    //   1. `inline code`
    //   2. **bold**
    //   3. [label](url)
    val pattern = Regex(
        """(`([^`]*)`)|(\*\*([^*]+)\*\*)|(\[([^\]]+)\]\(([^)]+)\))"""
    )
    val redColor = XoneRed
    return buildAnnotatedString {
        // pos marks the first character not yet copied.
        var pos = 0
        pattern.findAll(text).forEach { match ->
            append(text.substring(pos, match.range.first))
            when {
                // Group 2 matches empty code too, so "``" is consumed and adds nothing.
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
                    // [label](url) — render as an underlined link that opens url
                    val label = match.groups[6]!!.value
                    val url = match.groups[7]!!.value
                    // LinkAnnotation.Url makes the label tappable and opens the URL through the
                    // platform's URI handler; the label is shown underlined.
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
            // Ranges are inclusive, so the next copy starts one past the match's last character.
            pos = match.range.last + 1
        }
        // Copies the tail after the last match, or the whole text when nothing matched.
        if (pos < text.length) append(text.substring(pos))
    }
}

/**
 * Full-screen voice mode. It starts the recognizer as soon as it appears, passes a non-blank
 * result to onSpeechResult and closes on an empty result or a failed launch. The status text
 * selects the ring's colour, size and pulse strength. It owns a second TTS engine, apart from the
 * screen's.
 */
@Composable
private fun VoiceModeOverlay(
    onClose: () -> Unit,
    onSpeechResult: (String) -> Unit,
    entitlement: AiGatewayStatus?
) {
    val context = LocalContext.current
    // State here is local to the overlay and starts fresh each time the overlay opens.
    var ttsReady by remember { mutableStateOf(false) }
    var ttsEngine by remember { mutableStateOf<TextToSpeech?>(null) }
    var voiceStateText by remember { mutableStateOf("Standby...") }
    var pendingVoiceResponse by remember { mutableStateOf<String?>(null) }

    // Same setup as the screen's engine, but disposal also stops any utterance before shutdown.
    DisposableEffect(context) {
        val engine = TextToSpeech(context) { status ->
            ttsReady = status == TextToSpeech.SUCCESS
        }
        engine.language = Locale.getDefault()
        ttsEngine = engine
        onDispose {
            engine.stop()
            engine.shutdown()
        }
    }

    // Runs again once ttsEngine is set, so the listener is attached to the real engine; disposal
    // detaches it.
    DisposableEffect(ttsEngine) {
        val engine = ttsEngine
        if (engine != null) {
            engine.setOnUtteranceProgressListener(object : android.speech.tts.UtteranceProgressListener() {
                override fun onStart(utteranceId: String?) {
                    // Only utterances with the id "response" change the status or close the
                    // overlay.
                    if (utteranceId == "response") {
                        voiceStateText = "Speaking"
                    }
                }

                // Closing on completion or error ends voice mode when that utterance has been
                // spoken.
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
            engine?.setOnUtteranceProgressListener(null)
        }
    }

    // The result code is not checked: a cancelled recognizer gives no text and closes the overlay.
    val recognizerLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)?.firstOrNull()
        if (!spoken.isNullOrBlank()) {
            // Shows the text state before the caller handles the phrase, since the caller may
            // close the overlay at once.
            voiceStateText = "Transcribing..."
            pendingVoiceResponse = null
            onSpeechResult(spoken)
        } else {
            onClose()
        }
    }

    // Start listening immediately upon appearance.
    LaunchedEffect(Unit) {
        // Runs once per opening. The status is set before the launch, so the listening look shows
        // while the recognizer starts.
        voiceStateText = "Listening..."
        
        val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
            putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
            putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
            putExtra(RecognizerIntent.EXTRA_PROMPT, "Voice Mode - Listening...")
        }
        try {
            // launch throws when no recognizer can handle the intent; the status shows "Error" and
            // the overlay closes.
            recognizerLauncher.launch(intent)
        } catch (_: Exception) {
            voiceStateText = "Error"
            onClose()
        }
    }

    // Dynamic animations based on state
    val isListening = voiceStateText == "Listening..."
    // States are matched by exact text: "Transcribing..." matches neither flag, so it gets the
    // default look.
    val isThinking = voiceStateText == "Thinking..."
    
    // Pulsing animation for the outer glow/border
    val infiniteTransition = rememberInfiniteTransition(label = "PulseTransition")
    // Repeats between 1.0 and the target every 800 ms and back; listening pulses widest at 1.25.
    val pulseScale by infiniteTransition.animateFloat(
        initialValue = 1.0f,
        targetValue = if (isListening) 1.25f else if (isThinking) 1.15f else 1.05f,
        animationSpec = infiniteRepeatable(
            animation = tween(800, easing = FastOutSlowInEasing),
            repeatMode = RepeatMode.Reverse
        ),
        label = "PulseScale"
    )
    
    // Glow alpha pulses on the same 800 ms rhythm, strongest while listening.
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
        // The ring colour follows the state and fades to a new one over 500 ms.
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
    // The inner circle is 114 dp while listening, 108 dp while thinking and 86 dp otherwise,
    // moving between sizes over 400 ms.
    val currentDynamicSize = if (isListening) 114.dp else if (isThinking) 108.dp else baseSize
    val sizeAnim by androidx.compose.animation.core.animateDpAsState(
        targetValue = currentDynamicSize,
        animationSpec = tween(400),
        label = "VoiceSizeAnim"
    )

    // usePlatformDefaultWidth = false lets the backdrop cover the whole screen; back or an outside
    // tap calls onClose like the close button.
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
                // A close icon in a faint circle under the status bar.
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
                    modifier = Modifier.recordingSize(isRecording = isListening, 166.dp),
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
                        // The centre icon is a little larger while listening, matching the larger
                        // circle.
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
                        // The hint under the ring follows the same state flags as the colours.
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
 * 176dp while recording, baseSize otherwise.
 */
@Composable
private fun Modifier.recordingSize(isRecording: Boolean, baseSize: androidx.compose.ui.unit.Dp): Modifier {
    // Fixed at 176 dp while recording; otherwise the given base size is used.
    return this.size(if (isRecording) 176.dp else baseSize)
}

/**
 * Treats any IOException as a connection error, and any other throwable whose message names a host
 * lookup, a connect failure, a connection or a timeout. "Connection reset" matches; a null message
 * leaves only the IOException test.
 */
fun Throwable.isAgentConnectionError(): Boolean {
    val message = message.orEmpty()
    return this is IOException ||
        message.contains("Unable to resolve host", ignoreCase = true) ||
        message.contains("failed to connect", ignoreCase = true) ||
        message.contains("connection", ignoreCase = true) ||
        message.contains("timeout", ignoreCase = true)
}

// Sends a user prompt: handles App-in open commands, appends the messages, and streams the
// assistant reply in a background coroutine while syncing the thread with the server.
internal fun sendPrompt(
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
    activeFileContext: String?,
    raw: String,
) {
    // Sends one prompt from the composer. The prompt joins the attachment name and the typed text:
    // "a.pdf" with "" gives "[Lampiran: a.pdf]", and with "sum" gives "[a.pdf]\nsum".
    val clean = raw.trim()
    val attachment = attachedLabel.value
    // Nothing is sent when there is neither text nor an attachment.
    if (clean.isBlank() && attachment == null) return
    // The streaming check comes before clearing, so a refused send keeps the draft and the
    // attachment.
    if (streaming.value) return  // Already generating
    val prompt = if (attachment == null) clean else if (clean.isBlank()) "[Lampiran: $attachment]" else "[${attachment}]\n${clean}"
    input.value = ""
    attachedLabel.value = null
    error.value = null

    // App-in shortcut: user asked to open / show an App-in window.
    val appTarget = detectAppInCommand(clean)
    if (appTarget != null) {
        messages.add(ChatMessageItem("user", prompt))
        // "office" becomes "Office" in the note added to the chat.
        val label = appTarget.replaceFirstChar { it.uppercase() }
        messages.add(ChatMessageItem("assistant", "Membuka jendela App-in: $label\u2026"))
        // The app command is saved to the thread before the app opens.
        persistThread(messages, onThreadUpdated, activeThread, syncedServerId)
        onOpenAppIn(appTarget)
        return
    }

    messages.add(ChatMessageItem("user", prompt))
    // Taken before the empty reply is added, so the request holds the conversation up to this
    // prompt.
    val snapshot = messages.toList()
    messages.add(ChatMessageItem("assistant", ""))
    // Deltas write to this index, so the list must not shrink or shift while the reply streams.
    val assistantIdx = messages.lastIndex
    streaming.value = true
    // Saved before any network work, so the caller has the user's turn even if the app closes
    // mid-reply.
    persistThread(messages, onThreadUpdated, activeThread, syncedServerId)

    scope.launch {
        // Ensure a server-synced thread exists.
        var serverId = syncedServerId.value
        // A failed creation is ignored: serverId stays null, nothing is copied to the server, and
        // the reply still streams.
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
                // The server's title replaces the local one once the thread exists.
                persistThread(messages, onThreadUpdated, activeThread, syncedServerId, threadId = summary.id, title = summary.title)
            }
        }
        serverId?.let { id ->
            runCatching {
                // The user turn is stored on the server first; a failure there is ignored.
                api.appendAiThreadMessage(
                    token = session.token,
                    id = id,
                    role = "user",
                    content = prompt
                )
            }
        }

        val streamResult = runCatching {
            // The whole local conversation goes to the model, not the server's copy of the thread.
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
        // Only a complete, non-blank reply is copied to the server thread.
        if (streamResult.isSuccess) {
            val reply = messages.getOrNull(assistantIdx)?.content.orEmpty()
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
            val current = messages[assistantIdx]
            // A failure removes the reply only when nothing arrived; partial text stays in the
            // chat.
            if (current.content.isBlank()) messages.removeAt(assistantIdx)
            error.value = err.message
        }
        // Streaming ends before the final save, so the saved thread matches a finished screen.
        streaming.value = false
        persistThread(messages, onThreadUpdated, activeThread, syncedServerId, threadId = serverId)
        // Usage is refreshed after every send, failed or not.
        onRefreshStatus()
    }
}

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
    syncedServerId: MutableState<Int?>,
    onRefreshStatus: () -> Unit,
    client: XoneApiClient,
    session: AuthSession,
    selectedModel: String,
    fileContext: String?,
) {
    // A tapped sample goes through sendPrompt exactly as typed text would, including the
    // app-command check and any pending attachment.
    sendPrompt(messages, onOpenAppIn, scope, attachedLabel, streaming, input, error, onThreadUpdated, thread, syncedServerId, onRefreshStatus, client, session, selectedModel, fileContext, sample)
}

/**
 * Handles one recognizer result for voice mode: the phrase is added as the user's turn, the
 * gateway reply streams into a placeholder, and the answer may be spoken. Nothing happens unless
 * the result is RESULT_OK with non-blank text.
 */
fun handleVoiceResult(
    messages: SnapshotStateList<ChatMessageItem>,
    scope: CoroutineScope,
    voiceStateText: MutableState<String>,
    streaming: MutableState<Boolean>,
    onThreadUpdated: (ChatThread) -> Unit,
    thread: ChatThread,
    syncedServerId: MutableState<Int?>,
    onRefreshStatus: () -> Unit,
    client: XoneApiClient,
    session: AuthSession,
    fileContext: String,
    selectedModel: String,
    ttsReady: MutableState<Boolean>,
    ttsEngine: MutableState<TextToSpeech?>,
    result: ActivityResult,
) {
    if (result.resultCode == Activity.RESULT_OK) {
        val spoken = result.data?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
        if (!spoken.isNullOrBlank()) {
            // The status line quotes the phrase being answered.
            voiceStateText.value = "Menjawab: \"$spoken\""
            messages.add(ChatMessageItem(role = "user", content = spoken))
            // The request snapshot excludes the placeholder added next.
            val requestMessages = messages.toList()
            messages.add(ChatMessageItem(role = "assistant", content = ""))
            val assistantIndex = messages.lastIndex
            // Saved before the request so the thread already holds the spoken turn.
            streaming.value = true
            persistThread(messages, onThreadUpdated, thread, syncedServerId)
            scope.launch {
                try {
                    // The file context goes only when the session allows it and it is not blank; a
                    // blank model is sent as null.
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
                    // The final message replaces the "typing" item with the full answer and its
                    // model.
                    messages[assistantIndex] = ChatMessageItem(role = "assistant", content = answer.message, model = answer.model)
                    // Spoken only when the session enables TTS and the engine is ready;
                    // QUEUE_FLUSH cuts off earlier speech.
                    if (session.aiEnableTts && ttsReady.value) {
                        voiceStateText.value = "Bicara..."
                        ttsEngine.value?.speak(answer.message, TextToSpeech.QUEUE_FLUSH, null, "voice-answer")
                    }
                } catch (error: Exception) {
                    // A failure replaces the placeholder with an error reply, its message cut to
                    // 160 characters, tagged "Local fallback".
                    messages[assistantIndex] = ChatMessageItem(
                        role = "assistant",
                        content = "Voice gagal diproses: ${error.message?.take(160) ?: "cek backend atau model AI aktif."}",
                        model = "Local fallback",
                    )
                } finally {
                    // finally ends streaming, saves and refreshes usage on both paths.
                    streaming.value = false
                    persistThread(messages, onThreadUpdated, thread, syncedServerId)
                    onRefreshStatus()
                }
            }
        }
    }
}

/**
 * Defaults to "Attachment" when there is no cursor, no row, no name column or a null name.
 */
private fun queryAttachmentDisplayName(context: Context, uri: Uri): String {
    var name = "Attachment"
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        if (cursor.moveToFirst() && nameColumn >= 0) {
            name = cursor.getString(nameColumn) ?: name
        }
    }
    return name
}

// Reads the name and size of a content URI and, for text-like files, its text.
private fun readTextOfficeFileFromUri(context: Context, uri: Uri): OpenedOfficeFile {
    // Reads name and size from the first row of a full query; both keep their defaults when the
    // provider has none.
    var name = "Document"
    var size = 0L
    context.contentResolver.query(uri, null, null, null, null)?.use { cursor ->
        val nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME)
        val sizeColumn = cursor.getColumnIndex(OpenableColumns.SIZE)
        if (cursor.moveToFirst()) {
            if (nameColumn >= 0) name = cursor.getString(nameColumn) ?: name
            if (sizeColumn >= 0) size = cursor.getLong(sizeColumn)
        }
    }
    val mime = context.contentResolver.getType(uri) ?: "application/octet-stream"
    // A file counts as text by its type or by one of four extensions, so "notes.md" sent as a
    // binary type is still read as text.
    val textLike = mime.startsWith("text/") ||
        name.endsWith(".md", ignoreCase = true) ||
        name.endsWith(".txt", ignoreCase = true) ||
        name.endsWith(".csv", ignoreCase = true) ||
        name.endsWith(".json", ignoreCase = true)
    val textPreview = if (textLike) {
        runCatching {
            // The whole file is read as text with no size limit; a failure leaves the preview
            // null.
            context.contentResolver.openInputStream(uri)?.bufferedReader()?.use { it.readText() }
        }.getOrNull()
    } else {
        null
    }
    return OpenedOfficeFile(
        name = name,
        mimeType = mime,
        sizeBytes = size,
        preview = textPreview,
        uri = uri,
    )
}

// ── Shared by the chat screens and their pieces ─────────────────────────────

// The agent chat's palette: a red brand on dark surfaces with light text.
val XoneRed = Color(0xFFE5252A)
/**
 * The user bubble's darker red, set against XoneRed.
 */
val XoneUserBubble = Color(0xFFA61C21)
val XoneText = Color(0xFFF2EEE6)
val XoneIvory = Color(0xFFFFFFF0)

// What the document picker offers: office documents, text and images (an image picked as a
// document opens as an image).
val OPEN_FILE_MIME_TYPES = arrayOf(
    "application/pdf", "text/plain", "text/markdown", "text/csv",
    "application/msword",
    "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
    "application/vnd.ms-excel",
    "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
    "application/vnd.ms-powerpoint",
    "application/vnd.openxmlformats-officedocument.presentationml.presentation",
    "image/*",
)

/**
 * True only when CAMERA is already granted; it never asks for it.
 */
fun hasCameraPermission(context: Context): Boolean =
    ContextCompat.checkSelfPermission(context, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED

// The camera writes into a new cache file shared through the FileProvider. The file is kept in
// pendingPhotoFile because the TakePicture result carries only a Boolean.
fun newTempPhotoUri(context: Context, pendingPhotoFile: MutableState<File?>): Uri {
    // Cache files are named by the current millis. The holder is set before the URI is built, so a
    // throw from getUriForFile leaves it pointing at the new file.
    val photoFile = File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
    pendingPhotoFile.value = photoFile
    // The authority is the package name plus ".fileprovider"; it must match the provider declared
    // in the manifest.
    return FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
}

// The agent screen's launchCameraCapture, with its state passed in so the other screen can call it.
fun launchCameraCapture(
    context: Context,
    takePictureLauncher: ActivityResultLauncher<Uri>,
    onPhotoFile: (File) -> Unit,
    onPhotoUri: (Uri) -> Unit,
    onError: (String) -> Unit,
) {
    // A failure anywhere, including the launch itself, reaches onError with the exception's
    // message.
    runCatching {
        val photoFile = File(context.cacheDir, "cam_${System.currentTimeMillis()}.jpg")
        val photoUri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", photoFile)
        // Both values are stored before launching because the TakePicture callback reads them.
        onPhotoFile(photoFile)
        onPhotoUri(photoUri)
        takePictureLauncher.launch(photoUri)
    }.onFailure {
        onError("Gagal membuka kamera: ${it.message}")
    }
}

// The agent screen's openCameraWithPermission, with its state passed in.
fun openCameraWithPermission(
    context: Context,
    cameraPermLauncher: ActivityResultLauncher<String>,
    takePictureLauncher: ActivityResultLauncher<Uri>,
    pendingPhotoFile: MutableState<File?>,
    pendingPhotoUri: MutableState<Uri?>,
    error: MutableState<String?>,
) {
    // Without the permission this only asks; the permission launcher's callback must start the
    // capture after a grant.
    if (hasCameraPermission(context)) {
        launchCameraCapture(context, takePictureLauncher, { pendingPhotoFile.value = it }, { pendingPhotoUri.value = it }, { error.value = it })
    } else {
        cameraPermLauncher.launch(Manifest.permission.CAMERA)
    }
}

// The agent screen's launchSpeech, with its error line passed in.
fun launchSpeech(context: Context, onError: (String) -> Unit, launcher: ActivityResultLauncher<Intent>) {
    // Requests free-form speech in the device's language tag.
    val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
        putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
        putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault().toLanguageTag())
        putExtra(RecognizerIntent.EXTRA_PROMPT, context.getString(R.string.speech_prompt))
    }
    // launch throws when no speech recognizer activity exists, and that is reported through
    // onError.
    runCatching { launcher.launch(intent) }
        .onFailure { onError(context.getString(R.string.speech_unavailable)) }
}

// The agent screen's persistThread, with the screen's list, thread and server id passed in.
fun persistThread(
    messages: List<ChatMessageItem>,
    onThreadUpdated: (ChatThread) -> Unit,
    activeThread: ChatThread,
    syncedServerId: MutableState<Int?>,
    threadId: Int? = syncedServerId.value,
    title: String? = null,
) {
    // Titles come from the first "user" message and fall back to "New Chat".
    val firstUserMsg = messages.firstOrNull { it.role == "user" }?.content ?: ""
    // The 36-character cut applies to the first user message or "New Chat". title is used as
    // given, so callers shorten it themselves.
    onThreadUpdated(activeThread.copy(
        title = title ?: firstUserMsg.ifBlank { "New Chat" }.take(36),
        messages = messages.toList(),
        updatedAt = System.currentTimeMillis(),
        serverId = threadId,
    ))
}

/** A finished reply and the server thread that keeps it (null when none could be made). */
data class XoneReply(val reply: String, val threadId: Int?)

/**
 * Asks the model about content and keeps both turns in the server thread, which is created on
 * the first prompt. The request is the thread as the server holds it, so the reply follows the
 * conversation; fileContext and model go with it.
 */
suspend fun generateXoneReplyForContent(
    api: XoneApiClient,
    session: AuthSession,
    threadId: Int?,
    content: String,
    fileContext: String?,
    model: String?,
    onUsageUpdated: () -> Unit,
): XoneReply {
    // As in sendPrompt, a thread that cannot be created only costs the server copy; the reply
    // still comes.
    val id = threadId ?: runCatching {
        // The thread is created on the first prompt with a 60-character title; a failure leaves id
        // null.
        api.createAiThread(token = session.token, title = content.take(60), model = model.orEmpty())
    }.getOrNull()?.id
    /**
     * Without a server thread the model sees only this prompt, with no earlier turns.
     */
    val request = if (id == null) {
        listOf(ChatMessageItem(role = "user", content = content))
    } else {
        // The user turn is stored and the whole thread fetched back; failures here are not caught
        // and reach the caller.
        api.appendAiThreadMessage(token = session.token, id = id, role = "user", content = content)
        api.getAiThreadMessages(session.token, id)
    }
    /**
     * Deltas are collected here instead of shown, so the reply appears in one piece.
     */
    val reply = StringBuilder()
    api.streamProChat(
        token = session.token,
        messages = request,
        fileContext = fileContext,
        model = model,
        onDelta = { reply.append(it) },
    )
    if (id != null) {
        // The reply is stored even when empty.
        api.appendAiThreadMessage(token = session.token, id = id, role = "assistant", content = reply.toString())
    }
    // The reply used quota, so the plan's numbers are stale.
    onUsageUpdated()
    return XoneReply(reply = reply.toString(), threadId = id)
}

// A spoken request for a website gets the site's code, which cannot be read aloud well; the
// reply then ends by asking whether to publish the site, once.
fun ensureWebsitePublishPrompt(reply: String, request: String): String {
    // Matches whole words only: "buat website toko" matches, while "webinar" does not.
    val asksForWebsite = Regex("""\b(website|situs|web)\b""", RegexOption.IGNORE_CASE).containsMatchIn(request)
    // A reply that already has the question is returned unchanged, so the question is never added
    // twice.
    if (!asksForWebsite || reply.contains(WEBSITE_PUBLISH_PROMPT)) return reply
    // Trailing whitespace is dropped so the question follows after exactly one empty line.
    return reply.trimEnd() + "\n\n" + WEBSITE_PUBLISH_PROMPT
}

private const val WEBSITE_PUBLISH_PROMPT = "Mau website ini saya publikasikan?"

/** A message as its bubble shows it: compact for the user's bubble, full for the assistant's. */
data class AssistantBubbleState(val compact: String, val full: String)

// The brand is spelled X-One in the app's own texts; the model and users write it every way.
fun xoneBrandLabel(content: String): String =
    Regex("""\bx-?one\b""", RegexOption.IGNORE_CASE).replace(content, "X-One")

/**
 * Brand first, then paragraphs: "xone\n  \n\nHi" becomes "X-One\n\nHi".
 */
fun transformAssistantMarkdown(content: String): String = formatAgentContent(xoneBrandLabel(content))

// Models separate paragraphs with lines of spaces as often as with empty lines; each such gap
// becomes one empty line, which the Markdown view treats as a paragraph break.
fun formatAgentContent(content: String): String =
    content.replace(Regex("""\n[ \t]*(\n[ \t]*)+"""), "\n\n").trim()

@Composable
fun LiveAttachedImages(images: List<Bitmap>) {
    /**
     * One row of 72 dp square thumbnails, cropped to fill; the row neither wraps nor scrolls.
     */
    Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        images.forEach { image ->
            Image(
                bitmap = image.asImageBitmap(),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier
                    .size(72.dp)
                    .clip(RoundedCornerShape(10.dp)),
            )
        }
    }
}

// The assistant's counterpart of the person icon above the user's bubbles.
@Composable
fun AssistantHeaderShared() {
    // The app's name beside the sparkle icon, in the same small label size as the user's person
    // icon.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Icon(
            imageVector = Icons.Rounded.AutoAwesome,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.primary,
            modifier = Modifier.size(16.dp),
        )
        Text(
            text = stringResource(R.string.app_name),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
        )
    }
}

// One reply shown by AgentChatMessageContent: the reply is the last of its own list, so the
// streaming flag alone decides between the placeholder and the text.
@Composable
fun AssistantLiveDocument(content: String, streaming: Boolean) {
    // A fresh one-item message is built on every recomposition from the current content.
    val item = ChatMessageItem(role = "assistant", content = content)
    // AgentChatMessageContent gives back a composable, which is called at once so it composes
    // here.
    AgentChatMessageContent(
        item = item,
        idx = 0,
        messages = remember { mutableStateListOf(item) },
        streamingState = mutableStateOf(streaming),
        clipboard = LocalClipboardManager.current,
    )()
}

@Composable
fun MarkdownText(text: String, color: Color, style: TextStyle = MaterialTheme.typography.bodyMedium) {
    // Shares ChatMarkdownText's styling, with bodyMedium as the default style.
    ChatMarkdownText(text, color = color, style = style)
}

@Composable
fun XoneChatHeader(
    activeThread: ChatThread,
    entitlement: AiGatewayStatus?,
    onOpenDrawer: () -> Unit,
    onMinimize: () -> Unit,
) {
    // The header sits under the status bar: menu, title, plan badge, minimize.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .statusBarsPadding()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        IconButton(onClick = onOpenDrawer) {
            Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.open_drawer), tint = XoneIvory)
        }
        // The title keeps one line and ends in an ellipsis when too long.
        Text(
            text = activeThread.title,
            modifier = Modifier.weight(1f),
            color = XoneIvory,
            style = MaterialTheme.typography.titleMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The plan shows once the gateway status is known.
        if (entitlement != null) {
            // The plan is uppercased with Locale.ROOT, so "pro" shows as "PRO" on any device
            // locale.
            Text(
                text = entitlement.plan.uppercase(Locale.ROOT),
                color = XoneRed,
                style = MaterialTheme.typography.labelSmall,
                fontWeight = FontWeight.Bold,
            )
        }
        IconButton(onClick = onMinimize) {
            Icon(Icons.Rounded.KeyboardArrowDown, contentDescription = stringResource(R.string.chat_minimize), tint = XoneIvory)
        }
    }
}

@Composable
fun XoneAttachmentTray(
    attachedLabel: String,
    onClose: () -> Unit,
    onFilePicker: () -> Unit,
    onOpenImage: (OpenedOfficeFile) -> Unit,
    onGalleryPicker: () -> Unit,
) {
    // One row: the attachment label takes the free width, then file, image and close actions.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Text(
            text = attachedLabel,
            modifier = Modifier.weight(1f),
            color = XoneIvory,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        TextButton(onClick = onFilePicker) { Text(stringResource(R.string.menu_file)) }
        TextButton(onClick = onGalleryPicker) { Text(stringResource(R.string.menu_image)) }
        IconButton(onClick = onClose) {
            Icon(Icons.Outlined.Close, contentDescription = stringResource(R.string.close), tint = XoneIvory)
        }
    }
}

@Composable
fun XoneChatInputBar(
    input: String,
    streaming: Boolean,
    voiceAvailable: Boolean,
    showAttachMenu: Boolean,
    onAttachClick: () -> Unit,
    onDismissAttachMenu: () -> Unit,
    onCameraOpen: () -> Unit,
    onGalleryOpen: () -> Unit,
    onSpeak: () -> Unit,
    onInputChange: (String) -> Unit,
    onVoiceMode: () -> Unit,
    onFilePicker: () -> Unit,
    onSend: () -> Unit,
) {
    // Stateless: every value and action comes from the caller, and each control is disabled while
    // a reply streams.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(horizontal = 8.dp, vertical = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box {
            // The + button and its menu share a Box, so the menu is anchored to the button.
            IconButton(onClick = onAttachClick, enabled = !streaming) {
                Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.chat_attach), tint = XoneIvory)
            }
            DropdownMenu(expanded = showAttachMenu, onDismissRequest = onDismissAttachMenu) {
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_camera)) }, onClick = onCameraOpen)
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_image)) }, onClick = onGalleryOpen)
                DropdownMenuItem(text = { Text(stringResource(R.string.menu_file)) }, onClick = onFilePicker)
            }
        }
        // Grows up to four lines, then scrolls within itself.
        TextField(
            value = input,
            onValueChange = onInputChange,
            modifier = Modifier.weight(1f),
            placeholder = { Text(stringResource(R.string.chat_input_hint)) },
            maxLines = 4,
            enabled = !streaming,
        )
        // Dictation needs a recognizer on the device; without one its button is left out.
        if (voiceAvailable) {
            IconButton(onClick = onSpeak, enabled = !streaming) {
                Icon(Icons.Rounded.KeyboardVoice, contentDescription = stringResource(R.string.chat_dictate), tint = XoneIvory)
            }
        }
        // Voice mode stays available even where dictation is not offered.
        IconButton(onClick = onVoiceMode, enabled = !streaming) {
            Icon(Icons.Rounded.RecordVoiceOver, contentDescription = stringResource(R.string.voice_mode_title), tint = XoneIvory)
        }
        // send() itself ignores a blank prompt, since an attached file alone may be sent.
        FilledIconButton(onClick = onSend, enabled = !streaming, colors = IconButtonDefaults.filledIconButtonColors(containerColor = XoneRed)) {
            // SendIcon reads a state; a fresh one per composition carries the current flag.
            SendIcon(mutableStateOf(streaming))
        }
    }
}

@Composable
fun PlusAttachComposerButton(
    enabled: Boolean,
    onFocused: () -> Unit,
    onPickPhotos: () -> Unit,
    onPickDocuments: () -> Unit,
    onTakePhotoPermission: () -> Unit,
) {
    // The menu's open state is local to this button, so the caller only sees the chosen action.
    var expanded by remember { mutableStateOf(false) }
    Box {
        // onFocused runs before the menu opens, so the caller can react as if the input got focus.
        IconButton(
            onClick = {
                onFocused()
                expanded = true
            },
            enabled = enabled,
        ) {
            Icon(Icons.Rounded.Add, contentDescription = stringResource(R.string.chat_attach))
        }
        // Each item closes the menu before its picker starts, so it is gone when the app returns.
        DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_camera)) },
                onClick = {
                    expanded = false
                    onTakePhotoPermission()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_image)) },
                onClick = {
                    expanded = false
                    onPickPhotos()
                },
            )
            DropdownMenuItem(
                text = { Text(stringResource(R.string.menu_file)) },
                onClick = {
                    expanded = false
                    onPickDocuments()
                },
            )
        }
    }
}

@Composable
fun VoiceAnimatedMicButton(
    enabled: Boolean,
    onFocused: () -> Unit,
    onTap: () -> Unit,
) {
    // The mic grows when it can be used and shrinks while a reply streams.
    val micScale by animateFloatAsState(targetValue = if (enabled) 1f else 0.85f, label = "MicScale")
    // onFocused comes before onTap, the same order as the + button.
    IconButton(
        onClick = {
            onFocused()
            onTap()
        },
        enabled = enabled,
        modifier = Modifier.scale(micScale),
    ) {
        Icon(Icons.Rounded.Mic, contentDescription = stringResource(R.string.chat_dictate))
    }
}

/**
 * The restart body that AgentChatScreenLambda runs: AgentChatScreen again with the captured
 * arguments, in AgentChatScreen's parameter order, under the composer the restart hands over. The
 * changed masks only tell Compose which arguments are known to be unchanged, and a full re-run
 * does not need them.
 */
@Suppress("UNCHECKED_CAST")
internal fun agentChatScreenContent(
    api: XoneApiClient,
    session: AuthSession,
    aiStatus: AiGatewayStatus?,
    activeThread: ChatThread,
    activeFileContext: String?,
    selectedModel: String?,
    prefillPrompt: String?,
    compactBarOnly: Boolean,
    allowCenteredEmptyState: Boolean,
    onInputFocused: () -> Unit,
    onPrefillConsumed: () -> Unit,
    onThreadUpdated: (Any?) -> Unit,
    onRefreshStatus: () -> Unit,
    onOpenAppIn: (Any?) -> Unit,
    onOpenFile: (Any?) -> Unit,
    changed: Int,
    changed1: Int,
    changed2: Int,
    composer: Composer,
    force: Int,
): Any {
    // Calls the first AgentChatScreen overload with every captured argument. The Any? callbacks
    // fit its typed parameters, since a function taking Any? accepts any ChatThread,
    // OpenedOfficeFile or String.
    val content: @Composable () -> Unit = {
        AgentChatScreen(
            api = api,
            session = session,
            aiStatus = aiStatus,
            activeThread = activeThread,
            activeFileContext = activeFileContext,
            selectedModel = selectedModel,
            prefillPrompt = prefillPrompt,
            compactBarOnly = compactBarOnly,
            allowCenteredEmptyState = allowCenteredEmptyState,
            onInputFocused = onInputFocused,
            onPrefillConsumed = onPrefillConsumed,
            onThreadUpdated = onThreadUpdated,
            onRefreshStatus = onRefreshStatus,
            onOpenAppIn = onOpenAppIn,
            onOpenFile = onOpenFile,
        )
    }
    // A composable lambda compiles to a function of the composer and the changed flags.
    (content as (Composer, Int) -> Unit)(composer, force)
    // The result carries nothing; Unit is returned to fit the declared Any.
    return Unit
}

/** The saved session: the prefs that MainActivity opens as "xone_mobile_auth". */
class XoneAuthStore(context: Context) {
    /**
     * MODE_PRIVATE keeps the prefs readable only by this app.
     */
    private val prefs = context.getSharedPreferences("xone_mobile_auth", Context.MODE_PRIVATE)

    fun clear() {
        // apply clears the in-memory copy at once and writes to disk in the background, so a
        // sign-in started right after already sees empty prefs.
        prefs.edit().clear().apply()
    }
}
