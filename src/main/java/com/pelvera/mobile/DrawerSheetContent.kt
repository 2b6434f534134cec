/*
 * Builds the main screen's navigation drawer: a search field, a new-chat entry, a filtered and
 * sorted list of chat threads with a rename dialog, and a footer row of account, model, quota,
 * briefing and sign-out controls. DrawerContent is the entry point; it packs every argument into a
 * DrawerSheetContent and runs that object's ColumnScope invoke inside a ModalDrawerSheet. The
 * sheet keeps no state of its own. Threads, the current thread, open tabs, dialog flags, gateway
 * status and session belong to the caller and are changed in place through the MutableState and
 * SnapshotStateList references, which is what makes the caller recompose. Most actions also launch
 * drawerState.close() on the passed scope next to their own change.
 */
package com.pelvera.mobile

import android.content.SharedPreferences
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.rounded.Comment
import androidx.compose.material.icons.automirrored.rounded.Logout
import androidx.compose.material.icons.rounded.Add
import androidx.compose.material.icons.rounded.BubbleChart
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.ModalDrawerSheet
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationDrawerItem
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Carries the drawer's inputs so the large layout in invoke does not need seventeen parameters. A
 * fresh instance is built on every composition of DrawerContent, so these fields are only
 * references to caller-owned state and never outlive that call.
 */
