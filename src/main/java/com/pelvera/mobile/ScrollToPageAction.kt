/*
 * Packages an animated scroll to one fixed pager index as a reusable callback.
 */
package com.pelvera.mobile

import androidx.compose.foundation.pager.PagerState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ScrollToPageAction(private val scope: CoroutineScope, private val pagerState: PagerState, private val index: Int) : () -> Unit {
    override fun invoke() {
        // launch returns at once while the suspending scroll runs in scope.
        scope.launch { pagerState.animateScrollToPage(index) }
    }
}
