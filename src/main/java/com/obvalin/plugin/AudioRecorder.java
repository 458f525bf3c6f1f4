/*
 * Records, picks and manages per-task audio files kept as <audio directory>/<id>.mp3.
 * startRecording, pauseRecording, resumeRecorder and stopRecording each post their work through
 * AsyncTask and share one MediaRecorder field. getAudioFile both builds the path and, when no
 * recorder exists, creates and prepares one, so several methods set up a recorder as a side
 * effect. Failures are printed and swallowed; only startRecording tells the user.
 */
package com.obvalin.plugin;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Build;

import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.utility.Mp4ParserWrapper;
import com.obvalin.utility.Utils;

import java.io.File;
import java.io.IOException;

public class AudioRecorder {
    private String audioSavePathInDevice = null;
    private MediaRecorder mediaRecorder;
    /**
     * True until a take is paused or resumed. startRecording and stopRecording set it back to
     * true.
     */
    private boolean isFirstTime = true;
    private String TAG = AudioRecorder.class.getName();

    private Activity activity;

    public AudioRecorder(Activity activity) {
        this.activity = activity;
    }

    private synchronized void mediaRecorderReady(String taskId) throws Exception {
        // A recorder built before, as by prepareRecorder, is released before it is replaced.
        if (mediaRecorder != null) {
            mediaRecorder.release();
        }
        mediaRecorder = new MediaRecorder();
        // 64 * 1024 = 65,536 bits per second, on two channels.
        mediaRecorder.setAudioEncodingBitRate(64 * 1024);
        mediaRecorder.setAudioChannels(2);
        // MediaRecorder needs the source before the output format, and the output file and encoder
        // after it, so these calls keep that order.
        mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
        mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        // mediaRecorder is already non-null here, so getAudioFile skips building another recorder.
        // It only returns the path, creating the file if it is absent.
        mediaRecorder.setOutputFile(getAudioFile(taskId));
        mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
    }

    public synchronized void pickAudio(int requestCode) {
        Intent intent = new Intent();
        // ACTION_OPEN_DOCUMENT is used from API 19 (KitKat) and ACTION_GET_CONTENT below it. The
        // chosen audio comes back to the activity's onActivityResult under requestCode.
        intent.setAction(Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Intent.ACTION_OPEN_DOCUMENT : Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("audio/*");
        activity.startActivityForResult(intent, requestCode);
    }

    public synchronized void startRecording(final String uniqueId) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                // A fresh take, so isFirstTime is reset before the recorder is rebuilt for
                // uniqueId.
                isFirstTime = true;
                try {
                    mediaRecorderReady(uniqueId);
                    mediaRecorder.prepare();
                    mediaRecorder.start();
                } catch (Exception e) {
                    e.printStackTrace();
                    // The caller goes on as if recording, so the driver is told that it did not
                    // start (the microphone busy, say).
                    activity.runOnUiThread(new Runnable() {
                        public void run() {
                            Utils.snackBar(activity, Restring.getString(activity, R.string.some_error_occurred));
                        }
                    });
                }
            }
        });
    }

    public synchronized void pauseRecording(final String uniqueId) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    // pause() keeps the recorder set up, so resumeRecorder goes on with the same
                    // take and stopRecording can still end it. MediaRecorder pauses only from API
                    // 24; below it, stop() ends the take.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaRecorder.pause();
                    } else {
                        mediaRecorder.stop();
                    }
                    isFirstTime = false;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    public synchronized void stopRecording(final String uniqueId) {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    // stop() throws a RuntimeException when no valid audio was received, and the
                    // finally block still runs.
                    mediaRecorder.stop();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // Released even when stop() fails (a take that never started), so the
                    // microphone is let go.
                    isFirstTime = true;
                    releaseMediaRecorder();
                }
            }
        });
    }

    public synchronized void resumeRecorder() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                        mediaRecorder.resume();
                    } else {
                        mediaRecorder.prepare();
                        mediaRecorder.start();
                    }
                    // Every failure here is only printed, and isFirstTime then keeps its earlier
                    // value.
                    isFirstTime = false;
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * Posted as its own task. Setting the field to null lets the next getAudioFile or
     * startRecording build a new recorder.
     */
    private synchronized void releaseMediaRecorder() {
        AsyncTask.execute(new Runnable() {
            public void run() {
                try {
                    if (mediaRecorder != null) {
                        mediaRecorder.release();
                        mediaRecorder = null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });
    }

    private String getTemporaryFileName() {
        // A fixed name in the app's cache directory, shared by every task id.
        return activity.getCacheDir().getAbsolutePath() + File.separator + "tmprecord";
    }

    /**
     * getAudioFile already creates the file and, with no recorder, builds and prepares one.
     * startRecording later releases that recorder and builds its own.
     */
    public synchronized void prepareRecorder(String taskId) {
        audioSavePathInDevice = getAudioFile(taskId);
        try {
            File file = new File(audioSavePathInDevice);
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private synchronized String getAudioFile(String taskID) {
        // For taskID "42" this gives <audio directory>/42.mp3. The path is also kept in
        // audioSavePathInDevice.
        audioSavePathInDevice = Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + taskID + ".mp3";
        try {
            File file = new File(audioSavePathInDevice);
            if (!file.exists()) {
                new File(audioSavePathInDevice).createNewFile();
            }
            // Runs only when no recorder exists. Inside mediaRecorderReady the field is set before
            // this method is called again, so the nesting stops after one level.
            if (mediaRecorder == null) {
                mediaRecorderReady(taskID);
                mediaRecorder.prepare();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return audioSavePathInDevice;
    }

    private void updateFile(String taskId) throws IOException {
        if (isFirstTime) {
            isFirstTime = false;
            Mp4ParserWrapper.copyFile(getTemporaryFileName(), getAudioFile(taskId));
        } else {
            Mp4ParserWrapper.append(getAudioFile(taskId), getTemporaryFileName());
        }
    }

    public void deleteAllAudioFiles(String taskId) {
        File dir = Utils.getDirectory(Constants.FileType.AUDIO_FILE);
        if (dir != null && dir.isDirectory()) {
            // Every entry in the audio directory is deleted, not only this task's file.
            for (String children : dir.list()) {
                Utils.deleteFile(new File(dir, children));
            }
        }
        // getAudioFile recreates the file, and with no recorder prepares one, just before the file
        // is deleted.
        Utils.deleteFile(new File(getAudioFile(taskId)));
        Utils.deleteFile(new File(getTemporaryFileName()));
    }

    public void copyFile(String inPath, String outPath) {
        try {
            // outPath is used as a task id: an outPath of "42" copies inPath to <audio
            // directory>/42.mp3.
            Mp4ParserWrapper.copyFile(inPath, getAudioFile(outPath));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
