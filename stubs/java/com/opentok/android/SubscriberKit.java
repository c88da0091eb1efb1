// Stand-in for the OpenTok Android SDK's SubscriberKit: keeps the stream it plays and its listener.
package com.opentok.android;

public class SubscriberKit {
    public interface SubscriberListener {
        void onConnected(SubscriberKit subscriber);
        void onDisconnected(SubscriberKit subscriber);
        void onError(SubscriberKit subscriber, OpentokError error);
    }

    public final Stream stream;
    SubscriberListener listener;

    SubscriberKit(Stream stream) {
        this.stream = stream;
    }

    public void setSubscriberListener(SubscriberListener listener) {
        this.listener = listener;
    }
}
