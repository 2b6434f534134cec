/*
 * Wraps closing one tab as a no-argument function object, so the close can be passed anywhere a
 * plain () -> Unit callback is expected.
 */
package com.pelvera.mobile

import androidx.compose.foundation.pager.PagerState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import kotlinx.coroutines.CoroutineScope

internal class CloseTabAction(private val tab: AppSurface, private val openTabs: SnapshotStateList<AppSurface>, private val tabContexts: SnapshotStateMap<String, String>, private val scope: CoroutineScope, private val isWhiteboardActive: MutableState<Boolean>, private val pagerState: PagerState) : () -> Unit {
    override fun invoke() {
        // The whiteboard flag is passed as a setter lambda, so closeTab can update it without
        // receiving the MutableState itself.
        closeTab(openTabs, tabContexts, scope, { isWhiteboardActive.value = it }, pagerState, tab)
    }
}
