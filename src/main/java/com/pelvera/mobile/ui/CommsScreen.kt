/*
 * Draws the Comms tab: a header with a back button and three mode chips, then the contact list or
 * a conversation (MESSAGES), contacts with call buttons plus recent calls (CALL), or meeting
 * controls with contacts (MEETING). CommsScreen owns the shared state (contacts, chosen peer,
 * search text, error, waiting microphone action) and passes the MutableState objects down, so the
 * panes change it in place and CommsScreen redraws. The calls and meetings started in this file go
 * through runWithMicPermission and the one permission launcher kept here. CallPanel shows
 * rtcManager's state with its controls. Recent calls are kept per username as a JSON array in
 * prefs and rewritten on each change.
 */
package com.pelvera.mobile.ui

import android.content.Context
import android.content.SharedPreferences
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material.icons.filled.MicOff
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.IconToggleButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.CallStatus
import com.pelvera.mobile.data.CallUiState
import com.pelvera.mobile.data.ContactItem
import com.pelvera.mobile.data.DirectMessage
import com.pelvera.mobile.data.WebRtcAudioManager
import com.pelvera.mobile.data.XoneApiClient
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject
import java.text.SimpleDateFormat
import java.util.Locale

/**
 * The Comms tab: messages with contacts, one-to-one audio calls and meetings, one [mode] at a
 * time. The calls run in [rtcManager], which the main layout keeps, so they outlive this page.
 */
