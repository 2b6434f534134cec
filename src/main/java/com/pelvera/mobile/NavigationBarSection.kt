/*
 * Draws a bottom navigation bar of four icon-only items, shown only while the active surface is
 * Chat or Comms. Each item's selected state is read from activeSurface. Each click hands a target
 * surface to openOrFocusTab, together with the shared tab list, pager state and coroutine scope.
 */
package com.pelvera.mobile

import androidx.compose.foundation.pager.PagerState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.ChatBubble
import androidx.compose.material.icons.filled.Sms
import androidx.compose.material.icons.filled.Videocam
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.ui.CommsMode
import kotlinx.coroutines.CoroutineScope

internal class NavigationBarSection(private val activeSurface: AppSurface, private val scope: CoroutineScope, private val pagerState: PagerState, private val openTabs: SnapshotStateList<AppSurface>) {
    @Composable
    fun Content() {
		// For any other surface type the bar emits nothing, so it disappears while such a tab is
		// active.
		if (activeSurface is AppSurface.Chat || activeSurface is AppSurface.Comms) {
			NavigationBar(
				containerColor = MaterialTheme.colorScheme.surface,
				tonalElevation = 0.dp
			) {
				// One color set is built here and shared by all four items. A selected item shows
				// primary colors over a primaryContainer indicator.
				val navColors = NavigationBarItemDefaults.colors(
					selectedIconColor = MaterialTheme.colorScheme.primary,
					selectedTextColor = MaterialTheme.colorScheme.primary,
					indicatorColor = MaterialTheme.colorScheme.primaryContainer,
					unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
					unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant
				)
				
				NavigationBarItem(
					selected = activeSurface is AppSurface.Chat,
					onClick = remember(scope, pagerState) { { openOrFocusTab(openTabs, scope, pagerState, AppSurface.Chat) } },
					label = null,
					icon = { Icon(Icons.Filled.ChatBubble, contentDescription = null) },
					colors = navColors
				)
				
				NavigationBarItem(
					selected = activeSurface is AppSurface.Comms && activeSurface.mode == CommsMode.MESSAGES,
					onClick = remember(scope, pagerState) { { openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.MESSAGES)) } },
					label = null,
					icon = { Icon(Icons.Filled.Sms, contentDescription = null) },
					colors = navColors
				)
				
				NavigationBarItem(
					selected = activeSurface is AppSurface.Comms && activeSurface.mode == CommsMode.CALL,
					onClick = remember(scope, pagerState) { { openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.CALL)) } },
					label = null,
					icon = { Icon(Icons.Filled.Call, contentDescription = null) },
					colors = navColors
				)
				
				NavigationBarItem(
					selected = activeSurface is AppSurface.Comms && activeSurface.mode == CommsMode.MEETING,
					onClick = remember(scope, pagerState) { { openOrFocusTab(openTabs, scope, pagerState, AppSurface.Comms(CommsMode.MEETING)) } },
					label = null,
					icon = { Icon(Icons.Filled.Videocam, contentDescription = null) },
					colors = navColors
				)
			}
		}
	}
}
