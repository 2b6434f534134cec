// Stand-in for org.webrtc.DataChannel of the WebRTC Android library. The app only names this type in the
// PeerConnection.Observer callbacks it ignores, so it holds nothing.
package org.webrtc;

public class DataChannel {
    private DataChannel() {}
}
