/*
 * Root composable state for the whole app: it restores the login from SharedPreferences, holds the
 * open tabs that drive a horizontal pager, and holds the chat threads, presentation flags and
 * dialog flags. With no session it shows the auth screen. Otherwise it wraps the main content in a
 * navigation drawer and hands both the same state holders, so any change made in one shows in the
 * other. The top-level helpers below edit the shared tab list and then scroll the pager, so
 * callers must pass the same list and pager state that were created here. Whenever the session
 * token changes, syncSession runs again.
 */
package com.pelvera.mobile

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.pager.rememberPagerState
import androidx.compose.material3.DrawerValue
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalNavigationDrawer
import androidx.compose.material3.Surface
import androidx.compose.material3.rememberDrawerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import java.util.UUID

@OptIn(
    ExperimentalMaterial3Api::class,
    ExperimentalFoundationApi::class,
)
class MainActivityContent(
    private val api: XoneApiClient,
    private val prefs: SharedPreferences,
) : @Composable () -> Unit {
    @Composable
    override fun invoke() {
        val context = LocalContext.current
        // A session is rebuilt only when a token is stored; a missing user id becomes 0 and a
        // missing username or phone becomes an empty string.
        val sessionState = remember {
            mutableStateOf<AuthSession?>(
                prefs.getString("token", null)?.let {
                    AuthSession(
                        token = it,
                        userId = prefs.getInt("user_id", 0),
                        username = prefs.getString("username", "") ?: "",
                        phoneNumber = prefs.getString("phone", "") ?: "",
                    )
                },
            )
        }
        val aiStatus = remember { mutableStateOf<AiGatewayStatus?>(null) }
        // Starts with Chat alone at index 0, which closeTab refuses to remove, so the list should
        // never become empty.
        val openTabs = remember { mutableStateListOf<AppSurface>(AppSurface.Chat) }
        // The page count is read from the list on demand, so adding or removing a tab changes the
        // number of pages.
        val pagerState = rememberPagerState(pageCount = { openTabs.size })
        // Falls back to Chat when the current page has no matching tab, for example just after a
        // tab was removed.
        val activeSurface = openTabs.getOrNull(pagerState.currentPage) ?: AppSurface.Chat

        val prefillPrompt = remember { mutableStateOf<String?>(null) }

        // Dynamic Content Context: Track which documents are open and what they contain
        val tabContexts = remember { mutableStateMapOf<String, String>() }

        // Summary of the open tabs and their content
        val combinedAppInContext = remember(openTabs.toList(), tabContexts.toMap(), activeSurface) {
            // The remember keys are copies of the tab list and context map, so this text is
            // rebuilt whenever their contents or the active tab change.
            val parts = mutableListOf<String>()

            // App-in summary
            val openSummary = openTabs.drop(1).mapIndexed { index, tab ->
                val isActive = tab == activeSurface
                // The first tab is skipped and numbering starts at 1, e.g. [Chat, Briefing, Office
                // without file] with Briefing active gives "- Tab 1 [AKTIF]: Briefing" and "- Tab
                // 2 [TERBUKA]: Office/File: Whiteboard/Editor".
                val name = when (tab) {
                    is AppSurface.Chat -> "Chat"
                    is AppSurface.Briefing -> "Briefing"
                    is AppSurface.Comms -> "Comms (${tab.mode.name})"
                    is AppSurface.Office -> "Office/File: ${tab.file?.name ?: "Whiteboard/Editor"}"
                }
                "- Tab ${index + 1}${if (isActive) " [AKTIF]" else " [TERBUKA]"}: $name"
            }
            // Only added when at least one tab besides the first is open.
            if (openSummary.isNotEmpty()) {
                parts.add("Tab App-in yang sedang terbuka:\n" + openSummary.joinToString("\n"))
            }

            // Content of each OfficeTab
            openTabs.filterIsInstance<AppSurface.Office>().forEach { officeTab ->
                val ctx = tabContexts[officeTab.tabId]
                // Office tabs without stored content, or with blank content, add nothing, and each
                // tab's content is cut to its first 3500 characters.
                if (!ctx.isNullOrBlank()) {
                    val isSpecificActive = officeTab == activeSurface
                    val status = if (isSpecificActive) "AKTIF" else "TERBUKA"
                    val fileName = officeTab.file?.name ?: "Office"
                    parts.add("[Isi Tab $fileName ($status)]:\n${ctx.take(3500)}")
                }
            }

            // Null rather than an empty string when there is nothing to report.
            if (parts.isEmpty()) null else parts.joinToString("\n\n")
        }

        // These presentation flags also decide what the back handler below unwinds first.
        val isPresenting = remember { mutableStateOf(false) }
        val isWhiteboardActive = remember { mutableStateOf(false) }
        val presentationNoteText = remember { mutableStateOf("") }
        val splitChatInPresent = remember { mutableStateOf(false) }

        // Filled through syncSession and shown and edited through the drawer and main content.
        val threads = remember { mutableStateListOf<ChatThread>() }
        // Every fresh composition starts on a new, empty thread with a random id.
        val currentThread = remember { mutableStateOf(ChatThread(UUID.randomUUID().toString(), "New Chat", emptyList())) }
        val drawerSearchQuery = remember { mutableStateOf("") }

        // The chosen model is restored from preferences, with a fixed default when none is stored.
        val selectedModel = remember { mutableStateOf(prefs.getString("selected_model", "xone-pro-default") ?: "xone-pro-default") }
        val showModelMenu = remember { mutableStateOf(false) }
        val showSubscriptionDialog = remember { mutableStateOf(false) }
        val showAccountDialog = remember { mutableStateOf(false) }

        val drawerState = rememberDrawerState(initialValue = DrawerValue.Closed)
        val scope = rememberCoroutineScope()

        // A cancelled picker delivers a null uri and changes nothing; otherwise the file is read
        // and its Office tab is reused if one with the same uri is open.
        val filePickerLauncher =
            rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { uri: Uri? ->
                if (uri != null) {
                    val file = readOpenedOfficeFile(context, uri)
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Office(file))
                }
            }

        // Keyed on the token, so this runs on first composition and again whenever the token
        // changes, including when it becomes null on sign-out.
        LaunchedEffect(sessionState.value?.token) {
            syncSession(
                api = api,
                sessionState = sessionState,
                scope = scope,
                aiStatus = aiStatus,
                threads = threads,
            )
        }

        val active = sessionState.value
        if (active != null) {
            // Registered only while signed in, and enabled only when there is something to unwind.
            // The order is: leave presentation (which also ends split chat), then end split chat,
            // then close Comms, and for any other non-Chat tab just return to Chat.
            BackHandler(enabled = isPresenting.value || splitChatInPresent.value || activeSurface !is AppSurface.Chat) {
                if (isPresenting.value) {
                    isPresenting.value = false
                    splitChatInPresent.value = false
                } else if (splitChatInPresent.value) {
                    splitChatInPresent.value = false
                } else if (activeSurface is AppSurface.Comms) {
                    // A Comms tab is removed rather than left open, and then Chat is brought to
                    // the front.
                    closeTab(openTabs, tabContexts, scope, { isWhiteboardActive.value = it }, pagerState, activeSurface)
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
                } else if (activeSurface !is AppSurface.Chat) {
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
                }
            }
        }

        // The auth screen gets the session holder, and setting it switches this branch to the
        // signed-in UI.
        if (active == null) {
            Surface(
                modifier = Modifier.fillMaxSize(),
                color = MaterialTheme.colorScheme.background,
            ) {
                AuthContent(api, prefs, sessionState)
            }
        } else {
            // The drawer and the main content receive the same state holders, so tab, thread and
            // dialog changes made in one are seen by the other.
            ModalNavigationDrawer(
                drawerState = drawerState,
                drawerContent = {
                    DrawerContent(
                        activeSurface = activeSurface,
                        scope = scope,
                        pagerState = pagerState,
                        drawerState = drawerState,
                        threads = threads,
                        api = api,
                        session = active,
                        drawerSearchQuery = drawerSearchQuery,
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
                },
            ) {
                MainContent(
                    activeSurface = activeSurface,
                    scope = scope,
                    drawerState = drawerState,
                    pagerState = pagerState,
                    currentThread = currentThread,
                    openTabs = openTabs,
                    filePickerLauncher = filePickerLauncher,
                    threads = threads,
                    isPresenting = isPresenting,
                    splitChatInPresent = splitChatInPresent,
                    api = api,
                    session = active,
                    combinedAppInContext = combinedAppInContext,
                    tabContexts = tabContexts,
                    isWhiteboardActive = isWhiteboardActive,
                    prefs = prefs,
                    aiStatus = aiStatus,
                    selectedModel = selectedModel,
                    prefillPrompt = prefillPrompt,
                    presentationNoteText = presentationNoteText,
                    sessionState = sessionState,
                    showSubscriptionDialog = showSubscriptionDialog,
                    context = context,
                    showAccountDialog = showAccountDialog,
                )
            }
        }
    }
}

