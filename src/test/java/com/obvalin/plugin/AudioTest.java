/*
 * Robolectric tests of AudioRecorder and AudioPlayer, run against a real LauncherActivity. The
 * recorder test reads the private mediaRecorder field by reflection. It watches the prepared
 * instance get replaced by one that is recording, and checks that the prepared one was released.
 * The player test serves a file from the local BackendServer and waits for it to appear in the
 * cache directory. Both tests poll TestApp.idleUntil with a ten-second limit, because the work
 * does not finish inside the call that starts it.
 */
package com.obvalin.plugin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.media.MediaRecorder;

import com.obvalin.LauncherActivity;
import com.obvalin.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaRecorder;

import java.io.File;
import java.lang.reflect.Field;

import courier.BackendServer;

/** The voice memo's recorder and player, as a screen in the foreground drives them. */
@RunWith(RobolectricTestRunner.class)
public class AudioTest {

    private final LauncherActivity activity = Robolectric.buildActivity(LauncherActivity.class).setup().get();

    private static MediaRecorder recorderOf(AudioRecorder audioRecorder) {
        try {
            // A reflection error is turned into an AssertionError, so the test fails with its
            // cause and callers need not declare checked exceptions.
            Field field = AudioRecorder.class.getDeclaredField("mediaRecorder");
            field.setAccessible(true);
            return (MediaRecorder) field.get(audioRecorder);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void aRecorderPreparedAheadIsReleasedWhenTheTakeStarts() throws Exception {
        AudioRecorder audioRecorder = new AudioRecorder(activity);
        audioRecorder.prepareRecorder("Memo_5001");
        // This reference is kept so the test can tell the prepared recorder from the one that ends
        // up recording, and can check afterwards that it was released.
        MediaRecorder prepared = recorderOf(audioRecorder);

        audioRecorder.startRecording("Memo_5001");
        assertTrue(TestApp.idleUntil(() -> recorderOf(audioRecorder) != prepared
                && shadowOf(recorderOf(audioRecorder)).getState() == ShadowMediaRecorder.STATE_RECORDING, 10000));
        assertEquals(ShadowMediaRecorder.STATE_RELEASED, shadowOf(prepared).getState());
    }

    @Test
    public void aMemoIsFetchedForPlayingWithoutAListener() throws Exception {
        BackendServer server = TestApp.startServer();
        try {
            File saved = new File(activity.getCacheDir(), "Memo_5001.mp3");
            // Any served file will do, here an image. Both listeners are null, so the download
            // must finish with no one to notify.
            new AudioPlayer(activity).startPlayAudio(0, server.url() + "images/parcel.png", saved.getAbsolutePath(), null, null);
            assertTrue(TestApp.idleUntil(() -> saved.length() > 0, 10000));
        } finally {
            server.stop();
        }
    }
}
