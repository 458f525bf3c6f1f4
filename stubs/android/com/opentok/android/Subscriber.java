/* Stand-in for the OpenTok (Vonage Video) SDK Subscriber (com.opentok.android): the SDK and its video service are not available here; the subscriber shows a plain view for its stream. */
package com.opentok.android;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;

public class Subscriber {

    private final Context context;
    private final Stream stream;
    private View view;

    private Subscriber(Context context, Stream stream) {
        this.context = context;
        this.stream = stream;
    }

    public Stream getStream() {
        return stream;
    }

    /** The view the remote video would be drawn in. */
    public View getView() {
        if (view == null) {
            view = new FrameLayout(context);
        }
        return view;
    }

    public static class Builder {
        private final Context context;
        private final Stream stream;

        public Builder(Context context, Stream stream) {
            this.context = context;
            this.stream = stream;
        }

        public Subscriber build() {
            return new Subscriber(context, stream);
        }
    }
}