// Top level, so the drawer, the tab strip, the bottom bar and the pages can reach them too.
internal fun openOrFocusTab(
    openTabs: MutableList<AppSurface>,
    scope: CoroutineScope,
    pagerState: PagerState,
    target: AppSurface,
) {
    // Chat, Briefing and Comms each match any open tab of their kind. An Office target matches by
    // uri, or when neither it nor the tab has a file, so a target whose file has a null uri never
    // matches and always opens a new tab.
    val existingIndex = when (target) {
        is AppSurface.Chat -> openTabs.indexOfFirst { it is AppSurface.Chat }
        is AppSurface.Briefing -> openTabs.indexOfFirst { it is AppSurface.Briefing }
        is AppSurface.Comms -> openTabs.indexOfFirst { it is AppSurface.Comms }
        is AppSurface.Office -> openTabs.indexOfFirst { tab ->
            // Same file by uri, or both tabs without a file
            tab is AppSurface.Office &&
                ((target.file?.uri != null && tab.file?.uri == target.file?.uri) ||
                    (target.file == null && tab.file == null))
        }
    }
    val destinationIndex = if (existingIndex >= 0) {
        // A reused Office tab takes the new file but keeps its old tabId, so its tabContexts entry
        // still applies. A reused Comms tab is replaced so the new mode takes effect, and other
        // kinds are left as they are.
        when (target) {
            is AppSurface.Office -> openTabs[existingIndex] = target.copy(tabId = (openTabs[existingIndex] as AppSurface.Office).tabId)
            is AppSurface.Comms -> openTabs[existingIndex] = target
            else -> Unit
        }
        existingIndex
    } else {
        // New tabs are appended, so the destination is the last index.
        openTabs.add(target)
        openTabs.lastIndex
    }
    // The list changes at once, while the scroll runs later in the coroutine.
    scope.launch { pagerState.animateScrollToPage(destinationIndex) }
}

