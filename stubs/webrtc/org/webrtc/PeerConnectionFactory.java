// Stand-in for org.webrtc.PeerConnectionFactory of the WebRTC Android library, whose native engine
// (jingle_peerconnection_so) cannot load on the JVM. initialize needs no native code; the factory
// makes audio sources, tracks and peer connections whose work runs on one signalling thread.
package org.webrtc;

import android.content.Context;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PeerConnectionFactory {
    public static class InitializationOptions {
        final Context applicationContext;

        private InitializationOptions(Context applicationContext) {
            this.applicationContext = applicationContext;
        }

        public static Builder builder(Context applicationContext) {
            return new Builder(applicationContext);
        }

        public static class Builder {
            private final Context applicationContext;

            Builder(Context applicationContext) {
                this.applicationContext = applicationContext;
            }

            public InitializationOptions createInitializationOptions() {
                return new InitializationOptions(applicationContext);
            }
        }
    }

    public static class Builder {
        Builder() {}

        public PeerConnectionFactory createPeerConnectionFactory() {
            // As in the library, a factory can only be made after initialize.
            if (!initialized) {
                throw new IllegalStateException(
                    "PeerConnectionFactory.initialize was not called before creating a PeerConnectionFactory.");
            }
            return new PeerConnectionFactory();
        }
    }

    private static volatile boolean initialized = false;

    // Observer callbacks come from this thread, not the caller's, as they do from the library's
    // signalling thread. A daemon thread never keeps the process alive.
    final ExecutorService signalingThread = Executors.newSingleThreadExecutor(runnable -> {
        Thread thread = new Thread(runnable, "webrtc-signaling");
        thread.setDaemon(true);
        return thread;
    });

    private PeerConnectionFactory() {}

    public static void initialize(InitializationOptions options) {
        if (options.applicationContext == null) throw new IllegalArgumentException("applicationContext is null");
        initialized = true;
    }

    public static Builder builder() {
        return new Builder();
    }

    public AudioSource createAudioSource(MediaConstraints constraints) {
        return new AudioSource(constraints);
    }

    public AudioTrack createAudioTrack(String id, AudioSource source) {
        return new AudioTrack(id, source);
    }

    public PeerConnection createPeerConnection(PeerConnection.RTCConfiguration rtcConfig, PeerConnection.Observer observer) {
        return new PeerConnection(this, rtcConfig, observer);
    }
}
