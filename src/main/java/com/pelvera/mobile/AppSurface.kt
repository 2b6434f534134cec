package com.pelvera.mobile

import com.pelvera.mobile.ui.CommsMode
import com.pelvera.mobile.ui.OpenedOfficeFile
import java.util.UUID

/**
 * One page of the tab pager. Chat, Briefing and Comms are kept as at most one tab each, so they
 * are told apart by type; Office tabs can repeat, so each gets its own tabId, which also keys its
 * content in tabContexts.
 */
sealed class AppSurface {
    data object Chat : AppSurface()

    data object Briefing : AppSurface()

    data class Comms(val mode: CommsMode) : AppSurface()

    // A null file is the empty whiteboard/editor.
    data class Office(
        val file: OpenedOfficeFile?,
        val tabId: String = UUID.randomUUID().toString(),
    ) : AppSurface()
}
