/*
 * Lays out the signed-in screen from state the caller owns: every list, flag and selection arrives
 * as a MutableState or snapshot collection, so the tab strip, the pager, the split chat and both
 * dialogs read and write the same values and recompose together. openTabs drives the strip and the
 * pager side by side, and one tabKey serves both, so each chip stays paired with its page as tabs
 * open and close. The strip's highlight follows pagerState.currentPage, and a chip click scrolls
 * the pager. Chat callbacks go through updateThread and openAppIn, built once here and handed to
 * both the pages and the split chat. One WebRtcAudioManager lives as long as this layout and is
 * handed down to the pages.
 */
package com.pelvera.mobile

import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.pager.HorizontalPager
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Call
import androidx.compose.material.icons.rounded.ChatBubble
import androidx.compose.material.icons.rounded.Description
import androidx.compose.material.icons.rounded.Menu
import androidx.compose.material.icons.rounded.Sms
import androidx.compose.material.icons.rounded.Videocam
import androidx.compose.material.icons.rounded.WorkspacePremium
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DrawerState
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.WebRtcAudioManager
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.AgentChatScreen
import com.pelvera.mobile.ui.ChatThread
import com.pelvera.mobile.ui.CommsMode
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The signed-in layout: drawer button and tab strip on top, the pager of open tabs, the split
 * chat under an Office page while it is on, the bottom bar, and the plan and account dialogs.
 */
