// Stand-in for org.webrtc.AudioTrack of the WebRTC Android library: a local audio track with an id
// and an enabled flag (a disabled track is what muting means).
package org.webrtc;

public class AudioTrack {
    final String id;
    final AudioSource source;
    boolean enabled = true;

    AudioTrack(String id, AudioSource source) {
        this.id = id;
        this.source = source;
    }

    public boolean setEnabled(boolean enable) {
        enabled = enable;
        return true;
    }

    public void dispose() {}
}
