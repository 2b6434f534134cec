/*
 * Draws one pager page by looking up the surface at the page index in the shared openTabs list and
 * showing the matching chat, comms, office, presentation or briefing screen. The owner passes in
 * the MutableState and SnapshotStateMap objects, and the page callbacks write to them: presenting,
 * split chat, prefilled prompt, presentation note, per-tab context, whiteboard and session. Later
 * compositions read those new values, so one write can change what several pages show. Most moves
 * between surfaces call openOrFocusTab with the same tab list, coroutine scope and pager state.
 * The chat's onOpenAppIn is the exception and goes through the passed-in openAppIn callback. The
 * briefing's reset clears every SharedPreferences entry and sets aiStatus and sessionState to
 * null.
 */
package com.pelvera.mobile

import android.content.SharedPreferences
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.ExperimentalFoundationApi
import androidx.compose.foundation.pager.PagerScope
import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.saveable.rememberSaveableStateHolder
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import com.pelvera.mobile.data.AiGatewayStatus
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.WebRtcAudioManager
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.AgentChatScreen
import com.pelvera.mobile.ui.BriefingRemoteScreen
import com.pelvera.mobile.ui.ChatThread
import com.pelvera.mobile.ui.CommsMode
import com.pelvera.mobile.ui.CommsScreen
import com.pelvera.mobile.ui.OfficeScreen
import com.pelvera.mobile.ui.OpenedOfficeFile
import com.pelvera.mobile.ui.PresentationOutView
import kotlinx.coroutines.CoroutineScope

/**
 * The content of each page of the pager.
 */
