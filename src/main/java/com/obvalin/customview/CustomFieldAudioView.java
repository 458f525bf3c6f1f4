/*
 * Builds and runs one audio custom field on the task details screen, where the user records a
 * clip, plays it back with a seek bar, uploads it or deletes it. render binds a CustomField to the
 * inflated layout, parses its stored value and shows either the recorder panel or the player
 * panel. From then on the RecordView listener drives recording, saving and uploading, while the
 * delete icon and the play button drive deletion and playback. Recording and playback share one
 * local file named from the field label and the task's job id, and updateCustomField keeps the
 * field's fleet data and data equal. When AppManager reports that caching is needed, uploads and
 * deletions go to Realm instead of the server, and some failed requests fall back to the same
 * path; render must run before any recording, playback or upload, because those read mCustomField.
 */
package com.obvalin.customview;

import android.Manifest;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.google.android.material.snackbar.Snackbar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.listener.OnAudioListener;
import com.obvalin.listener.OnRecordListener;
import com.obvalin.model.AddAudioItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.plugin.AudioPlayer;
import com.obvalin.plugin.AudioRecorder;
import com.obvalin.plugin.RecordButton;
import com.obvalin.plugin.RecordView;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.io.File;
import java.util.ArrayList;
import java.util.concurrent.TimeUnit;

public class CustomFieldAudioView implements CustomField.Listener {
    /**
     * Upper bound in kilobytes, checked by isFileSizeValid with a strict less-than: a 4499 KB
     * recording is uploaded, while one of 4500 KB or more is refused with the too-large snackbar.
     */
    private static final int AUDIO_SIZE = 4500;
    private final TaskDetailsActivity mActivity;
    private final String TAG = CustomFieldAudioView.class.getName();
    private View view;
    private RelativeLayout rlAudioPlayer, rlAudioRecorder, rlAudioUploading;
    private View ivDeleteAudio;
    private RecordButton mRecordButton;
    private RecordView mRecordView;
    private TextView tvCustomFieldLabel, tvRequired, tvAudioTimer;
    private SeekBar sbAudioProgress;
    private Task mCurrentTask;
    private CustomField mCustomField;
    private ImageButton ibStartPlayer;
    private AudioRecorder mAudioRecorder;
    private Handler handler;
    private Runnable mRunnable;
    private RelativeLayout llAudio;
    private LinearLayout llParentLayout;
    private AudioPlayer mAudioPlayer;
    /**
     * Counts automatic re-uploads after transient failures; it is set back to 0 on success, on a
     * cached save and when the retries give up.
     */
    private int uploadRetries = 0;
    private Snackbar mSnackbar;
    /**
     * Millisecond position where the next playback starts; stopAudioPlayer(false) stores the
     * current position here so playback can resume, and stopAudioPlayer(true) sets it back to 0.
     */
    private int playerCurrentPosition = 0;
    /**
     * Holds the current audio value and its upload event for getStatus; each render call replaces
     * it with a new item.
     */
    private AddAudioItem addAudioItem;
    private boolean isPermissionCheck;

    /**
     * Keeps the task object returned at construction. init must run first, because setDefault and
     * setListener use the views it looks up; setDefault also gives the play button the int tag
     * that its click handler casts.
     */
    public CustomFieldAudioView(TaskDetailsActivity mActivity) {
        this.mActivity = mActivity;
        this.mCurrentTask = mActivity.getCurrentTask();
        this.view = LayoutInflater.from(mActivity).inflate(R.layout.layout_custom_field_audio, null);
        init();
        setDefault();
        setListener();
    }

