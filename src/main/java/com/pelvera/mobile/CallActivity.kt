package com.pelvera.mobile

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import com.pelvera.mobile.data.AuthSession
import com.pelvera.mobile.data.ContactItem
import com.pelvera.mobile.data.WebRtcAudioManager
import com.pelvera.mobile.data.XoneApiClient
import com.pelvera.mobile.ui.CallPanel

/**
 * The screen of one one-to-one audio call, started from the recent calls with the extras
 * remote_user and display_name. The caller and the receiver join the same room, so both start the
 * call the same way; the screen closes when the call is ended.
 */
class CallActivity : ComponentActivity() {
    private var rtcManager: WebRtcAudioManager? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The session saved at sign-in, read as MainActivity reads it.
        val prefs = getSharedPreferences("xone_mobile_auth", MODE_PRIVATE)
        val token = prefs.getString("token", null)
        val remoteUser = intent.getStringExtra("remote_user")
        // Without a signed-in user or someone to call there is no call to show.
        if (token == null || remoteUser.isNullOrBlank()) {
            finish()
            return
        }
        val session = AuthSession(
            token,
            prefs.getInt("user_id", 0),
            prefs.getString("username", "") ?: "",
            prefs.getString("phone", "") ?: "",
        )
        val manager = WebRtcAudioManager(this, XoneApiClient()).also { rtcManager = it }
        manager.startOneToOneCall(
            token = session.token,
            myUsername = session.username,
            target = ContactItem(0, remoteUser, intent.getStringExtra("display_name").orEmpty(), ""),
        )

        setContent {
            MaterialTheme {
                Surface(modifier = Modifier.fillMaxSize()) {
                    val state by manager.state.collectAsState()
                    CallPanel(
                        state = state,
                        selfName = session.username,
                        onToggleMute = manager::toggleMute,
                        onToggleSpeaker = manager::toggleSpeaker,
                        onEnd = {
                            manager.endCall()
                            finish()
                        },
                    )
                }
            }
        }
    }

    override fun onDestroy() {
        // Leaving the screen any other way hangs up too, so no socket outlives it.
        rtcManager?.endCall()
        super.onDestroy()
    }
}
