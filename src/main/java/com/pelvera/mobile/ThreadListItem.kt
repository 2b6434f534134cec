package com.pelvera.mobile

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.pager.PagerState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.MoreVert
import androidx.compose.material3.DrawerState
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** One thread in the drawer list: ThreadRowContent on a selectable surface. */
@Composable
internal fun ThreadListItem(
    thread: ChatThread,
    activeSurface: AppSurface,
    scope: CoroutineScope,
    pagerState: PagerState,
    drawerState: DrawerState,
    api: XoneApiClient,
    active: AuthSession,
    currentThread: MutableState<ChatThread>,
    openTabs: SnapshotStateList<AppSurface>,
    threads: SnapshotStateList<ChatThread>,
    renamingThread: MutableState<ChatThread?>,
    renameDraft: MutableState<String>,
) {
    // Selected only while this thread is the one open on the chat surface.
    val selected = activeSurface is AppSurface.Chat && currentThread.value.id == thread.id
    // One menu state per row, so opening one row's menu leaves the others closed.
    val menuExpanded = remember(thread.id) { mutableStateOf(false) }
    val contentColor = if (selected) {
        MaterialTheme.colorScheme.onSecondaryContainer
    } else {
        MaterialTheme.colorScheme.onSurfaceVariant
    }
    Surface(
        selected = selected,
        onClick = {
            // The thread is opened at once; its messages follow from the server. loadThreadMessages
            // then replaces the open thread only if the user is still on it.
            currentThread.value = thread
            openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat)
            scope.launch {
                loadThreadMessages(
                    drawerState = drawerState,
                    thread = thread,
                    api = api,
                    session = active,
                    threads = threads,
                    currentThread = currentThread,
                )
            }
        },
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(999.dp),
        color = if (selected) MaterialTheme.colorScheme.secondaryContainer else Color.Transparent,
    ) {
        ThreadRowContent(
            thread = thread,
            contentColor = contentColor,
            menuExpanded = menuExpanded,
            scope = scope,
            pagerState = pagerState,
            drawerState = drawerState,
            api = api,
            active = active,
            renamingThread = renamingThread,
            renameDraft = renameDraft,
            threads = threads,
            currentThread = currentThread,
            openTabs = openTabs,
        )
    }
}

/** The icon of a thread row's overflow button, which opens the thread's menu. */
@Composable
internal fun PinMenuButtonContent(contentColor: Color) {
    Icon(
        Icons.Rounded.MoreVert,
        contentDescription = stringResource(R.string.thread_options),
        tint = contentColor,
    )
}
