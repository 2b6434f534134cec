/*
 * Shows one contact as a row with its name and handle, plus a button that joins or starts an audio
 * meeting. On click, the handler picks a room id from the shared call state. It then passes the
 * join call to runWithMicPermission, along with the permission launcher and the shared error and
 * pending-action states.
 */
package com.pelvera.mobile.ui

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.R
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.CallStatus
import com.pelvera.mobile.data.CallUiState
import com.pelvera.mobile.data.ContactItem
import com.pelvera.mobile.data.WebRtcAudioManager

internal class ContactCallRow(
    private val callState: State<CallUiState>,
    private val context: Context,
    private val micPermLauncher: ManagedActivityResultLauncher<String, Boolean>,
    private val rtcManager: WebRtcAudioManager,
    private val session: AuthSession,
    private val contact: ContactItem,
    private val micPermissionError: MutableState<Boolean>,
    private val pendingAudioAction: MutableState<(() -> Unit)?>,
) {
    @Composable
    fun Content() {
        Row(
            modifier = Modifier
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Column(modifier = Modifier.weight(1f)) {
                // The display name is used unless it is blank, so a name of only spaces falls back
                // to the username.
                Text(contact.displayName.ifBlank { contact.username }, fontWeight = FontWeight.SemiBold)
                Text("@${contact.username}", color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
            }
            // The lambda reads callState.value when it runs, not when it is remembered, so each
            // click sees the current call state.
            val joinOrStartMeeting = remember(callState, context, micPermLauncher, rtcManager, session) {
                {
                    // Reuse the room of an active meeting, otherwise start a new random room.
                    val roomId = callState.value.roomId
                        ?.takeIf { callState.value.isMeeting && callState.value.status != CallStatus.IDLE }
                        ?: "xone-${(1000..9999).random()}"
                    // roomId is fixed before this call, so the block below uses that value
                    // whenever runWithMicPermission invokes it.
                    runWithMicPermission(
                        context,
                        micPermLauncher,
                        micPermissionError,
                        pendingAudioAction,
                    ) {
                        // session.token is read when the block runs, not when the row is composed.
                        rtcManager.joinMeeting(token = session.token, roomId = roomId)
                    }
                }
            }
            TextButton(onClick = joinOrStartMeeting) {
                Text(stringResource(R.string.comms_join_btn))
            }
        }
    }
}
