// Stand-in for org.webrtc.RtpReceiver of the WebRTC Android library. The app only names this type in the
// PeerConnection.Observer callbacks it ignores, so it holds nothing.
package org.webrtc;

public class RtpReceiver {
    private RtpReceiver() {}
}
