// Stand-in for org.webrtc.AudioSource of the WebRTC Android library. No microphone is captured on
// the JVM: the source only keeps the constraints it was made with.
package org.webrtc;

public class AudioSource {
    final MediaConstraints constraints;

    AudioSource(MediaConstraints constraints) {
        this.constraints = constraints;
    }

    public void dispose() {}
}
