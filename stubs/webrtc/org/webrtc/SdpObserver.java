// Stand-in for org.webrtc.SdpObserver of the WebRTC Android library (the native engine cannot load
// on the JVM): the callback a PeerConnection uses to report creating or applying a description.
package org.webrtc;

public interface SdpObserver {
    void onCreateSuccess(SessionDescription description);

    void onSetSuccess();

    void onCreateFailure(String error);

    void onSetFailure(String error);
}
