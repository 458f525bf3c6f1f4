/* Stand-in for the OpenTok (Vonage Video) SDK PublisherKit (com.opentok.android): the SDK, its video service and the camera are not available here; the publisher shows a plain view and its stream lives only in the stand-in Session. */
package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class PublisherKit {

    public interface PublisherListener {
        void onStreamCreated(PublisherKit publisher, Stream stream);

        void onStreamDestroyed(PublisherKit publisher, Stream stream);

        void onError(PublisherKit publisher, OpentokError error);
    }

    private final Context context;
    private View view;
    private PublisherListener publisherListener;
    private Stream stream;

    protected PublisherKit(Context context) {
        this.context = context;
    }

    public void setPublisherListener(PublisherListener listener) {
        publisherListener = listener;
    }

    /** The view the local video would be drawn in. */
    public View getView() {
        if (view == null) {
            view = new FrameLayout(context);
        }
        return view;
    }

    public Stream getStream() {
        return stream;
    }

    void onPublished(Stream stream) {
        this.stream = stream;
        if (publisherListener != null) {
            publisherListener.onStreamCreated(this, stream);
        }
    }

    void onUnpublished() {
        Stream old = stream;
        stream = null;
        if (old != null && publisherListener != null) {
            publisherListener.onStreamDestroyed(this, old);
        }
    }
}
