/*
 * Plays a task's audio. startPlayAudio has a DownloadHelper fetch the file, and its callbacks
 * start playback only while the app is in the foreground, falling back to the given input path
 * when the download fails. One MediaPlayer field is shared by every method: startPlay creates it
 * lazily and reuses it, stopPlay releases and clears it while it is playing, and reset only stops
 * it. Playback setup and release run through AsyncTask, while the position, duration and playing
 * queries read the player directly on the caller's thread.
 */
package com.obvalin.plugin;

import android.app.Activity;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnDownloadListener;
import com.obvalin.utility.Log;

import java.io.File;

public class AudioPlayer {
    /**
     * Null until the first startPlay, and null again after stopPlay releases a playing player.
     */
    private MediaPlayer mediaPlayer;
    private String TAG = AudioPlayer.class.getName();
    private Activity activity;

    public AudioPlayer(Activity activity) {
        this.activity = activity;
    }

    public void startPlayAudio(final int playerCurrentPosition, final String inputPath, String savePath, final MediaPlayer.OnCompletionListener completionListener, final OnAudioListener onAudioListener) {
        new DownloadHelper(activity, inputPath, savePath, new OnDownloadListener() {
            @Override
            public void onDownloadStartListener() {
                // Like the other callbacks, this one skips a null onAudioListener.
                if (onAudioListener != null && AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND) {
                    onAudioListener.onStartListener();
                }
            }

            @Override
            public void onDownloadComplete(File file) {
                // The foreground check happens when the download ends, not when it starts, so
                // leaving the app during the download skips playback, and the listener then gets
                // false.
                boolean isForegroundActive = AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND;
                if (isForegroundActive) {
                    startPlay(playerCurrentPosition, file.getAbsolutePath(), onAudioListener, completionListener);
                }
                if (onAudioListener != null) {
                    onAudioListener.onStatusListener(isForegroundActive);
                }
            }

            @Override
            public void onDownloadFailed() {
                boolean isForegroundActive = AppManager.getInstance().getAppStatus() == Constants.AppStatus.IN_FOREGROUND;

                /*
                 * Pass the existing filePath to play the audio from
                 * */
                if (isForegroundActive) {
                    // On failure, inputPath goes straight to setDataSource, which accepts a file
                    // path or a URL.
                    startPlay(playerCurrentPosition, inputPath, onAudioListener, completionListener);
                }
                if (onAudioListener != null) {
                    onAudioListener.onStatusListener(isForegroundActive);
                }
            }
        });
    }

    /**
     * The synchronized modifier covers only posting the runnable. Its body runs later on a
     * background thread, outside this lock.
     */
    private synchronized void startPlay(final int playerCurrentPosition, final String audioSavePathInDevice, final OnAudioListener onAudioListener, final MediaPlayer.OnCompletionListener completionListener) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (mediaPlayer == null) {
                        mediaPlayer = new MediaPlayer();
                    }
                    // A request made while audio is already playing is dropped, and
                    // onMediaPlayerStarted is not called.
                    if (!mediaPlayer.isPlaying()) {
                        // reset returns a reused player to the idle state, the only state in which
                        // setDataSource is allowed.
                        mediaPlayer.reset();
                        Log.e(TAG, audioSavePathInDevice);
                        mediaPlayer.setDataSource(audioSavePathInDevice);
                        mediaPlayer.prepare();
                        // Resumes from the given position in milliseconds. A position of 0 starts
                        // from the beginning.
                        mediaPlayer.seekTo(playerCurrentPosition);
                        mediaPlayer.start();
                        // The completion listener and the started callback are wired only when the
                        // host is a TaskDetailsActivity.
                        if (activity instanceof TaskDetailsActivity) {
                            mediaPlayer.setOnCompletionListener(completionListener);
                            if (onAudioListener != null) {
                                onAudioListener.onMediaPlayerStarted();
                            }
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    if (activity instanceof TaskDetailsActivity && mediaPlayer != null) {
                        mediaPlayer.setOnCompletionListener(completionListener);
                    }
                }
            }
        });
    }

    /**
     * Only a playing player is released and cleared. A paused player is left as it is and is
     * reused by the next startPlay.
     */
    public synchronized void stopPlay() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                        mediaPlayer.stop();
                        mediaPlayer.release();
                        mediaPlayer = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Stops the player without releasing or clearing it, so the next startPlay reuses it after
     * reset.
     */
    public synchronized void reset() {
        try {
            if (mediaPlayer != null && mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public boolean isAudioPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }

    public int getDuration() {
        int duration = 0;
        try {
            // MediaPlayer returns -1 when the duration is not known, as for live streams. That
            // case and any exception give 0.
            if (mediaPlayer != null && mediaPlayer.getDuration() != -1) {
                duration = mediaPlayer.getDuration();
            }
        } catch (Exception ignore) {
        }
        return duration;
    }

    public int getCurrentPosition() {
        try {
            // Position in milliseconds. It is 0 when there is no player or when the call throws.
            return mediaPlayer != null ? mediaPlayer.getCurrentPosition() : 0;
        } catch (Exception e) {
            e.printStackTrace();

        }
        return 0;
    }

    public void setCurrentPosition(int seekPosition) {
        try {
            if (mediaPlayer != null) {
                mediaPlayer.seekTo(seekPosition);
            }
        } catch (Exception e) {
            e.printStackTrace();

        }
    }
}
