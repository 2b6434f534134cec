/*
 * Closes the drawer and then fetches a chosen thread's messages from the server.
 */
package com.pelvera.mobile

import androidx.compose.material3.DrawerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread

internal suspend fun loadThreadMessages(
    drawerState: DrawerState,
    thread: ChatThread,
    api: XoneApiClient,
    session: AuthSession,
    threads: SnapshotStateList<ChatThread>,
    currentThread: MutableState<ChatThread>,
) {
    closeDrawer(drawerState)
    // A thread with no server id exists only on the device, so there is nothing to fetch.
    val sid = thread.serverId ?: return
    // Messages that are already loaded are not fetched again.
    if (thread.messages.isNotEmpty()) return
    // On failure the thread stays empty, so selecting it again retries the fetch.
    runCatching { api.getAiThreadMessages(session.token, sid) }.onSuccess { msgs ->
        val full = thread.copy(messages = msgs)
        // The thread is matched by id and may have been removed in the meantime, which gives -1.
        val i = threads.indexOfFirst { it.id == thread.id }
        if (i >= 0) threads[i] = full
        // The open thread changes only if the user is still viewing the same thread.
        if (currentThread.value.id == thread.id) {
            currentThread.value = full
        }
    }
}
