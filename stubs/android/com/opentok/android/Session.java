/* Stand-in for the OpenTok (Vonage Video) SDK Session (com.opentok.android): the SDK and its video service are not available here. connect() reports connected, publish() creates the local stream, disconnect() ends the publisher's stream and reports disconnected - each on the main thread, as the SDK calls back. A remote party's stream is handed in with receiveStream/dropStream. */
package com.opentok.android;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class Session {

    public interface SessionListener {
        void onConnected(Session session);

        void onDisconnected(Session session);

        void onStreamReceived(Session session, Stream stream);

        void onStreamDropped(Session session, Stream stream);

        void onError(Session session, OpentokError error);
    }

    private final Context context;
    private final String apiKey;
    private final String sessionId;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final List<Subscriber> subscribers = new ArrayList<>();
    private SessionListener sessionListener;
    private String token;
    private boolean connected;
    private PublisherKit publisher;

    private Session(Context context, String apiKey, String sessionId) {
        this.context = context;
        this.apiKey = apiKey;
        this.sessionId = sessionId;
    }

    public void setSessionListener(SessionListener listener) {
        sessionListener = listener;
    }

    public String getSessionId() {
        return sessionId;
    }

    public String getApiKey() {
        return apiKey;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Connects with the token; a missing token or session id is reported through onError. */
    public void connect(final String token) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (token == null || token.isEmpty() || sessionId == null || sessionId.isEmpty()) {
                    if (sessionListener != null) {
                        sessionListener.onError(Session.this, new OpentokError("Invalid session id or token"));
                    }
                    return;
                }
                Session.this.token = token;
                connected = true;
                if (sessionListener != null) {
                    sessionListener.onConnected(Session.this);
                }
            }
        });
    }

    /** Publishes the publisher's stream; its listener hears onStreamCreated. */
    public void publish(final PublisherKit publisher) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    if (sessionListener != null) {
                        sessionListener.onError(Session.this, new OpentokError("Session is not connected"));
                    }
                    return;
                }
                Session.this.publisher = publisher;
                publisher.onPublished(new Stream(Session.this, null));
            }
        });
    }

    public void subscribe(Subscriber subscriber) {
        subscribers.add(subscriber);
    }

    public void unsubscribe(Subscriber subscriber) {
        subscribers.remove(subscriber);
    }

    /** Ends the publisher's stream (onStreamDestroyed) and then reports onDisconnected. */
    public void disconnect() {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (!connected) {
                    return;
                }
                connected = false;
                subscribers.clear();
                if (publisher != null) {
                    PublisherKit old = publisher;
                    publisher = null;
                    old.onUnpublished();
                }
                if (sessionListener != null) {
                    sessionListener.onDisconnected(Session.this);
                }
            }
        });
    }

    /** The remote party's stream arrives (what the video service reports when the callee joins). */
    public void receiveStream(final Stream stream) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && sessionListener != null) {
                    sessionListener.onStreamReceived(Session.this, stream);
                }
            }
        });
    }

    /** The remote party's stream ends. */
    public void dropStream(final Stream stream) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (connected && sessionListener != null) {
                    sessionListener.onStreamDropped(Session.this, stream);
                }
            }
        });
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
}