@Composable
fun CommsScreen(
    api: XoneApiClient,
    session: AuthSession,
    mode: CommsMode,
    onSwitchMode: (CommsMode) -> Unit,
    onReturnToChat: () -> Unit,
    rtcManager: WebRtcAudioManager,
) {
    val context = LocalContext.current
    // Collected as state, so each change of the manager's call state redraws the call panels
    // below; the MEETING rows also get it through ContactCallRow.
    val callState = rtcManager.state.collectAsState()

    // Filled once per session token by the LaunchedEffect below and updated in place when a
    // contact is added; the contacts pane and both call lists read it.
    val contacts = remember { mutableStateOf<List<ContactItem>>(emptyList()) }
    // Null shows the contact list in MESSAGES mode; a contact opens its conversation instead.
    val selectedPeer = remember { mutableStateOf<ContactItem?>(null) }
    val contactSearchQuery = remember { mutableStateOf("") }
    // The message search text and its open flag live here rather than in the conversation, so
    // going back from a conversation can reset both together.
    val messageSearchQuery = remember { mutableStateOf("") }
    val messageSearchOpen = remember { mutableStateOf(false) }
    // Set by a refused microphone request and cleared by the next allowed start; it shows a notice
    // in the call and meeting modes only.
    val micPermissionError = remember { mutableStateOf(false) }
    // The start that waits for the permission answer; only the latest one is kept, so an earlier
    // waiting action is replaced.
    val pendingAudioAction = remember { mutableStateOf<(() -> Unit)?>(null) }
    // Last failure text from a server call on this tab; a later successful add or send clears it.
    val error = remember { mutableStateOf<String?>(null) }

    // The waiting action runs once, and only when the microphone was allowed.
    val micPermLauncher = rememberLauncherForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        val action = pendingAudioAction.value
        // Cleared before running, so a repeated result cannot start the same action twice; a
        // refusal drops the action, and the user must tap again once allowed.
        pendingAudioAction.value = null
        if (granted) {
            micPermissionError.value = false
            action?.invoke()
        } else {
            micPermissionError.value = true
        }
    }

    // Recent calls live in the app's prefs, one list per user, so another account on the same
    // phone never sees them.
    val callPrefs = remember(context) { context.getSharedPreferences("xone_mobile_auth", Context.MODE_PRIVATE) }
    // For username u1 the key is recent_calls_u1, so signing in as someone else reads another
    // list.
    val recentCallsKey = "recent_calls_${session.username}"
    // Rebuilt from prefs when the key changes; new entries go in at index 0, so the list reads
    // newest first.
    val recentCalls = remember(recentCallsKey) {
        mutableStateListOf<RecentCallEntry>().apply { addAll(loadRecentCalls(callPrefs, recentCallsKey)) }
    }
    // Restarts with the new list when the key changes. snapshotFlow emits the contents at once and
    // after each change, so every add, remove or clear rewrites the whole saved array; the first
    // emission writes back what was just loaded.
    LaunchedEffect(recentCalls) {
        snapshotFlow { recentCalls.toList() }.collect { saveRecentCalls(callPrefs, recentCallsKey, it) }
    }
    // Day, short month name and 24-hour time in the device locale; remembered so one formatter
    // serves every recent-call row.
    val timeFmt = remember { SimpleDateFormat("dd MMM HH:mm", Locale.getDefault()) }

    // Loads contacts once per token; a failure leaves the list as it was and shows the exception
    // message.
    LaunchedEffect(session.token) {
        runCatching { api.listContacts(session.token) }
            .onSuccess { contacts.value = it }
            .onFailure { error.value = it.message }
    }

    Column(modifier = Modifier.fillMaxSize()) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 4.dp, vertical = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Hands leaving the tab to the caller; this button ends no call and clears no state.
            IconButton(onClick = onReturnToChat) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comms_back_to_chat))
            }
            Text(stringResource(R.string.comms_title), style = MaterialTheme.typography.titleLarge)
        }
        Row(
            modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp),
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // One chip per mode; the chip equal to the current mode is selected, and a tap only
            // asks the caller to switch, so the selection moves when mode comes back changed.
            listOf(
                CommsMode.MESSAGES to R.string.comms_contacts,
                CommsMode.CALL to R.string.comms_call_title,
                CommsMode.MEETING to R.string.comms_meeting_title,
            ).forEach { (target, label) ->
                FilterChip(
                    selected = mode == target,
                    onClick = { onSwitchMode(target) },
                    label = { Text(stringResource(label)) },
                )
            }
        }
        // Shown above every mode, so an error, such as a failed contact load, stays visible across
        // mode switches until an add or send succeeds.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 12.dp))
        }
        // Hidden in MESSAGES mode, which needs no microphone, though the flag itself stays set.
        if (micPermissionError.value && mode != CommsMode.MESSAGES) {
            Text(
                stringResource(R.string.comms_mic_required),
                color = MaterialTheme.colorScheme.error,
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
            )
        }
        when (mode) {
            CommsMode.MESSAGES -> {
                // Read once so the branch test and ConversationPane see the same peer.
                val peer = selectedPeer.value
                if (peer == null) {
                    ContactsPane(
                        api = api,
                        session = session,
                        contacts = contacts,
                        selectedPeer = selectedPeer,
                        contactSearchQuery = contactSearchQuery,
                        messageSearchQuery = messageSearchQuery,
                        messageSearchOpen = messageSearchOpen,
                        error = error,
                    )
                } else {
                    // onBack closes the search and empties its text, so the next conversation
                    // opens unfiltered.
                    ConversationPane(
                        api = api,
                        session = session,
                        peer = peer,
                        messageSearchQuery = messageSearchQuery,
                        messageSearchOpen = messageSearchOpen,
                        error = error,
                        onBack = {
                            selectedPeer.value = null
                            messageSearchOpen.value = false
                            messageSearchQuery.value = ""
                        },
                    )
                }
            }

            // Shows the running one-to-one call, then contacts with call buttons, then recent
            // calls.
            CommsMode.CALL -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                val state = callState.value
                // An idle manager shows no panel, and a running meeting is shown only in MEETING
                // mode.
                if (state.status != CallStatus.IDLE && !state.isMeeting) {
                    item {
                        CallPanel(
                            state = state,
                            selfName = session.username,
                            onToggleMute = rtcManager::toggleMute,
                            onToggleSpeaker = rtcManager::toggleSpeaker,
                            onEnd = rtcManager::endCall,
                        )
                    }
                }
                sectionTitle(R.string.comms_contacts)
                if (contacts.value.isEmpty()) emptyHint(R.string.comms_no_contacts)
                // Keyed by username, so a username may appear only once; the add path in
                // ContactsPane keeps that by dropping any older entry with the same username.
                items(contacts.value, key = { it.username }) { contact ->
                    val name = contact.displayName.ifBlank { contact.username }
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Column(modifier = Modifier.weight(1f)) {
                            Text(name, fontWeight = FontWeight.SemiBold)
                            Text("@${contact.username}", style = MaterialTheme.typography.bodySmall)
                        }
                        // The call and its recent entry happen only once the microphone is
                        // allowed, now or after the request; a refusal records nothing.
                        FilledTonalIconButton(
                            onClick = {
                                runWithMicPermission(context, micPermLauncher, micPermissionError, pendingAudioAction) {
                                    rtcManager.startOneToOneCall(session.token, session.username, contact)
                                    // Inserted at the head with the current time and saved by the
                                    // collector above; isVideo is false for a call started here.
                                    recentCalls.add(0, RecentCallEntry(contact.username, name, isVideo = false, timestampMs = System.currentTimeMillis()))
                                }
                            },
                        ) {
                            // The description joins the call title and the shown name, so each
                            // contact's button reads differently to screen readers.
                            Icon(Icons.Default.Call, contentDescription = "${stringResource(R.string.comms_call_title)} $name")
                        }
                    }
                }
                item {
                    Row(
                        modifier = Modifier.fillMaxWidth().padding(start = 12.dp, end = 4.dp, top = 12.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Text(
                            stringResource(R.string.comms_recent_calls),
                            style = MaterialTheme.typography.titleSmall,
                            modifier = Modifier.weight(1f),
                        )
                        // Disabled on an empty list; clearing also empties the saved array through
                        // the collector.
                        TextButton(onClick = { recentCalls.clear() }, enabled = recentCalls.isNotEmpty()) {
                            Text(stringResource(R.string.comms_clear_recent))
                        }
                    }
                }
                // Built from a copy taken now; reading recentCalls here makes any change to it
                // redraw the rows. Each row also gets the live list and its prefs key.
                items(recentCalls.toList()) { entry ->
                    RecentCallRow(
                        entry = entry,
                        context = context,
                        micPermLauncher = micPermLauncher,
                        recentCalls = recentCalls,
                        callPrefs = callPrefs,
                        recentCallsKey = recentCallsKey,
                        rtcManager = rtcManager,
                        session = session,
                        timeFmt = timeFmt,
                        contactsState = contacts,
                        micPermissionError = micPermissionError,
                        pendingAudioAction = pendingAudioAction,
                    )
                }
            }

            // Meeting controls first, then the running meeting's panel, then contacts with their
            // own rows.
            CommsMode.MEETING -> LazyColumn(modifier = Modifier.fillMaxSize()) {
                item {
                    MeetingControls(
                        onJoin = { roomId ->
                            runWithMicPermission(context, micPermLauncher, micPermissionError, pendingAudioAction) {
                                // Joins the room from MeetingControls, typed in or generated, once
                                // the microphone is allowed.
                                rtcManager.joinMeeting(token = session.token, roomId = roomId)
                            }
                        },
                    )
                }
                val state = callState.value
                // Shown only for a meeting; a one-to-one call appears under CALL instead.
                if (state.status != CallStatus.IDLE && state.isMeeting) {
                    item {
                        CallPanel(
                            state = state,
                            selfName = session.username,
                            onToggleMute = rtcManager::toggleMute,
                            onToggleSpeaker = rtcManager::toggleSpeaker,
                            onEnd = rtcManager::endCall,
                        )
                    }
                }
                sectionTitle(R.string.comms_contacts)
                if (contacts.value.isEmpty()) emptyHint(R.string.comms_no_contacts)
                // ContactCallRow gets the call state and the same permission launcher, error flag
                // and waiting action as the CALL rows; Content draws it.
                items(contacts.value, key = { it.username }) { contact ->
                    ContactCallRow(
                        callState = callState,
                        context = context,
                        micPermLauncher = micPermLauncher,
                        rtcManager = rtcManager,
                        session = session,
                        contact = contact,
                        micPermissionError = micPermissionError,
                        pendingAudioAction = pendingAudioAction,
                    ).Content()
                }
            }
        }
    }
}

