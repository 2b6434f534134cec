package com.pelvera.mobile.ui

/**
 * One line of the recent-calls list; the Comms screen keeps the list in prefs, newest first.
 */
data class RecentCallEntry(
    val username: String,
    val displayName: String,
    val isVideo: Boolean,
    val timestampMs: Long,
)
