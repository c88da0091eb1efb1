// Stand-in for the OpenTok Android SDK's Publisher and its Builder: records what the builder was given.
package com.opentok.android;

import android.content.Context;

/**
 * Unlike the SDK, the builder ignores the context, and build() only records the name and track
 * flags, which default to true.
 */
public class Publisher extends PublisherKit {
    public static class Builder {
        private String name;
        private boolean audioTrack = true;
        private boolean videoTrack = true;

        public Builder(Context context) {
        }

        public Builder name(String name) {
            this.name = name;
            return this;
        }

        public Builder audioTrack(boolean audioTrack) {
            this.audioTrack = audioTrack;
            return this;
        }

        public Builder videoTrack(boolean videoTrack) {
            this.videoTrack = videoTrack;
            return this;
        }

        public Publisher build() {
            return new Publisher(name, audioTrack, videoTrack);
        }
    }

    Publisher(String name, boolean audioTrack, boolean videoTrack) {
        super(name, audioTrack, videoTrack);
    }
}
