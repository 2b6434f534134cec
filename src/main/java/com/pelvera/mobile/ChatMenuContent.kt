/*
 * Builds the four entries of a chat thread's dropdown menu: rename, pin toggle, open and delete.
 * Every entry first collapses the menu through menuExpanded, then works on state owned by the
 * caller: the shared threads list and the selected currentThread. Rename only stages renameDraft
 * and renamingThread for other UI to act on. Open and delete launch coroutines in the caller's
 * scope for drawer, pager and server work.
 */
package com.pelvera.mobile

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Add
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material.icons.outlined.Edit
import androidx.compose.material.icons.outlined.Star
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Options for a single chat thread, shown inside the thread's DropdownMenu.
 */
@Composable
internal fun ColumnScope.ChatMenuContent(
    thread: ChatThread,
    threads: SnapshotStateList<ChatThread>,
    scope: CoroutineScope,
    menuExpanded: MutableState<Boolean>,
    currentThread: MutableState<ChatThread>,
    api: XoneApiClient,
    active: AuthSession,
    renamingThread: MutableState<ChatThread?>,
    renameDraft: MutableState<String>,
    pagerState: PagerState,
    drawerState: DrawerState,
    openTabs: SnapshotStateList<AppSurface>,
) {
    // The draft starts as the thread's current title; nothing here changes the title itself.
    DropdownMenuItem(
        text = { Text("Rename") },
        leadingIcon = { 
            Icon(Icons.Outlined.Edit, contentDescription = null, modifier = Modifier.size(16.dp)) 
        },
        onClick = {
            menuExpanded.value = false
            renameDraft.value = thread.title
            renamingThread.value = thread
        },
    )

    // replaceAll swaps in a copy with pinned flipped, matched by id, so the list keeps its order
    // and size.
    DropdownMenuItem(
        text = { Text(if (thread.pinned) "Unpin" else "Pin") },
        leadingIcon = { 
            Icon(Icons.Outlined.Star, contentDescription = null, modifier = Modifier.size(16.dp)) 
        },
        onClick = {
            menuExpanded.value = false
            threads.replaceAll { if (it.id == thread.id) it.copy(pinned = !it.pinned) else it }
            val selectedThread = threads.firstOrNull { it.id == currentThread.value.id }
            if (selectedThread != null) {
                // currentThread holds a ChatThread value, not an id, so without this re-read a
                // selected thread that was just pinned would keep the stale pre-toggle copy.
                currentThread.value = selectedThread
            }
        },
    )

    // Prefers the latest copy in threads by id and falls back to the menu's thread if it is no
    // longer listed.
    DropdownMenuItem(
        text = { Text("Open") },
        leadingIcon = { 
            Icon(Icons.Outlined.Add, contentDescription = null, modifier = Modifier.size(16.dp)) 
        },
        onClick = {
            menuExpanded.value = false
            val opened = threads.firstOrNull { it.id == thread.id } ?: thread
            currentThread.value = opened
            // Close the drawer and bring the pager back to the first open tab
            scope.launch {
                // close() suspends until the drawer has closed, so the pager scroll and message
                // load run only after it.
                drawerState.close()
                if (openTabs.isNotEmpty()) {
                    pagerState.animateScrollToPage(0)
                }
                // Its messages follow from the server, as when its row is clicked.
                loadThreadMessages(drawerState, opened, api, active, threads, currentThread)
            }
        },
    )

    HorizontalDivider()

    // serverId is read before removal; the thread leaves the local list whatever the server later
    // answers.
    DropdownMenuItem(
        text = { Text("Delete") },
        leadingIcon = { 
            Icon(Icons.Outlined.Delete, contentDescription = null, modifier = Modifier.size(16.dp)) 
        },
        onClick = {
            menuExpanded.value = false
            val deletedId = thread.serverId
            threads.removeAll { it.id == thread.id }
            if (currentThread.value.id == thread.id) {
                // Deleting the selected thread moves the selection to the first remaining one; for
                // example, with threads A, B and C and B selected, A becomes selected.
                if (threads.isNotEmpty()) {
                    currentThread.value = threads.first()
                } else {
                    // When nothing is left, a fresh "New Chat" thread with a time-based id and no
                    // messages is added, so currentThread is never left pointing at a deleted
                    // thread.
                    val newThread = ChatThread("thread-${System.currentTimeMillis()}", "New Chat", emptyList())
                    threads.add(newThread)
                    currentThread.value = newThread
                }
            }
            if (deletedId != null) {
                // Threads without a serverId are removed locally only, with no request.
                scope.launch {
                    deleteThreadRequest(api, active, deletedId)
                }
            }
        },
    )
}

/**
 * Deletes the thread on the server. The drawer has already dropped it, so a failure is not shown;
 * the thread would come back with the next sync.
 */
internal suspend fun deleteThreadRequest(api: XoneApiClient, session: AuthSession, serverId: Int) {
    // runCatching catches every exception, including network errors and coroutine cancellation,
    // and its result is discarded.
    runCatching { api.deleteAiThread(session.token, serverId) }
}
