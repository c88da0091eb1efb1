// Stand-in for the OpenTok Android SDK's Subscriber and its Builder.
package com.opentok.android;

import android.content.Context;

public class Subscriber extends SubscriberKit {
    public static class Builder {
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(stream);
        }
    }

    Subscriber(Stream stream) {
        super(stream);
    }
}
