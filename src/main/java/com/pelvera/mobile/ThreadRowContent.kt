/*
 * Lays out one thread row: a leading icon, a one-line title that fills the spare width, and a
 * trailing menu button with its dropdown. The menuExpanded state ties the menu together. Both the
 * button's action and the dismiss action are built from it, and the dropdown's visibility is read
 * from it. Apart from thread, contentColor and menuExpanded, every parameter is passed on
 * unchanged to ChatMenuContent, which builds the menu's items.
 */
package com.pelvera.mobile

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.History
import androidx.compose.material.icons.rounded.PushPin
import androidx.compose.material3.DrawerState
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.ChatThread

import kotlinx.coroutines.CoroutineScope

/** Row content of one thread: pin-or-history icon + title + overflow menu. */
@Suppress("ComplexMethod")
@Composable
fun ThreadRowContent(
    thread: ChatThread,
    contentColor: Color,
    menuExpanded: MutableState<Boolean>,
    scope: CoroutineScope,
    pagerState: PagerState,
    drawerState: DrawerState,
    api: XoneApiClient,
    active: AuthSession,
    renamingThread: MutableState<ChatThread?>,
    renameDraft: MutableState<String>,
    threads: SnapshotStateList<ChatThread>,
    currentThread: MutableState<ChatThread>,
    openTabs: SnapshotStateList<AppSurface>,
) {
    Row(
        modifier = Modifier.padding(start = 16.dp, end = 4.dp, top = 6.dp, bottom = 6.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.Start,
    ) {
        // Pinned threads get the pin icon and all others the history icon. It has no content
        // description, so accessibility services skip it and the title text carries the meaning.
        Icon(
            imageVector = if (thread.pinned) Icons.Rounded.PushPin else Icons.Rounded.History,
            contentDescription = null,
            modifier = Modifier.size(18.dp),
            tint = contentColor,
        )
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the title whatever width is left after the 18dp icon, 12dp spacer and
        // 36dp button. A long title is cut to one ellipsized line instead of pushing the menu
        // button out of the row.
        Text(
            modifier = Modifier.weight(1f),
            text = thread.title,
            color = contentColor,
            style = MaterialTheme.typography.labelLarge,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
        // The button and the dropdown share this Box so the dropdown is positioned against the
        // button's location rather than the whole row.
        Box(contentAlignment = Alignment.TopStart) {
            // Keyed on the state object itself, so the same callback is reused across
            // recompositions unless a different MutableState is passed in.
            val onMenuClick = remember(menuExpanded) { MenuExpandedAction(menuExpanded) }
            IconButton(
                onClick = onMenuClick,
                modifier = Modifier.size(36.dp),
            ) {
                PinMenuButtonContent(contentColor)
            }
            // Reading the value here makes this composition observe it, so changing menuExpanded
            // recomposes and shows or hides the dropdown.
            val expanded = menuExpanded.value
            // Dismissal uses the same menuExpanded state object that the button's action was built
            // from.
            val onDismiss = remember(menuExpanded) { DismissMenuAction(menuExpanded) }
            DropdownMenu(
                expanded = expanded,
                onDismissRequest = onDismiss,
            ) {
                ChatMenuContent(
                    menuExpanded = menuExpanded,
                    thread = thread,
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
    }
}