@OptIn(ExperimentalMaterial3Api::class, ExperimentalFoundationApi::class)
@Composable
internal fun MainContent(
    activeSurface: AppSurface,
    scope: CoroutineScope,
    drawerState: DrawerState,
    pagerState: PagerState,
    currentThread: MutableState<ChatThread>,
    openTabs: SnapshotStateList<AppSurface>,
    filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    threads: SnapshotStateList<ChatThread>,
    isPresenting: MutableState<Boolean>,
    splitChatInPresent: MutableState<Boolean>,
    api: XoneApiClient,
    session: AuthSession,
    combinedAppInContext: String?,
    tabContexts: SnapshotStateMap<String, String>,
    isWhiteboardActive: MutableState<Boolean>,
    prefs: SharedPreferences,
    aiStatus: MutableState<AiGatewayStatus?>,
    selectedModel: MutableState<String>,
    prefillPrompt: MutableState<String?>,
    presentationNoteText: MutableState<String>,
    sessionState: MutableState<AuthSession?>,
    showSubscriptionDialog: MutableState<Boolean>,
    context: Context,
    showAccountDialog: MutableState<Boolean>,
) {
    // Chat reports each change of its thread here: the drawer list takes the new copy (a thread it
    // does not hold yet goes on top), and the open thread follows unless the user moved on.
    val updateThread: (ChatThread) -> Unit = { updated ->
        val index = threads.indexOfFirst { it.id == updated.id }
        if (index >= 0) threads[index] = updated else threads.add(0, updated)
        if (currentThread.value.id == updated.id) currentThread.value = updated
    }
    // The app keys chat gives for commands such as "buka office" or "buka file".
    val openAppIn: (String) -> Unit = { app ->
        when (app) {
            "office" -> openOrFocusTab(openTabs, scope, pagerState, AppSurface.Office(null))
            "explorer" -> filePickerLauncher.launch(SupportedOfficeMimeTypes)
            "briefing" -> openOrFocusTab(openTabs, scope, pagerState, AppSurface.Briefing)
            "comms" -> openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.MESSAGES))
        }
    }
    // One call for the whole layout, so it goes on while another tab shows; it ends with End
    // call, with sign-out or when the activity goes, as this layout leaves the screen then.
    val rtcManager = remember(api) { WebRtcAudioManager(context, api) }
    // The effect is keyed on the same rtcManager that remember keys on api. When a new api yields
    // a new manager, the old effect is disposed and the old manager's call is ended, so only the
    // current manager can hold a call.
    DisposableEffect(rtcManager) {
        onDispose { rtcManager.endCall() }
    }
    // Built on each recomposition from the shared states and then called once per page by the
    // pager below. Passing rtcManager here is how the pages reach the layout's single call rather
    // than making their own.
    val pageContent = OpenTabsPageContent(
        openTabs = openTabs,
        api = api,
        active = session,
        combinedAppInContext = combinedAppInContext,
        updateThread = updateThread,
        scope = scope,
        openAppIn = openAppIn,
        pagerState = pagerState,
        filePickerLauncher = filePickerLauncher,
        prefs = prefs,
        aiStatus = aiStatus,
        currentThread = currentThread,
        selectedModel = selectedModel,
        prefillPrompt = prefillPrompt,
        isPresenting = isPresenting,
        splitChatInPresent = splitChatInPresent,
        presentationNoteText = presentationNoteText,
        tabContexts = tabContexts,
        isWhiteboardActive = isWhiteboardActive,
        sessionState = sessionState,
        rtcManager = rtcManager,
    )
    // Office tabs can repeat, so they are keyed by tabId; the others are single and keyed by kind.
    val tabKey = TabKeyLambda(
        key = { _, tab ->
            when (tab) {
                is AppSurface.Office -> tab.tabId
                is AppSurface.Comms -> "comms"
                is AppSurface.Briefing -> "briefing"
                else -> "chat"
            }
        },
        items = openTabs,
    )

    // The Scaffold's padding is applied to the Column in its body. That keeps the pager and the
    // split chat between the tab strip and the bottom bar instead of under them.
    Scaffold(
        topBar = {
            Row(
                Modifier
                    .fillMaxWidth()
                    .statusBarsPadding()
                    .padding(horizontal = 4.dp, vertical = 4.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // drawerState.open() suspends while the drawer animates, so it is launched in
                // scope; a click handler cannot call it directly.
                IconButton(onClick = { scope.launch { drawerState.open() } }) {
                    Icon(Icons.Rounded.Menu, contentDescription = stringResource(R.string.open_drawer))
                }
                // weight(1f) gives the strip all the row's width left after the drawer button. The
                // strip then scrolls sideways when the chips need more room than that.
                LazyRow(
                    modifier = Modifier.weight(1f),
                    horizontalArrangement = Arrangement.spacedBy(6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // count and key both come from openTabs, so there is one chip per open tab in
                    // pager order. TabContentTypeLambda is given the same list, so it reads the
                    // same tabs as the count and the keys.
                    items(
                        count = openTabs.size,
                        key = tabKey,
                        contentType = TabContentTypeLambda(openTabs),
                    ) { index ->
                        val tab = openTabs.getOrNull(index) ?: return@items
                        // A chip is selected by its position, not its kind. With currentPage at 2,
                        // only the third entry of openTabs is highlighted, even when another tab
                        // is of the same kind.
                        val selected = index == pagerState.currentPage
                        // The label colour pairs with the background chosen below. A selected chip
                        // draws onPrimaryContainer on primaryContainer; any other draws
                        // onSurfaceVariant on surfaceVariant, so the text keeps contrast in both
                        // states.
                        val fg = if (selected) {
                            MaterialTheme.colorScheme.onPrimaryContainer
                        } else {
                            MaterialTheme.colorScheme.onSurfaceVariant
                        }
                        // An Office tab shows its file name. While it holds no file it shows the
                        // generic Office label instead.
                        val (tabIcon, label) = tabIconAndLabel(tab)
                        // Remembered per index, so the click action is rebuilt only when the
                        // chip's position changes. If a tab before it closes, this keyed chip
                        // moves down one place, gets the new index and scrolls to the right page.
                        val onSelect = remember(scope, pagerState, index) { ScrollToPageAction(scope, pagerState, index) }
                        // 999.dp is far larger than half of any chip's height, so the clip always
                        // draws a full pill whatever the label length.
                        Box(
                            Modifier
                                .clip(RoundedCornerShape(999.dp))
                                .background(
                                    if (selected) {
                                        MaterialTheme.colorScheme.primaryContainer
                                    } else {
                                        MaterialTheme.colorScheme.surfaceVariant
                                    },
                                )
                                .clickable(onClick = onSelect),
                        ) {
                            // TabItemContent is built with the chip's look and the shared tab
                            // state and is then invoked at once by the trailing ().
                            TabItemContent(
                                selected = selected,
                                tabIcon = tabIcon,
                                label = label,
                                fg = fg,
                                tab = tab,
                                scope = scope,
                                pagerState = pagerState,
                                openTabs = openTabs,
                                tabContexts = tabContexts,
                                isWhiteboardActive = isWhiteboardActive,
                            )()
                        }
                    }
                }
            }
        },
        bottomBar = { NavigationBarSection(activeSurface, scope, pagerState, openTabs).Content() },
    ) { padding ->
        Column(
            Modifier
                .fillMaxSize()
                .padding(padding),
        ) {
            // The pager uses the same tabKey as the strip, so a page keeps its remembered state
            // when tabs before it open or close.
            HorizontalPager(
                state = pagerState,
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth(),
                key = tabKey,
            ) { page ->
                pageContent(this, page)
            }
            // Asking the AI about an Office file opens the chat under it; the Chat tab itself
            // already is the chat, so it gets no second one.
            if (splitChatInPresent.value && activeSurface !is AppSurface.Chat) {
                // The divider and the header take only their own height. The pager and the chat
                // box below split what is left.
                HorizontalDivider()
                Text(
                    stringResource(R.string.chat_split_header),
                    modifier = Modifier.padding(horizontal = 16.dp, vertical = 6.dp),
                    style = MaterialTheme.typography.labelLarge,
                    fontWeight = FontWeight.Bold,
                )
                // weight(1f) here matches the pager's weight(1f). While the split is on, the two
                // share the height left after the divider and the header equally, half each.
                Box(
                    Modifier
                        .weight(1f)
                        .fillMaxWidth(),
                ) {
                    // Fed from the same shared states the pages get, so a message sent here
                    // reaches currentThread and the drawer list through updateThread.
                    // onPrefillConsumed clears the prompt, so a prefill is used only once. The
                    // centered empty state is off because the box fills only part of the screen.
                    // Opening a file from here ends presentation and closes the split before the
                    // file's tab is opened.
                    AgentChatScreen(
                        api = api,
                        session = session,
                        aiStatus = aiStatus.value,
                        activeThread = currentThread.value,
                        activeFileContext = combinedAppInContext,
                        selectedModel = selectedModel.value,
                        prefillPrompt = prefillPrompt.value,
                        allowCenteredEmptyState = false,
                        onPrefillConsumed = { prefillPrompt.value = null },
                        onThreadUpdated = updateThread,
                        onRefreshStatus = { refreshAiStatus(scope, api, aiStatus, session.token) },
                        onOpenAppIn = openAppIn,
                        onOpenFile = { file ->
                            isPresenting.value = false
                            splitChatInPresent.value = false
                            openOrFocusTab(openTabs, scope, pagerState, AppSurface.Office(file))
                        },
                    )
                }
            }
        }
    }

    // Dismissing the dialog or pressing Close sets the flag back to false. The web button leaves
    // the dialog open.
    if (showSubscriptionDialog.value) {
        // Read once, so every branch below checks the same status. A null value means no status
        // has arrived yet, or that sign-out cleared it.
        val gw = aiStatus.value
        AlertDialog(
            onDismissRequest = { showSubscriptionDialog.value = false },
            title = { Text(stringResource(R.string.sub_dialog_title)) },
            text = {
                // The plan as the server last reported it; nothing here changes it.
                Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                    // The null check must come first, so proActive is only read on a status that
                    // exists. A Pro plan shows no token count.
                    when {
                        gw == null -> Text(stringResource(R.string.drawer_checking_sub))
                        gw.proActive -> {
                            Text(stringResource(R.string.drawer_pro_active), fontWeight = FontWeight.Bold)
                            Text(stringResource(R.string.drawer_unlimited_pro))
                        }
                        else -> {
                            Text(stringResource(R.string.drawer_free_plan), fontWeight = FontWeight.Bold)
                            // The count is shown only when the server sent one. A null count
                            // leaves just the plan name.
                            gw.tokensRemainingFree?.let { left ->
                                Text("$left ${stringResource(R.string.drawer_tokens_left)}")
                            }
                        }
                    }
                }
            },
            confirmButton = {
                TextButton(
                    onClick = {
                        // The plans are only shown on the web; the app buys nothing itself.
                        runCatching { context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(api.planPageUrl()))) }
                    },
                ) { Text(stringResource(R.string.sub_view_web)) }
            },
            dismissButton = {
                TextButton(onClick = { showSubscriptionDialog.value = false }) { Text(stringResource(R.string.close)) }
            },
        )
    }

    // The dialog flag is put down before sign-out, so it does not carry over into the next
    // sign-in. sessionState is nulled last, after prefs and aiStatus are cleared, so whatever
    // reacts to the signed-out state finds nothing of the old account left.
    if (showAccountDialog.value) {
        AlertDialog(
            onDismissRequest = { showAccountDialog.value = false },
            title = { Text(session.username) },
            text = { Text(session.phoneNumber) },
            confirmButton = {
                TextButton(
                    onClick = {
                        showAccountDialog.value = false
                        // The same sign-out as the drawer's: every saved key goes, and the quota
                        // of this account is not carried into the next one.
                        prefs.edit().clear().apply()
                        aiStatus.value = null
                        sessionState.value = null
                    },
                ) { Text(stringResource(R.string.sign_out)) }
            },
            dismissButton = {
                TextButton(onClick = { showAccountDialog.value = false }) { Text(stringResource(R.string.close)) }
            },
        )
    }
}

/** The icon and the label a tab shows in the strip. */
@Composable
private fun tabIconAndLabel(tab: AppSurface): Pair<ImageVector, String> = when (tab) {
    is AppSurface.Chat -> Icons.Rounded.ChatBubble to stringResource(R.string.tab_chat)
    is AppSurface.Briefing -> Icons.Rounded.WorkspacePremium to stringResource(R.string.nav_briefing)
    is AppSurface.Comms -> when (tab.mode) {
        // This when on the mode has no else branch. A new CommsMode value therefore fails to
        // compile until it is given an icon. All three modes share the comms_title label.
        CommsMode.MESSAGES -> Icons.Rounded.Sms
        CommsMode.CALL -> Icons.Rounded.Call
        CommsMode.MEETING -> Icons.Rounded.Videocam
    } to stringResource(R.string.comms_title)
    is AppSurface.Office -> Icons.Rounded.Description to (tab.file?.name ?: stringResource(R.string.tab_office))
}