internal class OpenTabsPageContent(
    private val openTabs: SnapshotStateList<AppSurface>,
    private val api: XoneApiClient,
    private val active: AuthSession,
    private val combinedAppInContext: String?,
    private val updateThread: (ChatThread) -> Unit,
    private val scope: CoroutineScope,
    private val openAppIn: (String) -> Unit,
    private val pagerState: PagerState,
    private val filePickerLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>,
    private val prefs: SharedPreferences,
    private val aiStatus: MutableState<AiGatewayStatus?>,
    private val currentThread: MutableState<ChatThread>,
    private val selectedModel: MutableState<String>,
    private val prefillPrompt: MutableState<String?>,
    private val isPresenting: MutableState<Boolean>,
    private val splitChatInPresent: MutableState<Boolean>,
    private val presentationNoteText: MutableState<String>,
    private val tabContexts: SnapshotStateMap<String, String>,
    private val isWhiteboardActive: MutableState<Boolean>,
    private val sessionState: MutableState<AuthSession?>,
    private val rtcManager: WebRtcAudioManager,
) {
    /**
     * Marked operator so the owner can call an instance like a composable function, passing the
     * PagerScope receiver of the pager's page content and the index of the page being drawn. Each
     * call picks its screen from openTabs, isPresenting and pagerState as they are during that
     * composition.
     */
    @OptIn(ExperimentalFoundationApi::class)
    @Composable
    operator fun invoke(pagerScope: PagerScope, pageIndex: Int) {
        // getOrNull gives null when pageIndex is negative or not less than openTabs.size,
        // including when the list is empty. In that case the page falls back to the chat screen
        // instead of throwing. For example, pageIndex 2 with two open tabs shows Chat.
        val surface = openTabs.getOrNull(pageIndex) ?: AppSurface.Chat
        // Every callback that leaves for another surface, or stops presenting, resets
        // splitChatInPresent to false so the split layout does not carry over. Leaving through the
        // chat's onOpenFile or the presentation's onOpenMeeting also turns presenting off,
        // so the target opens in normal mode.
        when (surface) {
            is AppSurface.Chat -> AgentChatScreen(
                api = api,
                session = active,
                aiStatus = aiStatus.value,
                activeThread = currentThread.value,
                activeFileContext = combinedAppInContext,
                selectedModel = selectedModel.value,
                prefillPrompt = prefillPrompt.value,
                onPrefillConsumed = { prefillPrompt.value = null },
                onThreadUpdated = updateThread,
                onRefreshStatus = { refreshAiStatus(scope, api, aiStatus, active.token) },
                onOpenAppIn = openAppIn,
                onOpenFile = { file ->
                    isPresenting.value = false
                    splitChatInPresent.value = false
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Office(file))
                },
            )
            is AppSurface.Comms -> CommsScreen(
                api = api,
                session = active,
                mode = surface.mode,
                onSwitchMode = { mode -> openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(mode)) },
                onReturnToChat = {
                    splitChatInPresent.value = false
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
                },
                rtcManager = rtcManager,
            )
            is AppSurface.Office -> {
                // Keeps the Office screen's note and whiteboard text while the presentation view
                // takes its place.
                val officeState = rememberSaveableStateHolder()
                // isPresenting is one flag shared by all pages, not kept per tab. While it is
                // true, every Office page in the pager shows the presentation view of its own
                // file, and all of them show the same presentationNoteText.
                if (isPresenting.value) {
                    // isCurrentPage is true only for the page whose index equals
                    // pagerState.currentPage, so only the visible Office page sees itself as
                    // current. onStopPresenting changes flags only and does not navigate. The same
                    // page recomposes into OfficeScreen, and the holder restores that screen's
                    // saved state under its tabId key.
                    PresentationOutView(
                        tab = surface.file,
                        noteText = presentationNoteText.value,
                        isCurrentPage = pageIndex == pagerState.currentPage,
                        onOpenMeeting = {
                            isPresenting.value = false
                            splitChatInPresent.value = false
                            openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.MEETING))
                        },
                        onStopPresenting = {
                            isPresenting.value = false
                            splitChatInPresent.value = false
                        }
                    )
                } else {
                    // A blank context removes the tab's entry from tabContexts instead of storing
                    // an empty string. Entries are keyed by tabId, so each Office tab keeps its
                    // own context. A sent neural prompt is placed in prefillPrompt and turns the
                    // split chat on. The chat screen clears prefillPrompt through
                    // onPrefillConsumed, so each prompt is used once.
                    officeState.SaveableStateProvider(surface.tabId) {
                        // Each projection text change stores the text and sets isPresenting, so on
                        // the next composition this page and any other Office page swap to
                        // PresentationOutView. Inside onWhiteboardToggle the parameter named
                        // active is the Boolean from the toggle. It hides the session field of the
                        // same name only within that lambda. onPickFile only launches the picker
                        // with SupportedOfficeMimeTypes. The chosen Uri goes to whatever result
                        // callback the launcher was registered with.
                        OfficeScreen(
                            api = api,
                            session = active,
                            tab = surface.file,
                            isCurrentPage = pageIndex == pagerState.currentPage,
                            onPickFile = { filePickerLauncher.launch(SupportedOfficeMimeTypes) },
                            onProjectionTextChange = { text ->
                                presentationNoteText.value = text
                                splitChatInPresent.value = false
                                isPresenting.value = true
                            },
                            onContextTextChange = { ctx ->
                                if (ctx.isBlank()) tabContexts.remove(surface.tabId)
                                else tabContexts[surface.tabId] = ctx
                            },
                            onWhiteboardToggle = { active -> isWhiteboardActive.value = active },
                            onOpenMeeting = {
                                splitChatInPresent.value = false
                                openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.MEETING))
                            },
                            onNeuralPromptSent = { prompt ->
                                prefillPrompt.value = prompt
                                splitChatInPresent.value = true
                            },
                            onReturnToChat = {
                                splitChatInPresent.value = false
                                openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
                            }
                        )
                    }
                }
            }
            is AppSurface.Briefing -> BriefingRemoteScreen(
                session = active,
                onReturnToChat = {
                    splitChatInPresent.value = false
                    openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
                },
                onResetSession = {
                    prefs.edit().clear().apply()
                    aiStatus.value = null
                    sessionState.value = null
                },
            )
        }
    }
}
