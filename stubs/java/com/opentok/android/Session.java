// Stand-in for the OpenTok Android SDK's Session (audio/video service SDK, not served by any registry).
// Only the members CalrinexAudioManager calls; it joins nothing, it reports each call back to the listener
// and keeps what it was given.
package com.opentok.android;

import android.content.Context;

/**
 * Unlike the OpenTok SDK, which connects over the network and reports back later, connect and
 * disconnect call the session listener at once, so a listener must be set before either call.
 * publish reports a new stream straight away, and onStreamReceived is never called.
 */
public class Session {
    public interface SessionListener {
        void onConnected(Session session);
        void onDisconnected(Session session);
        void onStreamReceived(Session session, Stream stream);
        void onStreamDropped(Session session, Stream stream);
        void onError(Session session, OpentokError error);
    }

    public static class Builder {
        private final Context context;
        private final String apiKey;
        private final String sessionId;

        public Builder(Context context, String apiKey, String sessionId) {
            this.context = context;
            this.apiKey = apiKey;
            this.sessionId = sessionId;
        }

        public Session build() {
            return new Session(context, apiKey, sessionId);
        }
    }

    public final Context context;
    public final String apiKey;
    public final String sessionId;
    public String token;
    public boolean connected;
    public boolean paused;
    public PublisherKit publisher;
    public SubscriberKit subscriber;
    private SessionListener listener;

    Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        this.listener = listener;
    }

    public void connect(String token) {
        this.token = token;
        connected = true;
        listener.onConnected(this);
    }

    public void disconnect() {
        connected = false;
        listener.onDisconnected(this);
    }

    public void onPause() {
        paused = true;
    }

    public void onResume() {
        paused = false;
    }

    public void publish(PublisherKit publisher) {
        this.publisher = publisher;
        if (publisher.listener != null)
            publisher.listener.onStreamCreated(publisher, new Stream());
    }

    public void subscribe(SubscriberKit subscriber) {
        this.subscriber = subscriber;
    }

    public void unsubscribe(SubscriberKit subscriber) {
        if (this.subscriber == subscriber)
            this.subscriber = null;
    }
}