/**
 * Contact list with a search field and an add form. The add form sends the username without a
 * leading @ and the trimmed display name, and its result joins the shared contacts list.
 */
@Composable
private fun ContactsPane(
    api: XoneApiClient,
    session: AuthSession,
    contacts: MutableState<List<ContactItem>>,
    selectedPeer: MutableState<ContactItem?>,
    contactSearchQuery: MutableState<String>,
    messageSearchQuery: MutableState<String>,
    messageSearchOpen: MutableState<Boolean>,
    error: MutableState<String?>,
) {
    val scope = rememberCoroutineScope()
    // Add form state is local, so opening a conversation or leaving MESSAGES mode drops a
    // half-typed contact.
    val addOpen = remember { mutableStateOf(false) }
    val newUsername = remember { mutableStateOf("") }
    val newDisplayName = remember { mutableStateOf("") }
    // The query is trimmed and matched against username or display name ignoring case; e.g. " EA "
    // keeps a contact with username team1, and an empty query keeps all.
    val query = contactSearchQuery.value.trim()
    val shown = contacts.value.filter {
        query.isEmpty() || it.username.contains(query, ignoreCase = true) || it.displayName.contains(query, ignoreCase = true)
    }
    LazyColumn(modifier = Modifier.fillMaxSize()) {
        item {
            OutlinedTextField(
                value = contactSearchQuery.value,
                onValueChange = { contactSearchQuery.value = it },
                placeholder = { Text(stringResource(R.string.comms_search_contacts_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        item {
            Column(modifier = Modifier.padding(horizontal = 12.dp)) {
                // Toggles the form; hiding it keeps what was typed.
                TextButton(onClick = { addOpen.value = !addOpen.value }) {
                    Text(stringResource(R.string.comms_add_contact))
                }
                if (addOpen.value) {
                    OutlinedTextField(
                        value = newUsername.value,
                        onValueChange = { newUsername.value = it },
                        placeholder = { Text(stringResource(R.string.comms_add_contact_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth(),
                    )
                    OutlinedTextField(
                        value = newDisplayName.value,
                        onValueChange = { newDisplayName.value = it },
                        placeholder = { Text(stringResource(R.string.comms_display_name_hint)) },
                        singleLine = true,
                        modifier = Modifier.fillMaxWidth().padding(top = 6.dp),
                    )
                    Button(
                        onClick = {
                            // A leading @ is how usernames are shown, so it is not part of the name.
                            val username = newUsername.value.trim().removePrefix("@")
                            if (username.isEmpty()) return@Button
                            scope.launch {
                                // On success the returned contact replaces any entry with the same
                                // username and goes to the end, and the form is emptied and
                                // closed; on failure the typed text stays for another try.
                                runCatching { api.addContact(session.token, username, newDisplayName.value.trim()) }
                                    .onSuccess { added ->
                                        contacts.value = contacts.value.filterNot { it.username == added.username } + added
                                        newUsername.value = ""
                                        newDisplayName.value = ""
                                        addOpen.value = false
                                        error.value = null
                                    }
                                    .onFailure { error.value = it.message }
                            }
                        },
                        modifier = Modifier.padding(top = 6.dp),
                    ) {
                        Text(stringResource(R.string.comms_add_btn))
                    }
                }
            }
        }
        sectionTitle(R.string.comms_contacts)
        if (shown.isEmpty()) emptyHint(R.string.comms_no_contacts)
        items(shown, key = { it.username }) { contact ->
            val onSelect = remember(contact.username) {
                SelectContactAction(
                    uname = contact.username,
                    contacts = contacts,
                    selectedPeer = selectedPeer,
                    contactSearchQuery = contactSearchQuery,
                    messageSearchQuery = messageSearchQuery,
                    messageSearchOpen = messageSearchOpen,
                )
            }
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(onClick = onSelect)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            ) {
                // A blank display name falls back to the username, as in every list on this tab.
                Text(contact.displayName.ifBlank { contact.username }, fontWeight = FontWeight.SemiBold)
                Text("@${contact.username}", style = MaterialTheme.typography.bodySmall)
            }
        }
    }
}

/**
 * One conversation with peer: loads its history once, filters it by the shared search text and
 * sends new messages. The messages and the draft are remembered per peer username, so another peer
 * starts with an empty list and draft.
 */
@Composable
private fun ConversationPane(
    api: XoneApiClient,
    session: AuthSession,
    peer: ContactItem,
    messageSearchQuery: MutableState<String>,
    messageSearchOpen: MutableState<Boolean>,
    error: MutableState<String?>,
    onBack: () -> Unit,
) {
    val scope = rememberCoroutineScope()
    val messages = remember(peer.username) { mutableStateListOf<DirectMessage>() }
    val input = remember(peer.username) { mutableStateOf("") }
    LaunchedEffect(peer.username) {
        // Appends the server's history to this peer's empty list; a failure leaves it empty and
        // shows the message.
        runCatching { api.listMessages(session.token, peer.username) }
            .onSuccess { messages.addAll(it) }
            .onFailure { error.value = it.message }
    }
    Column(modifier = Modifier.fillMaxSize()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, contentDescription = stringResource(R.string.comms_contacts))
            }
            Column(modifier = Modifier.weight(1f)) {
                Text(peer.displayName.ifBlank { peer.username }, fontWeight = FontWeight.SemiBold)
                Text("@${peer.username}", style = MaterialTheme.typography.bodySmall)
            }
            // Opens or closes the search field; closing keeps the text but stops filtering.
            IconButton(onClick = { messageSearchOpen.value = !messageSearchOpen.value }) {
                Icon(Icons.Default.Search, contentDescription = stringResource(R.string.comms_search_messages_hint))
            }
        }
        val query = messageSearchQuery.value.trim()
        // Filtering needs both an open field and non-blank text; e.g. an open field holding only
        // spaces shows every message and no heading.
        val searching = messageSearchOpen.value && query.isNotEmpty()
        if (messageSearchOpen.value) {
            OutlinedTextField(
                value = messageSearchQuery.value,
                onValueChange = { messageSearchQuery.value = it },
                placeholder = { Text(stringResource(R.string.comms_search_messages_hint)) },
                singleLine = true,
                modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 6.dp),
            )
        }
        // While searching, keeps messages whose text contains the trimmed query ignoring case;
        // otherwise a plain copy of all messages.
        val shown = if (searching) messages.filter { it.text.contains(query, ignoreCase = true) } else messages.toList()
        LazyColumn(modifier = Modifier.weight(1f).fillMaxWidth()) {
            if (searching) {
                // Heading only while searching: a no-results line when nothing matches, otherwise
                // the matching-messages title.
                sectionTitle(if (shown.isEmpty()) R.string.comms_no_search_results else R.string.comms_matching_messages)
            }
            // Keyed by message id, so ids must be unique in the list; a sent message joins with
            // the id the server returned.
            items(shown, key = { it.id }) { msg ->
                val mine = msg.fromUsername == session.username
                // A message whose sender equals the session username sits at the end in the
                // primary container colour; the peer's sit at the start.
                Box(
                    modifier = Modifier.fillMaxWidth().padding(horizontal = 12.dp, vertical = 4.dp),
                    contentAlignment = if (mine) Alignment.CenterEnd else Alignment.CenterStart,
                ) {
                    Surface(
                        shape = RoundedCornerShape(14.dp),
                        color = if (mine) MaterialTheme.colorScheme.primaryContainer else MaterialTheme.colorScheme.surfaceVariant,
                    ) {
                        Text(msg.text, modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp))
                    }
                }
            }
        }
        HorizontalDivider()
        Row(
            modifier = Modifier.fillMaxWidth().padding(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedTextField(
                value = input.value,
                onValueChange = { input.value = it },
                placeholder = { Text(stringResource(R.string.comms_msg_hint)) },
                modifier = Modifier.weight(1f),
            )
            IconButton(
                onClick = {
                    val text = input.value.trim()
                    // An empty message is not sent.
                    if (text.isEmpty()) return@IconButton
                    scope.launch {
                        // On success the server's copy is appended and the draft cleared; on
                        // failure the draft stays so it can be sent again.
                        runCatching { api.sendMessage(session.token, peer.username, text) }
                            .onSuccess { sent ->
                                messages.add(sent)
                                input.value = ""
                                error.value = null
                            }
                            .onFailure { error.value = it.message }
                    }
                },
            ) {
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = stringResource(R.string.comms_send))
            }
        }
    }
}

/**
 * A join field and a new-meeting button, both handing a room id to onJoin. A typed id must be
 * non-blank and is trimmed, e.g. " xone-1234 " joins xone-1234; a new meeting gets xone- plus a
 * random number from 1000 to 9999.
 */
@Composable
private fun MeetingControls(onJoin: (String) -> Unit) {
    val roomInput = remember { mutableStateOf("") }
    Column(modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                value = roomInput.value,
                onValueChange = { roomInput.value = it },
                placeholder = { Text(stringResource(R.string.comms_join_hint)) },
                singleLine = true,
                modifier = Modifier.weight(1f),
            )
            Button(
                onClick = { if (roomInput.value.isNotBlank()) onJoin(roomInput.value.trim()) },
                modifier = Modifier.padding(start = 8.dp),
            ) {
                Text(stringResource(R.string.comms_join_btn))
            }
        }
        // Same room-id form as a contact's join button, so a room can be read out and typed in.
        OutlinedButton(onClick = { onJoin("xone-${(1000..9999).random()}") }, modifier = Modifier.padding(top = 6.dp)) {
            Text(stringResource(R.string.comms_new_meeting))
        }
    }
}

