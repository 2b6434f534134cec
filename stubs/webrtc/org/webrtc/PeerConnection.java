// Stand-in for org.webrtc.PeerConnection of the WebRTC Android library. It does the signalling
// half for real: offers and answers carry SDP text for one audio section, the signalling state
// machine rejects descriptions out of turn, a host candidate is gathered after the local
// description, and the observer hears CONNECTED once the local and remote descriptions are both
// set. No media flows (there is no audio engine on the JVM).
package org.webrtc;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PeerConnection {
    /**
     * This stub has only three ICE connection states, unlike the library, which also has NEW,
     * CHECKING, FAILED and DISCONNECTED.
     */
    public enum IceConnectionState {
        CONNECTED,
        COMPLETED,
        CLOSED,
    }

    /**
     * This stub has no provisional-answer states, unlike the library, which also has
     * HAVE_LOCAL_PRANSWER and HAVE_REMOTE_PRANSWER.
     */
    public enum SignalingState {
        STABLE,
        HAVE_LOCAL_OFFER,
        HAVE_REMOTE_OFFER,
        CLOSED,
    }

    public enum IceGatheringState {
        GATHERING,
        COMPLETE,
    }

    public enum SdpSemantics {
        UNIFIED_PLAN,
    }

    public enum ContinualGatheringPolicy {
        GATHER_ONCE,
        GATHER_CONTINUALLY,
    }

    public interface Observer {
        void onSignalingChange(SignalingState newState);

        void onIceConnectionChange(IceConnectionState newState);

        void onIceConnectionReceivingChange(boolean receiving);

        void onIceGatheringChange(IceGatheringState newState);

        void onIceCandidate(IceCandidate candidate);

        void onIceCandidatesRemoved(IceCandidate[] candidates);

        void onAddStream(MediaStream stream);

        void onRemoveStream(MediaStream stream);

        void onDataChannel(DataChannel dataChannel);

        void onRenegotiationNeeded();

        void onAddTrack(RtpReceiver receiver, MediaStream[] mediaStreams);
    }

    public static class IceServer {
        public final List<String> urls;
        public final String username;
        public final String password;

        private IceServer(List<String> urls, String username, String password) {
            this.urls = urls;
            this.username = username;
            this.password = password;
        }

        public static Builder builder(List<String> urls) {
            return new Builder(urls);
        }

        public static class Builder {
            private final List<String> urls;
            private String username = "";
            private String password = "";

            Builder(List<String> urls) {
                if (urls == null || urls.isEmpty()) throw new IllegalArgumentException("urls == null || urls.isEmpty(): " + urls);
                this.urls = urls;
            }

            public Builder setUsername(String username) {
                this.username = username;
                return this;
            }

            public Builder setPassword(String password) {
                this.password = password;
                return this;
            }

            public IceServer createIceServer() {
                return new IceServer(urls, username, password);
            }
        }
    }

    public static class RTCConfiguration {
        public List<IceServer> iceServers;
        public SdpSemantics sdpSemantics = SdpSemantics.UNIFIED_PLAN;
        public ContinualGatheringPolicy continualGatheringPolicy = ContinualGatheringPolicy.GATHER_ONCE;

        public RTCConfiguration(List<IceServer> iceServers) {
            this.iceServers = iceServers;
        }
    }

    private static final Random random = new Random();

    private final PeerConnectionFactory factory;
    private final Observer observer;
    // Read and written on the factory's signalling thread.
    private final List<AudioTrack> localTracks = new ArrayList<>();
    private final List<String> localStreamIds = new ArrayList<>();
    private final List<IceCandidate> remoteCandidates = new ArrayList<>();
    private final long sessionId = Math.abs(random.nextLong() % 1_000_000_000_000L);
    private final String iceUfrag = randomToken(4);
    private final String icePwd = randomToken(24);
    private int sdpVersion = 1;
    // addIceCandidate reads these two from the caller's thread.
    private volatile SignalingState signalingState = SignalingState.STABLE;
    private SessionDescription localDescription;
    private volatile SessionDescription remoteDescription;
    private boolean connectedReported = false;

    /**
     * The configuration is ignored, so ICE servers and the gathering policy have no effect here,
     * unlike the library, which uses them when gathering candidates.
     */
    PeerConnection(PeerConnectionFactory factory, RTCConfiguration config, Observer observer) {
        this.factory = factory;
        this.observer = observer;
    }

    public void addTrack(AudioTrack track, List<String> streamIds) {
        factory.signalingThread.execute(() -> {
            localTracks.add(track);
            localStreamIds.addAll(streamIds);
        });
    }

    public void createOffer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            if (signalingState == SignalingState.CLOSED) {
                sdpObserver.onCreateFailure("CreateOffer failed because the session was shut down");
                return;
            }
            boolean receive = !"false".equals(constraints.find("OfferToReceiveAudio"));
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.OFFER, buildSdp(!localTracks.isEmpty(), receive)));
        });
    }

    public void createAnswer(SdpObserver sdpObserver, MediaConstraints constraints) {
        factory.signalingThread.execute(() -> {
            if (signalingState != SignalingState.HAVE_REMOTE_OFFER) {
                sdpObserver.onCreateFailure("CreateAnswer can't be called before SetRemoteDescription.");
                return;
            }
            // The answer sends what the offer will receive and receives what the offer sends.
            String remoteDirection = direction(remoteDescription.description);
            boolean send = !localTracks.isEmpty() && (remoteDirection.equals("sendrecv") || remoteDirection.equals("recvonly"));
            boolean receive = remoteDirection.equals("sendrecv") || remoteDirection.equals("sendonly");
            sdpObserver.onCreateSuccess(new SessionDescription(SessionDescription.Type.ANSWER, buildSdp(send, receive)));
        });
    }

    public void setLocalDescription(SdpObserver sdpObserver, SessionDescription description) {
        factory.signalingThread.execute(() -> {
            SignalingState next = nextState(true, description.type);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set local " + description.type.name().toLowerCase() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            localDescription = description;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            gatherHostCandidate();
            reportConnectedWhenReady();
        });
    }

    public void setRemoteDescription(SdpObserver sdpObserver, SessionDescription description) {
        factory.signalingThread.execute(() -> {
            String text = description.description;
            // Only the start and an audio m-line are checked, unlike the library, which parses the
            // whole SDP and rejects malformed lines anywhere in it.
            if (text == null || !text.startsWith("v=0") || !text.contains("\nm=audio ")) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.name().toLowerCase() + " sdp: Failed to parse SessionDescription.");
                return;
            }
            SignalingState next = nextState(false, description.type);
            if (next == null) {
                sdpObserver.onSetFailure("Failed to set remote " + description.type.name().toLowerCase() + " sdp: Called in wrong state: " + signalingState);
                return;
            }
            remoteDescription = description;
            changeSignalingState(next);
            sdpObserver.onSetSuccess();
            reportConnectedWhenReady();
        });
    }

    public boolean addIceCandidate(IceCandidate candidate) {
        // As in the library, a candidate needs the remote description it belongs to.
        if (remoteDescription == null || signalingState == SignalingState.CLOSED) return false;
        // Candidates are only stored and never used, unlike the library, which runs connectivity
        // checks against them.
        factory.signalingThread.execute(() -> remoteCandidates.add(candidate));
        return true;
    }

    public void close() {
        factory.signalingThread.execute(() -> {
            if (signalingState == SignalingState.CLOSED) return;
            signalingState = SignalingState.CLOSED;
            observer.onIceConnectionChange(IceConnectionState.CLOSED);
            observer.onSignalingChange(SignalingState.CLOSED);
        });
    }

    // Closes the connection; there is no native object to free here.
    public void dispose() {
        close();
    }

    // The signalling state after applying a description, or null when it is out of turn.
    private SignalingState nextState(boolean local, SessionDescription.Type type) {
        if (type == SessionDescription.Type.OFFER && signalingState == SignalingState.STABLE) {
            return local ? SignalingState.HAVE_LOCAL_OFFER : SignalingState.HAVE_REMOTE_OFFER;
        }
        if (type == SessionDescription.Type.ANSWER &&
            signalingState == (local ? SignalingState.HAVE_REMOTE_OFFER : SignalingState.HAVE_LOCAL_OFFER)) {
            return SignalingState.STABLE;
        }
        return null;
    }

    private void changeSignalingState(SignalingState next) {
        if (next == signalingState) return;
        signalingState = next;
        observer.onSignalingChange(next);
    }

    /**
     * One fixed loopback host candidate with a random port from 49152 to 65535 is reported, unlike
     * the library, which gathers candidates from the device's network interfaces and the
     * configured ICE servers.
     */
    private void gatherHostCandidate() {
        observer.onIceGatheringChange(IceGatheringState.GATHERING);
        int port = 49152 + random.nextInt(16384);
        observer.onIceCandidate(new IceCandidate("0", 0, "candidate:1 1 udp 2122260223 127.0.0.1 " + port + " typ host"));
        observer.onIceGatheringChange(IceGatheringState.COMPLETE);
    }

    /**
     * CONNECTED is reported as soon as both descriptions are set, with no connectivity checks,
     * unlike the library, where it follows successful ICE checks; COMPLETED is never reported
     * here.
     */
    private void reportConnectedWhenReady() {
        if (connectedReported || localDescription == null || remoteDescription == null) return;
        connectedReported = true;
        observer.onIceConnectionChange(IceConnectionState.CONNECTED);
    }

    private String buildSdp(boolean send, boolean receive) {
        StringBuilder sdp = new StringBuilder()
            .append("v=0\r\n")
            .append("o=- ").append(sessionId).append(' ').append(sdpVersion++).append(" IN IP4 127.0.0.1\r\n")
            .append("s=-\r\n")
            .append("t=0 0\r\n")
            .append("a=group:BUNDLE 0\r\n")
            .append("m=audio 9 UDP/TLS/RTP/SAVPF 111\r\n")
            .append("c=IN IP4 0.0.0.0\r\n")
            .append("a=ice-ufrag:").append(iceUfrag).append("\r\n")
            .append("a=ice-pwd:").append(icePwd).append("\r\n")
            .append("a=mid:0\r\n")
            .append("a=").append(send ? (receive ? "sendrecv" : "sendonly") : (receive ? "recvonly" : "inactive")).append("\r\n");
        if (send) {
            for (AudioTrack track : localTracks) {
                for (String streamId : localStreamIds) {
                    sdp.append("a=msid:").append(streamId).append(' ').append(track.id).append("\r\n");
                }
            }
        }
        return sdp.append("a=rtcp-mux\r\n")
            .append("a=rtpmap:111 opus/48000/2\r\n")
            .toString();
    }

    private static String direction(String sdp) {
        for (String line : sdp.split("\r\n")) {
            switch (line) {
                case "a=sendrecv":
                case "a=sendonly":
                case "a=recvonly":
                case "a=inactive":
                    return line.substring(2);
                default:
                    break;
            }
        }
        return "sendrecv";
    }

    private static String randomToken(int length) {
        String alphabet = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+/";
        StringBuilder token = new StringBuilder();
        for (int i = 0; i < length; i++) token.append(alphabet.charAt(random.nextInt(alphabet.length())));
        return token.toString();
    }
}
