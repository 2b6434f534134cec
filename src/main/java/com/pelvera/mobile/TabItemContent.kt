/*
 * Renders one tab-strip entry as a composable object: the constructor carries the display data and
 * the shared tab state, and invoke() draws a row from them. Selection widens horizontal padding
 * from 8dp to 10dp and adds the label and a close icon. openTabs, tabContexts, isWhiteboardActive
 * and pagerState are not read here; they are only handed to CloseTabAction, which serves as the
 * close icon's click handler.
 */
package com.pelvera.mobile

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope

/**
 * One tab-strip entry: icon and, for the selected tab, its label and a close
 * button (not shown for the chat tab).
 */
internal class TabItemContent(
    private val selected: Boolean,
    private val tabIcon: ImageVector,
    private val label: String,
    private val fg: Color,
    private val tab: AppSurface,
    private val scope: CoroutineScope,
    private val pagerState: PagerState,
    private val openTabs: SnapshotStateList<AppSurface>,
    private val tabContexts: SnapshotStateMap<String, String>,
    private val isWhiteboardActive: MutableState<Boolean>,
) : @Composable () -> Unit {
    /**
     * Must run inside composition, since it reads MaterialTheme and calls remember.
     */
    @Composable
    override fun invoke() {
        Row(
            modifier = Modifier.padding(horizontal = if (selected) 10.dp else 8.dp, vertical = 5.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(5.dp)
        ) {
            // The label doubles as the icon's content description, so the tab is named for
            // accessibility even when unselected and its text is not drawn.
            Icon(tabIcon, contentDescription = label, modifier = Modifier.size(16.dp), tint = fg)
            if (selected) {
                Text(
                    label, color = fg, fontWeight = FontWeight.Bold, maxLines = 1,
                    style = MaterialTheme.typography.labelSmall
                )
                // The chat tab can't be closed.
                if (tab !is AppSurface.Chat) {
                    // Keyed on scope, pagerState and tab only, so the action is rebuilt only when
                    // one of these changes; openTabs, tabContexts and isWhiteboardActive are not
                    // keys, so the remembered action keeps the instances it was first built with.
                    val onClose = remember(scope, pagerState, tab) {
                        CloseTabAction(
                            tab = tab,
                            openTabs = openTabs,
                            tabContexts = tabContexts,
                            scope = scope,
                            isWhiteboardActive = isWhiteboardActive,
                            pagerState = pagerState,
                        )
                    }
                    // At 13dp the close icon is smaller than the 16dp tab icon, and the clickable
                    // modifier makes only this icon the touch target for closing.
                    Icon(
                        Icons.Rounded.Close, contentDescription = "Close Tab", modifier = Modifier
                            .size(13.dp)
                            .clickable(onClick = onClose), tint = fg
                    )
                }
            }
        }
    }
}
