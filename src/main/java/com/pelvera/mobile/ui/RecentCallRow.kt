/*
 * Renders one recent-call row: the contact's name, their handle with an optional call time, and a
 * button that starts an outgoing audio-only call. The button's handler builds an Intent for
 * CallActivity and passes it to executeCallWithAudioGuard, along with callbacks for the permission
 * outcomes and a startCall block. That block adds a new entry to the front of the shared
 * recentCalls list, then starts the activity.
 */
package com.pelvera.mobile.ui

import android.content.Context
import android.content.Intent
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Call
import androidx.compose.material3.FilledTonalIconButton
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.pelvera.mobile.data.ContactItem
import com.pelvera.mobile.data.WebRtcAudioManager
import java.text.SimpleDateFormat
import java.util.Date

@Composable
internal fun RecentCallRow(
    entry            : RecentCallEntry,
    context          : Context,
    micPermLauncher  : androidx.activity.compose.ManagedActivityResultLauncher<String, Boolean>,
    recentCalls      : androidx.compose.runtime.snapshots.SnapshotStateList<RecentCallEntry>,
    callPrefs        : android.content.SharedPreferences,
    recentCallsKey   : String,
    rtcManager       : WebRtcAudioManager,
    session          : com.pelvera.mobile.data.AuthSession?,
    timeFmt          : SimpleDateFormat,
    contactsState            : MutableState<List<ContactItem>>,
    micPermissionError       : MutableState<Boolean>,
    pendingAudioAction       : MutableState<(() -> Unit)?>
) {
    Row(
        Modifier.padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment     = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween
    ) {
        Column(Modifier.weight(1f)) {
            Text(entry.displayName, fontWeight = FontWeight.SemiBold)
            // A timestamp of zero or less gives no suffix, so the line shows only "@" plus the
            // username; a positive value appends " · " and the time formatted by timeFmt.
            val timeStr = if (entry.timestampMs > 0) " · ${timeFmt.format(Date(entry.timestampMs))}" else ""
            Text(
                "@${entry.username}$timeStr",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
        // The handler is rebuilt only when one of these keys changes, so recompositions for other
        // reasons reuse the same lambda.
        val onClick = remember(
            entry, context, micPermLauncher, recentCalls, callPrefs,
            recentCallsKey, rtcManager, session
        ) {
            {
                // These extras mark the call as outgoing audio: isVideo and is_receiver are false,
                // and call_log_id is 0L.
                val intent = Intent(context, com.pelvera.mobile.CallActivity::class.java).apply {
                    putExtra("remote_user", entry.username)
                    putExtra("display_name", entry.displayName)
                    putExtra("isVideo", false)
                    putExtra("is_receiver", false)
                    putExtra("call_log_id", 0L)
                }
                executeCallWithAudioGuard(
                    context         = context,
                    aiSilent        = callPrefs.getBoolean("ai_silent", false),
                    rtcManager      = rtcManager,
                    micPermLauncher = micPermLauncher,
                    session         = session,
                    onPermReady     = { pendingAudioAction.value = null },
                    onPermDenied    = { micPermissionError.value = true },
                    startCall       = {
                        recentCalls.add(0, RecentCallEntry(entry.username, entry.displayName, isVideo = false, timestampMs = System.currentTimeMillis()))
                        context.startActivity(intent)
                    }
                )
            }
        }
        FilledTonalIconButton(onClick = onClick) {
            Icon(Icons.Default.Call, contentDescription = "Audio call ${entry.displayName}", modifier = Modifier.size(18.dp))
        }
    }
}