/**
 * The state of the running call or meeting with its controls; the call screen shows the same.
 */
@Composable
internal fun CallPanel(
    state: CallUiState,
    selfName: String,
    onToggleMute: () -> Unit,
    onToggleSpeaker: () -> Unit,
    onEnd: () -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().padding(12.dp)) {
        Text(stringResource(R.string.comms_calling), style = MaterialTheme.typography.labelMedium)
        // Meetings are named by room id, calls by peer label; a null one shows as empty text.
        Text(
            (if (state.isMeeting) state.roomId else state.peerLabel).orEmpty(),
            style = MaterialTheme.typography.titleMedium,
            fontWeight = FontWeight.SemiBold,
        )
        // ERROR shows the manager's own error text in the error colour, IDLE shows nothing, and
        // the other states show their fixed label.
        val statusText = when (state.status) {
            CallStatus.CONNECTING -> stringResource(R.string.comms_status_connecting)
            CallStatus.RINGING -> stringResource(R.string.comms_status_ringing)
            CallStatus.IN_CALL -> stringResource(R.string.comms_status_in_call)
            CallStatus.ERROR -> state.errorMessage.orEmpty()
            CallStatus.IDLE -> ""
        }
        Text(
            statusText,
            color = if (state.status == CallStatus.ERROR) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.primary,
        )
        // The line below puts self before connectedPeers, each with @, joined by commas; self u1
        // with peer u2 reads "@u1, @u2".
        Text(stringResource(R.string.comms_status_peers), style = MaterialTheme.typography.labelMedium, modifier = Modifier.padding(top = 8.dp))
        // The user first, then everyone connected, on one line.
        Text((listOf(selfName) + state.connectedPeers).joinToString { "@$it" }, style = MaterialTheme.typography.bodyMedium)
        Row(
            modifier = Modifier.padding(top = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // Checked comes from the manager and the new value is ignored: a tap only asks for a
            // toggle, and the button shows whatever state the manager reports next.
            IconToggleButton(checked = state.isMuted, onCheckedChange = { onToggleMute() }) {
                Icon(
                    if (state.isMuted) Icons.Default.MicOff else Icons.Default.Mic,
                    contentDescription = stringResource(R.string.comms_mute),
                )
            }
            // Works as the mute button: the speaker state comes back from the manager, not from
            // the tap.
            IconToggleButton(checked = state.isSpeakerOn, onCheckedChange = { onToggleSpeaker() }) {
                Icon(Icons.AutoMirrored.Filled.VolumeUp, contentDescription = stringResource(R.string.comms_speaker))
            }
            // The Comms tab passes endCall here; the call screen also closes itself after ending.
            Button(
                onClick = onEnd,
                colors = ButtonDefaults.buttonColors(containerColor = MaterialTheme.colorScheme.error),
            ) {
                Text(stringResource(R.string.comms_end_call))
            }
        }
    }
}