    /**
     * Wires the record gestures, the delete icon and the play/pause button; every handler first
     * reports this field's position to the activity.
     */
    private void setListener() {
        mRecordView.setOnRecordListener(new OnRecordListener() {
            @Override
            public void onStart() {
                Log.e("RecordView", "onStart");
                // Each handler records this field's index in the task before acting, so the
                // activity knows which custom field the event belongs to; indexOf gives -1 if
                // mCustomField is not in the list.
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                startRecording();
                // Recording starts before the activity stops any other player, so the gesture is
                // answered without waiting on playback teardown.
                mActivity.stopPlayer();
            }

            @Override
            public void onCancel() {
                Log.e("RecordView", "onCancel");
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                showRecorder();
                stopRecording();
            }

            @Override
            public void onFinish(long time) {
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                String recordTime = getHumanTimeText(time);
                Log.e("RecordView", "onFinish");
                Log.e("RecordTime", recordTime);
                // showPlayer runs before saveRecorder, so the player panel appears even when
                // saveRecorder returns early because of a missing permission or no network.
                showPlayer();
                saveRecorder();
            }

            @Override
            public void onLessThanSecond() {
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                Log.e("RecordView", "onLessThanSecond");
                showRecorder();
            }
        });

        ivDeleteAudio.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                new OptionsDialog.Builder(mActivity)
                        .message(R.string.delete_this_audio_text)
                        .listener(new OptionsDialog.Listener() {
                            @Override
                            public void performPositiveAction(int requestCode, Bundle data) {
                                // The recorder panel is shown before deleteAudio runs, so it stays
                                // visible even if deleteAudio returns early for lack of network or
                                // cache.
                                showRecorder();
                                deleteAudio();
                            }

                            @Override
                            public void performNegativeAction(int requestCode, Bundle data) {

                            }
                        }).build().show();
            }
        });

        ibStartPlayer.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CustomFieldAudioView.this.mActivity.setCustomFieldPosition(mCurrentTask.getFields().getCustom_field().indexOf(mCustomField));
                // The tag is the drawable id set by stopAudioPlayer or onMediaPlayerStarted; the
                // pause icon means playback is running, so this click pauses and keeps the
                // position instead of resetting it.
                if ((int) ibStartPlayer.getTag() == R.drawable.ic_pause) {
                    stopAudioPlayer(false);
                } else {
                    // Other players in the activity are stopped before this clip starts.
                    mActivity.stopPlayer();
                    startAudioPlayer();
                }
            }
        });
    }

    /**
     * Finishes a recording and sends it on: the recorder writes the file named by getUniqueId, and
     * the upload reads the same file through getAudioFilePath. Without network or cache the method
     * returns after saving, so the file stays on disk but is not uploaded.
     */
    private void saveRecorder() {
        if (!checkPermission())
            return;
        getAudioRecorder().stopRecording(getUniqueId());
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity))
            return;
        // Any running playback is stopped and reset before the new file replaces it.
        stopAudioPlayer(true);
        uploadCustomFieldAudio(getAudioFilePath());
    }

    private void startRecording() {
        if (!checkPermission())
            return;
        getAudioRecorder().startRecording(getUniqueId());
    }

    private void stopRecording() {
        if (!checkPermission())
            return;
        getAudioRecorder().stopRecording(getUniqueId());
    }

    /**
     * Plays from playerCurrentPosition, passing both the field's fleet data and the local file
     * path to the player. The callbacks move the view between loading, playing and stopped states,
     * and each one goes through runOnUiThread so the views are changed on the UI thread.
     */
    private void startAudioPlayer() {
        if (!checkPermission())
            return;
        Log.e(TAG, "Start Player");
        getAudioPlayer().startPlayAudio(
                playerCurrentPosition,
                mCustomField.getFleet_data(),
                getAudioFilePath(),
                new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mediaPlayer) {
                        stopAudioPlayer(true);
                    }
                },
                new OnAudioListener() {
                    @Override
                    public void onStartListener() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                rlAudioUploading.setVisibility(View.VISIBLE);
                                ibStartPlayer.setVisibility(View.GONE);
                            }
                        });
                    }

                    @Override
                    public void onMediaPlayerStarted() {
                        mActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                ibStartPlayer.setImageResource(R.drawable.ic_pause);
                                // The tag must change together with the icon, because the click
                                // handler decides between pause and play from the tag alone.
                                ibStartPlayer.setTag(R.drawable.ic_pause);
                                ibStartPlayer.setVisibility(View.VISIBLE);
                                rlAudioUploading.setVisibility(View.GONE);
                                setAudioProgress();
                            }
                        });
                    }

                    @Override
                    public void onStatusListener(boolean isForegroundActive) {
                        // Playback not started because the app is not in the foreground is
                        // treated as the end of playback and resets the progress.
                        if (!isForegroundActive) {
                            mActivity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    stopAudioPlayer(true);
                                }
                            });
                        }
                    }
                });
    }

    /**
     * Returns the controls to the stopped state: loading indicator hidden, play icon and tag set,
     * progress loop removed and player stopped. resetProgress true clears the seek bar and timer;
     * false keeps the seek bar where it is and saves the position for the next start.
     */
    public void stopAudioPlayer(boolean resetProgress) {
        Log.e(TAG, "Stop Player");
        rlAudioUploading.setVisibility(View.GONE);
        ibStartPlayer.setVisibility(View.VISIBLE);
        ibStartPlayer.setImageResource(R.drawable.ic_play);
        ibStartPlayer.setTag(R.drawable.ic_play);
        // Without this, the progress runnable would keep reposting itself and updating the seek
        // bar after playback stops.
        if (handler != null)
            handler.removeCallbacks(mRunnable);
        getAudioPlayer().stopPlay();

        if (resetProgress) {
            sbAudioProgress.setProgress(0);
            playerCurrentPosition = 0;
            tvAudioTimer.setText(R.string.initial_timer_state);
        } else {
            // For example, pausing at 7300 ms shows "00:07" and the next play resumes from 7300
            // ms.
            playerCurrentPosition = getAudioPlayer().getCurrentPosition();
            tvAudioTimer.setText(getHumanTimeText(playerCurrentPosition));
        }
    }

    /**
     * Returns this wrapper, not the Android view; the inflated View comes from render.
     */
    @Override
    public Object getView() {
        return this;
    }

    /**
     * Binds a field to the view and returns the inflated layout. The stored value may be a JSON
     * array of strings, of which only the first entry is used, or a plain value that is not valid
     * JSON, which is wrapped as a single entry.
     */
    public View render(CustomField customField) {
        mCustomField = customField;
        mCustomField.setListener(this);
        String fleet_data = Utils.assign(customField.getFleet_data(), customField.getData());
        // "Required" shows only for a mandatory field with no stored value on a task in progress.
        tvRequired.setVisibility((mCurrentTask.isInProgress() && customField.isMandatory() && fleet_data.isEmpty()) ? View.VISIBLE : View.GONE);
        tvCustomFieldLabel.setText(customField.getLabelName(mActivity));
        tvRequired.setText(Restring.getString(mActivity, R.string.required));
        ArrayList<String> fleetdataVal;
        // Gson returns null for empty text, so an empty value falls through to the recorder branch
        // instead of reaching the catch.
        try {
            fleetdataVal = new Gson().fromJson(fleet_data, new TypeToken<ArrayList<String>>() {
            }.getType());
        } catch (Exception e) {
            fleetdataVal = new ArrayList<>();
            fleetdataVal.add(fleet_data);
        }
        addAudioItem = new AddAudioItem();
        if (fleetdataVal != null && !fleetdataVal.isEmpty()) {
            addAudioItem.setAudio(fleetdataVal.get(0));
            addAudioItem.setEvent(Constants.ActionEvent.NONE);
            // Both fleet data and data are overwritten with the first entry, so a JSON array value
            // is flattened to a single string from here on.
            mCustomField.setFleet_data(addAudioItem.getAudio());
            mCustomField.setData(addAudioItem.getAudio());
            showPlayer();
        } else {
            mCustomField.setFleet_data("");
            showRecorder();
        }
        // Editable tasks show the audio block. A read-only task that has audio keeps the player
        // but hides the delete icon; INVISIBLE keeps its space. A read-only task without audio
        // hides the whole block. showPlayer and showRecorder run at once when render is on the UI
        // thread, so the player's visibility is already set by this point.
        if (mCurrentTask.isEditable())
            llAudio.setVisibility(View.VISIBLE);
        else if (rlAudioPlayer.getVisibility() == View.VISIBLE) {
            ivDeleteAudio.setVisibility(View.INVISIBLE);
        } else
            llAudio.setVisibility(View.GONE);

        // The 16 dp bottom padding replaces the space the hidden audio block would have taken.
        if (llAudio.getVisibility() == View.GONE)
            llParentLayout.setPadding(0, 0, 0, Utils.dpToPx(mActivity, 16));
        return view;
    }

    /**
     * Before render has created an item, the status is NONE.
     */
    @Override
    public Constants.ActionEvent getStatus() {
        if (null != addAudioItem) {
            return addAudioItem.getEvent();
        }
        return Constants.ActionEvent.NONE;
    }

    /**
     * Only swaps the field reference; the views are not redrawn, and the listener registered in
     * render stays on the earlier field.
     */
    @Override
    public void reflect(CustomField customField) {
        mCustomField = customField;
    }

    private void showPlayer() {
        // runOnUiThread runs the block at once on the UI thread and posts it otherwise, so this is
        // safe to call from player or network callbacks.
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.VISIBLE);
                rlAudioRecorder.setVisibility(View.GONE);
            }
        });
    }

    private void showRecorder() {
        mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                rlAudioPlayer.setVisibility(View.GONE);
                rlAudioRecorder.setVisibility(View.VISIBLE);
            }
        });
    }

    private void init() {
        mRecordView = view.findViewById(R.id.record_view);
        rlAudioPlayer = view.findViewById(R.id.rlAudioPlayer);
        rlAudioRecorder = view.findViewById(R.id.rlAudioRecorder);
        mRecordButton = view.findViewById(R.id.recordBtn);
        ivDeleteAudio = view.findViewById(R.id.ivDeleteAudio);
        ibStartPlayer = view.findViewById(R.id.ibStartPlayer);
        sbAudioProgress = view.findViewById(R.id.sbAudioProgress);
        tvAudioTimer = view.findViewById(R.id.tvAudioTimer);
        tvRequired = view.findViewById(R.id.tvRequired);
        rlAudioUploading = view.findViewById(R.id.rlAudioUpload);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        llAudio = view.findViewById(R.id.llAudio);
        llParentLayout = view.findViewById(R.id.llParentLayout);

        // Links the button to the RecordView so its gestures produce the OnRecordListener events
        // set in setListener.
        mRecordButton.setRecordView(mRecordView);
    }

    /**
     * Puts the controls into the stopped state, which also sets the play button's first tag.
     */
    private void setDefault() {
        stopAudioPlayer(true);
        Utils.setVisibility(View.GONE, rlAudioUploading);
        Utils.setVisibility(View.VISIBLE, ibStartPlayer);
    }

    /**
     * Clears the field and removes the clip locally and on the server, or queues the removal in
     * Realm. The old value is captured first, because updateCustomField("") erases it and both the
     * request and the Realm record need it.
     */
    private void deleteAudio() {
        if (!AppManager.getInstance().isNetworkOrCacheEnable(mActivity))
            return;
        AppManager.getInstance().logFirebaseEvent("delete_custom_field_audio");
        final String data = Utils.assign(mCustomField.getFleet_data());
        updateCustomField("");
        stopAudioPlayer(true);
        // The field is empty now, so "required" shows for a mandatory field of a task in progress.
        tvRequired.setVisibility((mCurrentTask.isInProgress() && mCustomField.isMandatory()) ? View.VISIBLE : View.GONE);
        // The local file is deleted right away, before the server answers.
        Utils.deleteFile(new File(getAudioFilePath()));
        // In cache mode the removal is recorded in Realm as a "delete" entry for later processing,
        // and no request is sent.
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
            com.obvalin.utility.Log.e(TAG, "Delete" + data + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
            RealmOperations.deleteAudio(mActivity, data, Utils.assign(mCustomField.getLabel()), "delete", Utils.assign(mCurrentTask.getJob_id()), data);
            RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mCustomField.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .add("status", "delete")
                    .add("data", data)
                    .build();

            RestClient.getApiInterface(mActivity).updateCustomFields(Dependencies.getStringLocale(mActivity), params.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(mActivity, false, true) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                        }

                        @Override
                        public void failure(APIError error) {

                            // A failure whose status code calls for caching is handled like cache
                            // mode; any other failure restores the old value, hides "required" and
                            // shows the player again, so the field matches what the server still
                            // holds.
                            if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                                updateCustomField("");
                                RealmOperations.updateTaskIfExist(mActivity, mCurrentTask);
                                RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                                Log.e(TAG, "Delete" + data + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
                                RealmOperations.deleteAudio(mActivity, data, Utils.assign(mCustomField.getLabel()), "delete", Utils.assign(mCurrentTask.getJob_id()), data);
                            } else {
                                updateCustomField(data);
                                tvRequired.setVisibility(View.GONE);
                                showPlayer();
                            }
                        }
                    });
        }
    }

    /**
     * Sets both copies of the value together so they never differ.
     */
    private void updateCustomField(String data) {
        mCustomField.setFleet_data(data);
        mCustomField.setData(data);
    }

    /**
     * Formats milliseconds as minutes and seconds: 125000 ms gives 2 minutes and 125 − 120 = 5
     * seconds, so "02:05". Minutes are not wrapped at an hour, so 3725000 ms gives "62:05".
     */
    private String getHumanTimeText(long milliseconds) {
        return String.format("%02d:%02d",
                TimeUnit.MILLISECONDS.toMinutes(milliseconds),
                TimeUnit.MILLISECONDS.toSeconds(milliseconds) -
                        TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(milliseconds)));
    }

    /**
     * Uploads the recorded file or, in cache mode, records it for later. The delete icon is
     * disabled while the event is UPLOADING and is enabled again on every path that ends the
     * attempt.
     */
    private void uploadCustomFieldAudio(final String path) {
        File file = new File(path);
        Log.e(TAG, "File Size :: " + Utils.getFileSizeInKB(file));
        if (!isFileSizeValid(file)) {
            startSnackbar();
            return;
        }
        ivDeleteAudio.setEnabled(false);
        AppManager.getInstance().logFirebaseEvent("add_custom_field_audio");
        rlAudioUploading.setVisibility(View.VISIBLE);
        ibStartPlayer.setVisibility(View.GONE);
        tvRequired.setVisibility(View.GONE);
        addAudioItem.setEvent(Constants.ActionEvent.UPLOADING);
        // In cache mode the local path becomes the field value and the event is marked
        // SUCCESSFULLY_UPLOADED even though nothing has been sent yet.
        if (AppManager.getInstance().isCachingRequired(mActivity)) {
            mCustomField.setNeedsUpdate(false);
            addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
            RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
            Log.e(TAG, "Insert" + path + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
            RealmOperations.insertAudio(mActivity, mCustomField.getLabel(), "audio_added", mCurrentTask.getJob_id(), path, path);
            uploadRetries = 0;
            updateCustomField(path);
            rlAudioUploading.setVisibility(View.GONE);
            ibStartPlayer.setVisibility(View.VISIBLE);
            ivDeleteAudio.setEnabled(true);
        } else {
            MultipartParams params = new MultipartParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(mActivity))
                    .add("custom_field_label", mCustomField.getLabel())
                    .add("job_id", mCurrentTask.getJob_id())
                    .addFile("custom_audio", file)
                    .build();

            RestClient.getApiInterface(mActivity).updateCustomFields(Dependencies.getStringLocale(mActivity), params.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(mActivity, false, false) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            uploadRetries = 0;
                            // On success the field stores the server's returned data in place of
                            // the local path.
                            updateCustomField(commonResponse.getData());
                            AppManager.getInstance().logFirebaseEvent("audio_successfully_uploaded");
                            rlAudioUploading.setVisibility(View.GONE);
                            ibStartPlayer.setVisibility(View.VISIBLE);
                            addAudioItem.setAudio(commonResponse.getData());
                            addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                            ivDeleteAudio.setEnabled(true);
                        }

                        @Override
                        public void failure(APIError error) {

                            // Failures whose status code calls for caching take the same path as
                            // cache mode and store the local path.
                            if (AppManager.getInstance().isCachingRequired(mActivity, error.getStatusCode())) {
                                RealmOperations.updateRealmDatabase(mActivity, mCurrentTask);
                                Log.e(TAG, "Insert" + path + " " + mCustomField.getLabel() + " " + mCurrentTask.getJob_id());
                                RealmOperations.insertAudio(mActivity, mCustomField.getLabel(), "audio_added", mCurrentTask.getJob_id(), path, path);
                                rlAudioUploading.setVisibility(View.GONE);
                                updateCustomField(path);
                                ibStartPlayer.setVisibility(View.VISIBLE);
                                addAudioItem.setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                                ivDeleteAudio.setEnabled(true);
                            } else {
                                // Retry a limited number of times on transient request errors
                                if (uploadRetries < 5 && (error.getStatusCode() == Codes.StatusCode.NONE.getStatusCode() || error.getStatusCode() == Codes.StatusCode.REQUEST_ERROR.getStatusCode())) {
                                    AppManager.getInstance().logFirebaseEvent("audio_upload_failed");
                                    uploadRetries++;
                                    uploadCustomFieldAudio(path);
                                } else {
                                    uploadRetries = 0;
                                    rlAudioUploading.setVisibility(View.GONE);
                                    ibStartPlayer.setVisibility(View.VISIBLE);
                                    ivDeleteAudio.setEnabled(true);
                                    Utils.snackBar(mActivity, Restring.getString(mActivity, R.string.failed_to_upload), 0);
                                    // "Required" is shown again only if the field still holds no
                                    // value, because a failed re-upload leaves an earlier value in
                                    // place.
                                    tvRequired.setVisibility((mCurrentTask.isInProgress() && mCustomField.isMandatory() && mCustomField.getFleet_data().isEmpty()) ? View.VISIBLE : View.GONE);
                                }
                            }
                        }
                    });
        }
    }

    /**
     * Shows a centred error snackbar on this field's view when the recording is too large to
     * upload.
     */
    private void startSnackbar() {
        mSnackbar = Snackbar
                .make(view, Restring.getString(mActivity, R.string.file_size_is_too_large), Snackbar.LENGTH_SHORT)
                .setDuration(2000);
        View snackbarView = mSnackbar.getView();
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setMaxLines(3);
        textView.setGravity(Gravity.CENTER_HORIZONTAL);
        // setTextAlignment exists only from API 17, hence the version check; gravity gives the
        // centring on older devices.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            textView.setTextAlignment(View.TEXT_ALIGNMENT_CENTER);
        }
        textView.setTextAppearance(mActivity, R.style.CustomTextAppearance_Light);
        textView.setTextColor(ContextCompat.getColor(mActivity, R.color.white));
        snackbarView.setBackgroundColor(ContextCompat.getColor(mActivity, R.color.snackbar_bg_color_error));
        mSnackbar.show();
    }

    private void stopSnackbar() {
        if (mSnackbar != null)
            mSnackbar.dismiss();
    }

    /**
     * One fixed path per field and task, so each new recording replaces the previous file: for a
     * label "note" and job id 42, the file is note_42.mp3 in the audio directory.
     */
    private String getAudioFilePath() {
        return Utils.getDirectory(Constants.FileType.AUDIO_FILE) + File.separator + getUniqueId() + ".mp3";
    }

    /**
     * The recorder is created lazily and then reused, so start and stop calls go to the same
     * instance.
     */
    private AudioRecorder getAudioRecorder() {
        if (null == mAudioRecorder) {
            mAudioRecorder = new AudioRecorder(mActivity);
        }
        return mAudioRecorder;
    }

    private boolean isFileSizeValid(File file) {
        return Utils.getFileSizeInKB(file) < AUDIO_SIZE;
    }

    /**
     * Recording, saving and playback all stop early when this returns false.
     */
    private boolean checkPermission() {
        String[] mPermission = {
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.RECORD_AUDIO};
        if (!AppManager.getInstance().askUserToGrantPermission(mActivity, mPermission, null, 7)) {
            return false;
        }
        return true;
    }

    /**
     * Depends on mCustomField, so it cannot be used before render has set the field.
     */
    private String getUniqueId() {
        return mCustomField.getLabel() + "_" + mCurrentTask.getJob_id();
    }

    /**
     * The player is created lazily and reset once when it is created; it is public so callers
     * outside this view can control it.
     */
    public AudioPlayer getAudioPlayer() {
        if (null == mAudioPlayer) {
            mAudioPlayer = new AudioPlayer(mActivity);
            mAudioPlayer.reset();
        }
        return mAudioPlayer;
    }

    /**
     * Sets the seek bar's maximum to the clip duration, so seek bar values and player positions
     * use the same milliseconds. Any earlier progress loop is removed first, so only one loop
     * updates the views.
     */
    private void setAudioProgress() {
        Log.e(TAG, "Duration :: " + getAudioPlayer().getDuration());
        sbAudioProgress.setMax(getAudioPlayer().getDuration());
        if (handler != null && mRunnable != null)
            handler.removeCallbacks(mRunnable);
        handler = new Handler();
        mRunnable = new Runnable() {
            @Override
            public void run() {
                sbAudioProgress.setProgress(getAudioPlayer().getCurrentPosition());
                tvAudioTimer.setText(getHumanTimeText(getAudioPlayer().getCurrentPosition()));
                // A zero delay reposts the runnable on every pass of the main message loop until
                // stopAudioPlayer or the next setAudioProgress removes it.
                handler.postDelayed(mRunnable, 0);
            }
        };
        handler.postDelayed(mRunnable, 0);
        sbAudioProgress.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only drags by the user seek the player; the changes made by the progress loop
                // are ignored, so they do not feed back into the player.
                if (fromUser) {
                    getAudioPlayer().setCurrentPosition(progress);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });
    }
}
