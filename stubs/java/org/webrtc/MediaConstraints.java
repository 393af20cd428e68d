// Stands in for the old WebRTC call API's constraints (org.webrtc.MediaConstraints): two lists of
// key/value pairs, which this stand-in keeps and applies to nothing.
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

        @Override
        public String toString() {
            return key + ": " + value;
        }
    }

    public final List<KeyValuePair> mandatory = new ArrayList<KeyValuePair>();
    public final List<KeyValuePair> optional = new ArrayList<KeyValuePair>();

    @Override
    public String toString() {
        return "mandatory: " + mandatory + ", optional: " + optional;
    }
}
