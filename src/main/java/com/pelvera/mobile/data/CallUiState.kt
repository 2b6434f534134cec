/*
 * Bundles a call's display state into one immutable value; every default describes an idle call
 * with no room, peers or error.
 */
package com.pelvera.mobile.data

data class CallUiState(
    val status: CallStatus = CallStatus.IDLE,
    val roomId: String? = null,
    val peerLabel: String? = null,
    val isMeeting: Boolean = false,
    val isMuted: Boolean = false,
    val isSpeakerOn: Boolean = false,
    val connectedPeers: List<String> = emptyList(),
    val errorMessage: String? = null,
)