/**
 * Adds one heading item from a string resource id.
 */
private fun LazyListScope.sectionTitle(title: Int) {
    item {
        Text(
            stringResource(title),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.padding(start = 12.dp, end = 12.dp, top = 12.dp, bottom = 4.dp),
        )
    }
}

/**
 * Adds one muted hint item from a string resource id, used when a list has nothing to show.
 */
private fun LazyListScope.emptyHint(text: Int) {
    item {
        Text(
            stringResource(text),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 8.dp),
        )
    }
}

/**
 * Reads the saved JSON array back. Entries that are not objects are skipped, and missing fields
 * take the opt defaults: empty text, false and 0.
 */
private fun loadRecentCalls(prefs: SharedPreferences, key: String): List<RecentCallEntry> {
    // A missing or unreadable list reads as empty.
    val array = runCatching { JSONArray(prefs.getString(key, null) ?: return emptyList()) }.getOrNull() ?: return emptyList()
    // E.g. [{"username":"u2"}, 5] gives one entry u2 with an empty name, isVideo false and time 0;
    // the 5 is dropped.
    return (0 until array.length()).mapNotNull { idx ->
        val item = array.optJSONObject(idx) ?: return@mapNotNull null
        RecentCallEntry(
            username = item.optString("username"),
            displayName = item.optString("displayName"),
            isVideo = item.optBoolean("isVideo"),
            timestampMs = item.optLong("timestampMs"),
        )
    }
}

/**
 * Writes the whole list in order as objects with the four fields loadRecentCalls reads, replacing
 * the stored string.
 */
private fun saveRecentCalls(prefs: SharedPreferences, key: String, entries: List<RecentCallEntry>) {
    val array = JSONArray()
    entries.forEach { entry ->
        array.put(
            JSONObject()
                .put("username", entry.username)
                .put("displayName", entry.displayName)
                .put("isVideo", entry.isVideo)
                .put("timestampMs", entry.timestampMs),
        )
    }
    // apply stores without waiting, so the collector is not held up by the write.
    prefs.edit().putString(key, array.toString()).apply()
}