@OptIn(ExperimentalFoundationApi::class, ExperimentalMaterial3Api::class)
private class DrawerSheetContent(
    private val activeSurface: AppSurface,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val drawerState: DrawerState,
    private val threads: SnapshotStateList<ChatThread>,
    private val api: XoneApiClient,
    private val active: AuthSession,
    private val drawerSearch: MutableState<String>,
    private val currentThread: MutableState<ChatThread>,
    private val openTabs: SnapshotStateList<AppSurface>,
    private val aiStatus: MutableState<AiGatewayStatus?>,
    private val prefs: SharedPreferences,
    private val showAccountDialog: MutableState<Boolean>,
    private val showModelMenu: MutableState<Boolean>,
    private val selectedModel: MutableState<String>,
    private val showSubscriptionDialog: MutableState<Boolean>,
    private val sessionState: MutableState<AuthSession?>
) {
    /**
     * Declared as a member extension on ColumnScope so the caller can run it with the receiver
     * that ModalDrawerSheet supplies. The inner Column fills the sheet, and the LazyColumn's
     * weight(1f) takes whatever height is left, which keeps the footer row at the bottom.
     */
    @Composable
    operator fun ColumnScope.invoke() {
        Column(
            Modifier
                .fillMaxSize()
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            // Typing here writes straight into the shared drawerSearch state, and the filtered
            // list below is recomputed from it. The very large corner radius is clamped to half
            // the field's height, which gives a pill shape.
            OutlinedTextField(
                value = drawerSearch.value,
                onValueChange = { drawerSearch.value = it },
                modifier = Modifier.fillMaxWidth(),
                placeholder = { Text(stringResource(R.string.drawer_search)) },
                leadingIcon = { Icon(Icons.AutoMirrored.Rounded.Comment, contentDescription = null) },
                singleLine = true,
                shape = RoundedCornerShape(999.dp)
            )
            Spacer(Modifier.height(10.dp))
            // The entry is highlighted only while the chat surface is showing and the current
            // thread has no messages, so an empty chat counts as the new chat.
            val newChatSelected = activeSurface is AppSurface.Chat && currentThread.value.messages.isEmpty()
            // Remembered against scope, pagerState and drawerState so the same lambda instance
            // survives recompositions until one of those changes. The drawer close is launched,
            // not awaited, so startNewChat runs right away.
            val startNewConversation: () -> Unit = remember(scope, pagerState, drawerState) {
                {
                    startNewChat(currentThread, openTabs, scope, pagerState)
                    scope.launch { drawerState.close() }
                }
            }
            NavigationDrawerItem(
                label = { Text(stringResource(R.string.drawer_new_chat)) },
                selected = newChatSelected,
                onClick = startNewConversation,
                icon = { Icon(Icons.Rounded.Add, contentDescription = null) }
            )
            Spacer(Modifier.height(8.dp))
            Text(
                stringResource(R.string.drawer_recents),
                modifier = Modifier.padding(horizontal = 12.dp, vertical = 4.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelMedium
            )
            // Rename state lives only in this composition. Both values are handed to every
            // ThreadListItem, and the dialog below appears whenever renamingThread holds a thread.
            val renamingThread = remember { mutableStateOf<ChatThread?>(null) }
            val renameDraft = remember { mutableStateOf("") }
            // Copying the list reads the SnapshotStateList during composition, so any change to it
            // triggers recomposition. Because List equality compares contents, the copy is also a
            // remember key that changes whenever a thread is added, removed or replaced.
            val threadsSnapshot = threads.toList()
            val filtered = remember(threadsSnapshot, drawerSearch.value) {
                // The query is trimmed and lowercased with Locale.ROOT, and titles and message
                // contents are lowercased the same way, so matching ignores case. For example, "
                // Plan " becomes "plan" and matches a thread titled "Trip Planning" or any thread
                // with a message containing "PLAN".
                val query = drawerSearch.value.trim().lowercase(Locale.ROOT)
                val base = if (query.isBlank()) threads.toList() else threads.filter { thread ->
                    thread.title.lowercase(Locale.ROOT).contains(query) ||
                        thread.messages.any { it.content.lowercase(Locale.ROOT).contains(query) }
                }
                // Newest first. A blank query keeps every thread, so the list is just all threads
                // in descending updatedAt order.
                base.sortedByDescending { it.updatedAt }
            }
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(2.dp)
            ) {
                // One hint row covers both cases, a drawer with no threads and a search that
                // matches nothing.
                if (filtered.isEmpty()) {
                    item {
                        DrawerHint(drawerSearch)
                    }
                } else {
                    // Each row is keyed by thread id so rows keep their identity while the order
                    // changes. LazyColumn requires keys to be unique, so two threads with the same
                    // id in the list would break this.
                    items(filtered, key = { it.id }) { thread ->
                        ThreadListItem(
                            thread = thread,
                            activeSurface = activeSurface,
                            scope = scope,
                            pagerState = pagerState,
                            drawerState = drawerState,
                            api = api,
                            active = active,
                            currentThread = currentThread,
                            openTabs = openTabs,
                            threads = threads,
                            renamingThread = renamingThread,
                            renameDraft = renameDraft
                        )
                    }
                }
            }
            // Read into a local val so the confirm lambda uses one fixed thread, even though
            // renamingThread is cleared in the same click.
            val pendingRename = renamingThread.value
            if (pendingRename != null) {
                AlertDialog(
                    onDismissRequest = { renamingThread.value = null },
                    confirmButton = {
                        TextButton(
                            onClick = {
                                val nextTitle = renameDraft.value.trim()
                                if (nextTitle.isNotBlank()) {
                                    // Matching by id, not by reference, is needed because threads
                                    // hold copies. If the thread has been removed meanwhile, the
                                    // index is -1 and nothing is written, but the dialog still
                                    // closes.
                                    val index = threads.indexOfFirst { it.id == pendingRename.id }
                                    if (index >= 0) threads[index] = threads[index].copy(title = nextTitle)
                                    // currentThread is a separate copy from the list entry, so it
                                    // has to be retitled on its own or the open chat would keep
                                    // the old title.
                                    if (currentThread.value.id == pendingRename.id) {
                                        currentThread.value = currentThread.value.copy(title = nextTitle)
                                    }
                                }
                                renamingThread.value = null
                            },
                            enabled = renameDraft.value.trim().isNotBlank()
                        ) { Text(stringResource(R.string.save)) }
                    },
                    dismissButton = {
                        TextButton(onClick = { renamingThread.value = null }) { Text(stringResource(R.string.cancel)) }
                    },
                    title = { Text(stringResource(R.string.rename_dialog_title)) },
                    text = {
                        OutlinedTextField(
                            value = renameDraft.value,
                            onValueChange = { renameDraft.value = it },
                            singleLine = true,
                            label = { Text(stringResource(R.string.rename_dialog_label)) }
                        )
                    }
                )
            }

            // The footer starts here and stays below the list because the list above takes the
            // leftover height.
            HorizontalDivider(color = MaterialTheme.colorScheme.outline)
            Spacer(Modifier.height(8.dp))
            val gw = aiStatus.value
            // Full ring for Pro, otherwise the share of the free monthly tokens still left.
            val quotaProgress =
                when {
                    gw?.proActive == true -> 1f
                    gw?.tokensRemainingFree != null -> {
                        // The total falls back to 100_000 when freeMonthlyTokens is null and is
                        // kept at least 1 so the division never divides by zero. With 25_000 left
                        // of 100_000 the ring shows 0.25. With 40_000 left and no total it shows
                        // 0.4. A remainder above the total is clamped to 1, and a null status
                        // gives 0.
                        val total = (gw?.freeMonthlyTokens ?: 100_000).coerceAtLeast(1)
                        (gw.tokensRemainingFree!!.toFloat() / total).coerceIn(0f, 1f)
                    }
                    else -> 0f
                }
            Row(
                Modifier
                    .fillMaxWidth()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                // Closing the drawer is launched asynchronously, and the account dialog flag is
                // set in the same click without waiting for the close to finish.
                val openAccount = remember(scope, drawerState) {
                    {
                        scope.launch { drawerState.close() }
                        showAccountDialog.value = true
                    }
                }
                Box(
                    Modifier
                        .size(36.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .background(MaterialTheme.colorScheme.primary)
                        .clickable(onClick = openAccount),
                    contentAlignment = Alignment.Center
                ) {
                    // The avatar shows the username's first character in upper case, or "X" if the
                    // username is empty. Char.uppercase returns a String, so one character can
                    // turn into more than one letter.
                    Text(
                        active.username.firstOrNull()?.uppercase() ?: "X",
                        color = MaterialTheme.colorScheme.onPrimary,
                        fontWeight = FontWeight.Bold
                    )
                }
                // The menu sits in the same Box as its icon button so it opens anchored there. Its
                // visibility is driven entirely by showModelMenu, which is also passed to
                // ModelMenuItems along with the preferences and the selected model.
                Box(contentAlignment = Alignment.TopStart) {
                    IconButton(onClick = { showModelMenu.value = true }) {
                        Icon(Icons.Rounded.BubbleChart, contentDescription = stringResource(R.string.drawer_model))
                    }
                    DropdownMenu(expanded = showModelMenu.value, onDismissRequest = { showModelMenu.value = false }) {
                        ModelMenuItems(
                            prefs = prefs,
                            selectedModel = selectedModel,
                            showModelMenu = showModelMenu
                        )
                    }
                }
                // Follows the same pattern as openAccount: the close is launched and the
                // subscription dialog flag is raised in the same click.
                val openSubscriptionQuota = remember(scope, drawerState) {
                    {
                        scope.launch { drawerState.close() }
                        showSubscriptionDialog.value = true
                    }
                }
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(RoundedCornerShape(999.dp))
                        .clickable(onClick = openSubscriptionQuota),
                    contentAlignment = Alignment.Center
                ) {
                    // The lambda form of progress reads quotaProgress when drawing. The value
                    // itself is computed again on each composition from aiStatus.
                    CircularProgressIndicator(
                        progress = { quotaProgress },
                        modifier = Modifier.size(34.dp),
                        color = MaterialTheme.colorScheme.primary,
                        strokeWidth = 3.dp,
                        trackColor = MaterialTheme.colorScheme.surfaceVariant
                    )
                    Icon(
                        Icons.Rounded.WorkspacePremium,
                        contentDescription = stringResource(R.string.sub_dialog_title),
                        modifier = Modifier.size(17.dp),
                        tint = MaterialTheme.colorScheme.primary
                    )
                }
                // openOrFocusTab receives the open tab list, the pager and the Briefing surface,
                // and the drawer close is launched after it.
                val openBriefing: () -> Unit = remember(scope, pagerState, drawerState) {
                    {
                        openOrFocusTab(openTabs, scope, pagerState, AppSurface.Briefing)
                        scope.launch { drawerState.close() }
                    }
                }
                IconButton(onClick = openBriefing) {
                    Icon(Icons.Rounded.WorkspacePremium, contentDescription = stringResource(R.string.nav_briefing))
                }
                // Sign-out clears every key in this SharedPreferences file. apply() updates memory
                // at once and writes to disk in the background. The cached gateway status is
                // dropped so the quota ring falls back to 0. Setting sessionState to null hands
                // the signed-out state back to the caller.
                val signOut: () -> Unit = remember(prefs, scope, drawerState) {
                    {
                        prefs.edit().clear().apply()
                        aiStatus.value = null
                        sessionState.value = null
                        scope.launch { drawerState.close() }
                    }
                }
                IconButton(onClick = signOut) {
                    Icon(Icons.AutoMirrored.Rounded.Logout, contentDescription = stringResource(R.string.drawer_sign_out))
                }
            }
        }
    }
}

