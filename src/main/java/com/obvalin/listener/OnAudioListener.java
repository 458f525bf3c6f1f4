package com.obvalin.listener;

/**
 * Progress of an AudioPlayer request: the source starts downloading, playback starts, and the
 * final status (true when the app was in the foreground and playback could start).
 */
public interface OnAudioListener {

    void onStartListener();

    void onMediaPlayerStarted();

    void onStatusListener(boolean isForegroundActive);
}
