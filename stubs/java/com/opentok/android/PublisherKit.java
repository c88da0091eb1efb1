// Stand-in for the OpenTok Android SDK's PublisherKit: keeps the publisher's name, tracks and listener.
package com.opentok.android;

/**
 * Keeps the builder's values and the listener that Session.publish calls. Nothing here captures or
 * sends media.
 */
public class PublisherKit {
    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);
        void onStreamDestroyed(PublisherKit publisher, Stream stream);
        void onError(PublisherKit publisher, OpentokError error);
    }

    public final String name;
    public final boolean audioTrack;
    public final boolean videoTrack;
    PublisherListener listener;

    PublisherKit(String name, boolean audioTrack, boolean videoTrack) {
        this.name = name;
        this.audioTrack = audioTrack;
        this.videoTrack = videoTrack;
    }

    public void setPublisherListener(PublisherListener listener) {
        this.listener = listener;
    }
}
