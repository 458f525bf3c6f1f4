/* Stand-in for the OpenTok (Vonage Video) SDK Stream (com.opentok.android): the SDK and its video service are not available here; a stream is an id within a session. */
package com.opentok.android;

import java.util.UUID;

public class Stream {

    private final Session session;
    private final String streamId;

    /** A stream in the given session; a null id gets a fresh one. */
    public Stream(Session session, String streamId) {
        this.session = session;
        this.streamId = streamId != null ? streamId : UUID.randomUUID().toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Stream && ((Stream) o).streamId.equals(streamId);
    }

    @Override
    public int hashCode() {
        return streamId.hashCode();
    }
}