/**
 * The drawer of the main layout: DrawerSheetContent inside a modal sheet, taking the names the
 * layout passes (session is the signed-in session, drawerSearchQuery the search text).
 */
@OptIn(ExperimentalFoundationApi::class)
@Composable
internal fun DrawerContent(
    activeSurface: AppSurface,
    scope: CoroutineScope,
    pagerState: PagerState,
    drawerState: DrawerState,
    threads: SnapshotStateList<ChatThread>,
    api: XoneApiClient,
    session: AuthSession,
    drawerSearchQuery: MutableState<String>,
    currentThread: MutableState<ChatThread>,
    openTabs: SnapshotStateList<AppSurface>,
    aiStatus: MutableState<AiGatewayStatus?>,
    prefs: SharedPreferences,
    showAccountDialog: MutableState<Boolean>,
    showModelMenu: MutableState<Boolean>,
    selectedModel: MutableState<String>,
    showSubscriptionDialog: MutableState<Boolean>,
    sessionState: MutableState<AuthSession?>,
) {
    // The new instance only maps names: session becomes active and drawerSearchQuery becomes
    // drawerSearch. Every other argument passes through unchanged.
    val sheet = DrawerSheetContent(
        activeSurface = activeSurface,
        scope = scope,
        pagerState = pagerState,
        drawerState = drawerState,
        threads = threads,
        api = api,
        active = session,
        drawerSearch = drawerSearchQuery,
        currentThread = currentThread,
        openTabs = openTabs,
        aiStatus = aiStatus,
        prefs = prefs,
        showAccountDialog = showAccountDialog,
        showModelMenu = showModelMenu,
        selectedModel = selectedModel,
        showSubscriptionDialog = showSubscriptionDialog,
        sessionState = sessionState,
    )
    ModalDrawerSheet {
        // with(sheet) brings the member extension into scope, so invoke runs with
        // ModalDrawerSheet's ColumnScope as its receiver.
        with(sheet) { invoke() }
    }
}
