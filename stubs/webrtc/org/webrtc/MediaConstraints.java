// Stand-in for org.webrtc.MediaConstraints of the WebRTC Android library: key/value constraints
// passed to audio sources and to createOffer/createAnswer.
package org.webrtc;

import java.util.ArrayList;
import java.util.List;

public class MediaConstraints {
    public static class KeyValuePair {
        private final String key;
        private final String value;

        public KeyValuePair(String key, String value) {
            this.key = key;
            this.value = value;
        }

        public String getKey() {
            return key;
        }

        public String getValue() {
            return value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<>();

    // The last mandatory value for key wins, as later entries override earlier ones.
    String find(String key) {
        String found = null;
        for (KeyValuePair pair : mandatory) {
            if (pair.getKey().equals(key)) found = pair.getValue();
        }
        return found;
    }
}
