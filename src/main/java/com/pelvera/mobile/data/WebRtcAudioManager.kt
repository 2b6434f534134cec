/*
 * Runs audio-only WebRTC calls, either one-to-one or in a meeting room, and signals them over a
 * WebSocket. joinRoom first tears down any earlier call and publishes CONNECTING. On an IO
 * coroutine it then prepares the factory and the local audio track, fetches ICE servers and opens
 * the socket. From there, handleSignalMessage drives one PeerConnection per remote user from
 * roster, offer, answer, candidate and peer-left frames. Peers and queued candidates live in
 * concurrent maps keyed by user id, and all progress is published through one state flow that
 * endCall resets to IDLE.
 */
package com.pelvera.mobile.data

import android.content.Context
import android.media.AudioManager
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import org.json.JSONObject
import org.webrtc.AudioSource
import org.webrtc.AudioTrack
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpReceiver
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit

/**
 * Owns at most one call at a time: every join goes through endCall before it builds anything new.
 */
class WebRtcAudioManager(
    private val context: Context,
    private val api: XoneApiClient,
) {
    /**
     * hasRemoteDescription is set only inside the pendingIce lock, once the offer or answer has
     * been applied; the candidate branch reads it under the same lock.
     */
    private data class PeerEntry(
        val userId: Int,
        val username: String,
        val pc: PeerConnection,
        var hasRemoteDescription: Boolean = false,
    )

    /**
     * With SupervisorJob, a failing join coroutine does not cancel the scope, so later joins can
     * still launch on it.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * OkHttp sends a ping every 20 seconds; if a pong is missed, the socket fails and the
     * listener's onFailure marks the call ERROR.
     */
    private val httpClient = OkHttpClient.Builder()
        .pingInterval(20, TimeUnit.SECONDS)
        .build()

    private val _state = MutableStateFlow(CallUiState())
    val state: StateFlow<CallUiState> = _state.asStateFlow()

    private var webSocket: WebSocket? = null
    // The start of the current call (ICE servers, then the socket), cancelled by endCall.
    private var joinJob: Job? = null
    /**
     * The factory is kept across calls, since endCall never disposes it. The audio source and
     * track below are disposed per call and rebuilt by ensureFactoryAndAudio.
     */
    private var factory: PeerConnectionFactory? = null
    private var audioSource: AudioSource? = null
    private var localAudioTrack: AudioTrack? = null

    /**
     * Replaced on every join and read by getOrCreatePeer, so connections made later in a call use
     * that call's servers.
     */
    private var rtcIceServers: List<PeerConnection.IceServer> = emptyList()
    /**
     * Keyed by the remote user id taken from signalling frames; in a one-to-one call this can be 0
     * when a frame carries no sender id.
     */
    private val peers = ConcurrentHashMap<Int, PeerEntry>()
    /**
     * Candidates waiting for a remote description, keyed by the peer they belong to, or by the
     * sender id while no peer exists.
     */
    private val pendingIce = ConcurrentHashMap<Int, MutableList<IceCandidate>>()

    private val audioManager =
        context.getSystemService(Context.AUDIO_SERVICE) as AudioManager
    /**
     * Captured by ensureFactoryAndAudio just before it switches to communication mode, and put
     * back by endCall.
     */
    private var savedAudioMode = AudioManager.MODE_NORMAL
    private var savedSpeakerState = false

    fun startOneToOneCall(token: String, myUsername: String, target: ContactItem) {
        // The two names are sorted, so both callers derive the same room: "bob" calling "alice"
        // and "alice" calling "bob" both give "alice:bob".
        val roomId = buildOneToOneRoomId(myUsername, target.username)
        joinRoom(
            token = token,
            roomId = roomId,
            peerLabel = target.displayName.takeIf { it.isNotBlank() } ?: "@${target.username}",
            isMeeting = false,
            speakerDefault = false,
        )
    }

    fun joinMeeting(token: String, roomId: String) {
        val cleanRoom = roomId.trim()
        // A blank room is ignored outright; the current call is not ended.
        if (cleanRoom.isBlank()) return
        joinRoom(
            token = token,
            roomId = cleanRoom,
            peerLabel = cleanRoom,
            isMeeting = true,
            speakerDefault = true,
        )
    }

    private fun joinRoom(
        token: String,
        roomId: String,
        peerLabel: String,
        isMeeting: Boolean,
        speakerDefault: Boolean,
    ) {
        // Ending first disposes the previous socket, peers and audio objects and restores the
        // audio mode, before the fresh state below replaces IDLE.
        endCall()
        _state.value = CallUiState(
            status = CallStatus.CONNECTING,
            roomId = roomId,
            peerLabel = peerLabel,
            isMeeting = isMeeting,
            isMuted = false,
            isSpeakerOn = speakerDefault,
        )
        // Kept so that endCall can cancel the setup while it is still fetching servers or opening
        // the socket.
        joinJob = scope.launch {
            try {
                ensureFactoryAndAudio(speakerDefault)
                // Each server's username and password are set only when they are non-blank, so
                // anonymous STUN entries get neither.
                rtcIceServers = api.getIceServers(token).map { server ->
                    PeerConnection.IceServer.builder(server.urls).apply {
                        if (!server.username.isNullOrBlank()) setUsername(server.username)
                        if (!server.credential.isNullOrBlank()) setPassword(server.credential)
                    }.createIceServer()
                }
                // The room and token travel in the socket URL; the frames sent later carry
                // neither.
                val wsUrl = api.buildCallSocketUrl(roomId, token)
                val request = Request.Builder().url(wsUrl).build()
                // newWebSocket returns at once. Messages and failures arrive later on OkHttp's
                // threads, not on this coroutine.
                webSocket = httpClient.newWebSocket(request, object : WebSocketListener() {
                    // Every signalling frame from the call socket is handled here.
                    override fun onMessage(webSocket: WebSocket, text: String) {
                        handleSignalMessage(text, isMeeting)
                    }

                    // A socket that fails or that the server closes ends the signalling; the call
                    // shows the error until it is ended. A socket endCall let go is ignored.
                    override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) {
                        // Only the socket currently held may change the state, so late events from
                        // a socket that was replaced or closed are dropped.
                        if (webSocket !== this@WebRtcAudioManager.webSocket) return
                        _state.value = _state.value.copy(status = CallStatus.ERROR, errorMessage = t.message ?: "Call connection lost")
                    }

                    override fun onClosing(webSocket: WebSocket, code: Int, reason: String) {
                        if (webSocket !== this@WebRtcAudioManager.webSocket) return
                        _state.value = _state.value.copy(status = CallStatus.ERROR, errorMessage = reason.ifBlank { "Call connection closed" })
                    }
                })
            } catch (e: CancellationException) {
                // The call was ended while it started: no error is shown for it.
                throw e
            } catch (e: Exception) {
                // Any failure in setup, such as fetching ICE servers or building the URL, leaves
                // the call in ERROR with the message shown.
                _state.value = _state.value.copy(
                    status = CallStatus.ERROR,
                    errorMessage = e.message ?: "Failed to start audio call",
                )
            }
        }
    }

    /**
     * Native initialisation runs once per process through the companion flag, and the factory once
     * per manager. The audio source and track are created once per call, since endCall nulls them.
     */
    private fun ensureFactoryAndAudio(speakerOn: Boolean) {
        if (!factoryInitialized) {
            PeerConnectionFactory.initialize(
                PeerConnectionFactory.InitializationOptions.builder(context.applicationContext)
                    .createInitializationOptions(),
            )
            factoryInitialized = true
        }

        if (factory == null) {
            factory = PeerConnectionFactory.builder().createPeerConnectionFactory()
        }

        val localFactory = requireNotNull(factory)
        if (audioSource == null) {
            // Echo cancellation, noise suppression and automatic gain control are requested as
            // mandatory constraints on the microphone source.
            audioSource = localFactory.createAudioSource(MediaConstraints().apply {
                mandatory.add(MediaConstraints.KeyValuePair("googEchoCancellation", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googNoiseSuppression", "true"))
                mandatory.add(MediaConstraints.KeyValuePair("googAutoGainControl", "true"))
            })
        }
        if (localAudioTrack == null) {
            // The one local track is added to every peer connection, so muting it silences the
            // user for all peers at once.
            localAudioTrack = localFactory.createAudioTrack("xone-audio-0", audioSource).apply {
                setEnabled(true)
            }
        }

        // Saving happens on every start. Because joinRoom ends the previous call first, the saved
        // values are the ones in place before this call.
        savedAudioMode = audioManager.mode
        savedSpeakerState = audioManager.isSpeakerphoneOn
        audioManager.mode = AudioManager.MODE_IN_COMMUNICATION
        audioManager.isSpeakerphoneOn = speakerOn
    }

    /**
     * Frames that are not valid JSON, and unknown types, are dropped silently. It runs on the
     * socket's thread, so state updates here race with other callbacks only through the state
     * flow.
     */
    internal fun handleSignalMessage(raw: String, isMeeting: Boolean) {
        val msg = runCatching { JSONObject(raw) }.getOrNull() ?: return
        when (msg.optString("type")) {
            "roster" -> {
                // Each listed participant gets a connection and an offer from this side. In a
                // meeting the offer is addressed to that participant; in a one-to-one call it goes
                // untargeted.
                val participants = msg.optJSONArray("participants") ?: return
                // Alone in a one-to-one room, the call rings until the other side joins and offers.
                if (!isMeeting && participants.length() == 0) _state.value = _state.value.copy(status = CallStatus.RINGING)
                for (idx in 0 until participants.length()) {
                    val p = participants.optJSONObject(idx) ?: continue
                    // A missing id defaults to -1 and is skipped. An id of 0 is accepted, but
                    // createAndSendOffer then omits to_user_id.
                    val peerId = p.optInt("user_id", -1)
                    val peerName = p.optString("username", "")
                    if (peerId < 0) continue
                    // This is null when the factory is not ready yet; that participant is then
                    // skipped with no retry.
                    val peer = getOrCreatePeer(peerId, peerName, isMeeting) ?: continue
                    createAndSendOffer(peer, if (isMeeting) peerId else null)
                }
                syncPeerNames()
            }

            "offer" -> {
                // A frame with no sender id is filed under 0, and its answer is then sent without
                // to_user_id even in a meeting.
                val fromId = msg.optInt("from_user_id", 0)
                val fromName = msg.optString("from", "peer")
                val sdp = msg.optJSONObject("sdp") ?: return
                val sdpText = sdp.optString("sdp", "")
                if (sdpText.isBlank()) return

                // If the sender already has a connection, for example one made from a roster, the
                // offer is applied to that same connection.
                val peer = getOrCreatePeer(fromId, fromName, isMeeting) ?: return
                val remote = SessionDescription(SessionDescription.Type.OFFER, sdpText)
                peer.pc.setRemoteDescription(
                    SimpleSdpObserver(
                        onSetSuccess = {
                            synchronized(pendingIce) {
                                peer.hasRemoteDescription = true
                                flushPendingIce(fromId, peer.pc)
                            }
                            peer.pc.createAnswer(
                                SimpleSdpObserver(
                                    onCreateSuccess = { answer ->
                                        peer.pc.setLocalDescription(
                                            SimpleSdpObserver(
                                                onSetSuccess = {
                                                    val answerMsg = JSONObject().apply {
                                                        put("type", "answer")
                                                        // Only meeting answers are addressed; a one-to-one
                                                        // room relays to the single other side.
                                                        if (isMeeting && fromId > 0) put("to_user_id", fromId)
                                                        put("sdp", JSONObject().apply {
                                                            put("type", "answer")
                                                            put("sdp", answer.description)
                                                        })
                                                    }
                                                    webSocket?.send(answerMsg.toString())
                                                    _state.value = _state.value.copy(status = CallStatus.IN_CALL)
                                                    syncPeerNames()
                                                },
                                            ),
                                            answer,
                                        )
                                    },
                                ),
                                MediaConstraints(),
                            )
                        },
                    ),
                    remote,
                )
            }

            "answer" -> {
                // The answer is matched to the connection whose offer it replies to, by sender id.
                val fromId = msg.optInt("from_user_id", 0)
                val sdp = msg.optJSONObject("sdp") ?: return
                val sdpText = sdp.optString("sdp", "")
                if (sdpText.isBlank()) return
                // If the sender id is unknown (for example 0 in a one-to-one call), the answer
                // goes to whichever peer the map yields first.
                val peer = peers[fromId] ?: peers.values.firstOrNull() ?: return
                val remote = SessionDescription(SessionDescription.Type.ANSWER, sdpText)
                peer.pc.setRemoteDescription(
                    SimpleSdpObserver(
                        onSetSuccess = {
                            synchronized(pendingIce) {
                                peer.hasRemoteDescription = true
                                flushPendingIce(peer.userId, peer.pc)
                            }
                            _state.value = _state.value.copy(status = CallStatus.IN_CALL)
                            syncPeerNames()
                        },
                    ),
                    remote,
                )
            }

            "candidate" -> {
                val fromId = msg.optInt("from_user_id", 0)
                val c = msg.optJSONObject("candidate") ?: return
                val mid = c.optString("sdpMid", "")
                // A missing m-line index defaults to 0, the first media section, which is the
                // audio line in these audio-only sessions.
                val mline = c.optInt("sdpMLineIndex", 0)
                val sdp = c.optString("candidate", "")
                if (sdp.isBlank()) return
                val candidate = IceCandidate(mid, mline, sdp)
                // Candidates can arrive before the offer or answer has been applied. Until then
                // they are queued under the peer they go to (the sender id while there is none)
                // and replayed by flushPendingIce. The check and the queueing hold the lock that
                // the flush holds, so no candidate is queued after its flush has run.
                val peer = peers[fromId] ?: peers.values.firstOrNull()
                synchronized(pendingIce) {
                    if (peer != null && peer.hasRemoteDescription) {
                        peer.pc.addIceCandidate(candidate)
                    } else {
                        pendingIce.getOrPut(peer?.userId ?: fromId) { mutableListOf() }.add(candidate)
                    }
                }
            }

            "peer-joined" -> {
                // No connection is created here; one appears when that user's offer arrives. Only
                // the name list is refreshed.
                val peerId = msg.optInt("user_id", -1)
                val peerName = msg.optString("username", "")
                if (peerId >= 0 && peerName.isNotBlank()) {
                    syncPeerNames()
                }
            }

            "peer-left" -> {
                val peerId = msg.optInt("user_id", -1)
                if (peerId < 0) return
                // The connection is disposed and its queued candidates are dropped, so a later
                // rejoin under the same id starts fresh.
                peers.remove(peerId)?.pc?.dispose()
                pendingIce.remove(peerId)
                syncPeerNames()
                // When the last peer leaves a one-to-one call, the UI goes back to RINGING instead
                // of ending. Meetings keep their status.
                if (!isMeeting && peers.isEmpty() && _state.value.status == CallStatus.IN_CALL) {
                    _state.value = _state.value.copy(status = CallStatus.RINGING)
                }
            }
        }
    }

    /**
     * Returns the existing entry for a user, or builds a connection with the current ICE servers
     * and the local audio track. It returns null when there is no factory or when creation fails.
     */
    private fun getOrCreatePeer(userId: Int, username: String, isMeeting: Boolean): PeerEntry? {
        peers[userId]?.let { return it }
        val localFactory = factory ?: return null

        val rtcConfig = PeerConnection.RTCConfiguration(rtcIceServers).apply {
            // Gathering continually keeps producing candidates after network changes, and each new
            // one is sent through onIceCandidate below.
            sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
            continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_CONTINUALLY
        }

        val pc = localFactory.createPeerConnection(
            rtcConfig,
            object : PeerConnection.Observer {
                override fun onSignalingChange(signalingState: PeerConnection.SignalingState?) {}
                override fun onIceConnectionChange(newState: PeerConnection.IceConnectionState?) {
                    // Only connected or completed states change the status; a disconnect or a
                    // failure here leaves the status as it was.
                    if (newState == PeerConnection.IceConnectionState.CONNECTED ||
                        newState == PeerConnection.IceConnectionState.COMPLETED
                    ) {
                        _state.value = _state.value.copy(status = CallStatus.IN_CALL)
                    }
                }
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
                override fun onIceGatheringChange(gatheringState: PeerConnection.IceGatheringState?) {}
                override fun onIceCandidate(candidate: IceCandidate?) {
                    candidate ?: return
                    val msg = JSONObject().apply {
                        put("type", "candidate")
                        // In a meeting, the candidate is addressed to the peer this connection
                        // serves; in a one-to-one call it goes untargeted.
                        if (isMeeting && userId > 0) put("to_user_id", userId)
                        put("candidate", JSONObject().apply {
                            put("candidate", candidate.sdp)
                            put("sdpMid", candidate.sdpMid)
                            put("sdpMLineIndex", candidate.sdpMLineIndex)
                        })
                    }
                    webSocket?.send(msg.toString())
                }
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(dataChannel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onAddTrack(receiver: RtpReceiver?, mediaStreams: Array<out MediaStream>?) {}
            },
        ) ?: return null

        // The track is added before any offer or answer is made, so the negotiated session always
        // includes the outgoing audio.
        localAudioTrack?.let {
            pc.addTrack(it, listOf("xone-stream"))
        }

        return PeerEntry(userId = userId, username = username, pc = pc).also {
            peers[userId] = it
        }
    }

    /**
     * The offer is created, set as local, and sent only once the set succeeds. A failure at any
     * step ends the chain quietly, because SimpleSdpObserver ignores errors.
     */
    private fun createAndSendOffer(peer: PeerEntry, toUserId: Int?) {
        val constraints = MediaConstraints().apply {
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            // Audio is received, and video is declined in the offer.
            mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveVideo", "false"))
        }
        peer.pc.createOffer(
            SimpleSdpObserver(
                onCreateSuccess = { offer ->
                    peer.pc.setLocalDescription(
                        SimpleSdpObserver(
                            onSetSuccess = {
                                val payload = JSONObject().apply {
                                    put("type", "offer")
                                    if (toUserId != null && toUserId > 0) put("to_user_id", toUserId)
                                    put("sdp", JSONObject().apply {
                                        put("type", "offer")
                                        put("sdp", offer.description)
                                    })
                                }
                                webSocket?.send(payload.toString())
                            },
                        ),
                        offer,
                    )
                },
            ),
            constraints,
        )
    }

    /**
     * Removing the list means each queued candidate is replayed once. Callers hold the pendingIce
     * lock while this runs.
     */
    private fun flushPendingIce(userId: Int, pc: PeerConnection) {
        pendingIce.remove(userId)?.forEach { pc.addIceCandidate(it) }
    }

    private fun syncPeerNames() {
        // A peer with a blank name is listed by id, for example "Peer #7".
        val names = peers.values.map { it.username.ifBlank { "Peer #${it.userId}" } }
        _state.value = _state.value.copy(connectedPeers = names)
    }

    /**
     * Disabling the track keeps the connection up but sends silence. The state flips even when no
     * track exists.
     */
    fun toggleMute() {
        val nextMuted = !_state.value.isMuted
        localAudioTrack?.setEnabled(!nextMuted)
        _state.value = _state.value.copy(isMuted = nextMuted)
    }

    /**
     * This switches the device speakerphone at once, even outside a call; endCall later restores
     * the value saved at call start.
     */
    fun toggleSpeaker() {
        val next = !_state.value.isSpeakerOn
        audioManager.isSpeakerphoneOn = next
        _state.value = _state.value.copy(isSpeakerOn = next)
    }

    fun endCall() {
        // A call still starting is stopped, so it opens no socket and switches no audio after
        // this teardown.
        joinJob?.cancel()
        // Code 1000 is the normal-closure code of the WebSocket protocol.
        webSocket?.close(1000, "hangup")
        // Clearing the field before the close completes makes the listener's identity check ignore
        // this socket's own closing events.
        webSocket = null

        // Each dispose (which also closes the connection) is wrapped, so one failing connection
        // does not stop the rest of the cleanup.
        peers.values.forEach { entry ->
            runCatching { entry.pc.dispose() }
        }
        // The maps are cleared after the disposals, so candidates that arrive for the old call
        // find no peer and only queue.
        peers.clear()
        pendingIce.clear()

        localAudioTrack?.let {
            runCatching { it.dispose() }
        }
        localAudioTrack = null
        audioSource?.let {
            runCatching { it.dispose() }
        }
        audioSource = null

        // The audio mode is restored only when a call had started, so ending while already idle
        // does not overwrite the user's settings.
        if (_state.value.status != CallStatus.IDLE) {
            runCatching {
                audioManager.mode = savedAudioMode
                audioManager.isSpeakerphoneOn = savedSpeakerState
            }
        }

        // This resets mute, speaker, room and peer list together, so the next join starts from
        // defaults.
        _state.value = CallUiState(status = CallStatus.IDLE)
    }

    /**
     * This adapts the callback interface to optional lambdas. A null description from create is
     * dropped, and create or set failures are ignored, which ends that signalling chain.
     */
    private class SimpleSdpObserver(
        private val onCreateSuccess: ((SessionDescription) -> Unit)? = null,
        private val onSetSuccess: (() -> Unit)? = null,
    ) : SdpObserver {
        override fun onCreateSuccess(description: SessionDescription?) {
            description?.let { onCreateSuccess?.invoke(it) }
        }

        override fun onSetSuccess() {
            onSetSuccess?.invoke()
        }

        override fun onCreateFailure(error: String?) {}
        override fun onSetFailure(error: String?) {}
    }

    companion object {
        /**
         * The flag is process-wide and volatile, because native initialisation must happen once
         * per process whatever number of managers exist.
         */
        @Volatile
        private var factoryInitialized = false

        /**
         * Both names are trimmed and sorted with case-sensitive string order, so " Bob" and
         * "alice" give "Bob:alice", since uppercase letters sort first.
         */
        fun buildOneToOneRoomId(myUsername: String, targetUsername: String): String =
            listOf(myUsername.trim(), targetUsername.trim()).sorted().joinToString(":")
    }
}