internal fun closeTab(
    openTabs: MutableList<AppSurface>,
    tabContexts: MutableMap<String, String>,
    scope: CoroutineScope,
    setWhiteboardActive: (Boolean) -> Unit,
    pagerState: PagerState,
    target: AppSurface,
) {
    // Office tabs are found by tabId; any other kind matches the first tab of the same runtime
    // class.
    val index = if (target is AppSurface.Office) {
        openTabs.indexOfFirst { it is AppSurface.Office && it.tabId == target.tabId }
    } else {
        openTabs.indexOfFirst { it.javaClass == target.javaClass }
    }
    // Tab awal (Chat) tidak bisa ditutup
    if (index > 0) {
        // Closing an Office tab drops its stored content and clears the whiteboard flag, whichever
        // Office tab was showing the whiteboard.
        if (target is AppSurface.Office) {
            tabContexts.remove(target.tabId)
            setWhiteboardActive(false)
        }
        openTabs.removeAt(index)
        scope.launch {
            // Focus moves to the left neighbour, e.g. closing index 2 of [Chat, A, B] scrolls to
            // page 1; index is at least 1 here, so the result is never negative.
            val nextIndex = (index - 1).coerceAtLeast(0)
            pagerState.animateScrollToPage(nextIndex)
        }
    } else {
        // Jika tidak, kembali ke tab pertama
        scope.launch {
            // Reached when the target is the first tab, or when it is not open at all (index -1).
            pagerState.animateScrollToPage(0)
        }
    }
}

internal fun startNewChat(
    currentThread: MutableState<ChatThread>,
    openTabs: MutableList<AppSurface>,
    scope: CoroutineScope,
    pagerState: PagerState,
) {
    // The previous thread object is simply replaced; it is not added to any list here.
    currentThread.value = ChatThread(UUID.randomUUID().toString(), "New Chat", emptyList())
    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
}

internal fun refreshAiStatus(
    scope: CoroutineScope,
    api: XoneApiClient,
    aiStatus: MutableState<AiGatewayStatus?>,
    tok: String,
) {
    scope.launch {
        // Failures are swallowed and leave the previous status in place.
        runCatching { api.getAiStatus(tok) }.onSuccess { aiStatus.value = it }
    }
}
