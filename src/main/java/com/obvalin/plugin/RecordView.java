package com.obvalin.plugin;

import android.content.Context;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.Chronometer;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.listener.OnRecordListener;

/**
 * The recording strip driven by a {@link RecordButton}: while the button is held it shows a
 * running counter and a "slide to cancel" hint. Releasing after at least one second finishes the
 * recording, releasing sooner reports it as too short, and sliding the button far enough to the
 * left (a third of this view's width) cancels it.
 */
public class RecordView extends LinearLayout {

    private static final long MIN_RECORD_MS = 1000;
    private static final int MIN_CANCEL_DISTANCE_DP = 80;

    private OnRecordListener onRecordListener;
    private Chronometer counterTime;
    private TextView slideToCancel;
    private long startTime;
    private boolean recording;

    public RecordView(Context context) {
        super(context);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);

        counterTime = new Chronometer(context);
        LayoutParams counterParams = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        addView(counterTime, counterParams);

        slideToCancel = new TextView(context);
        slideToCancel.setText(R.string.record_slide_to_cancel);
        slideToCancel.setGravity(Gravity.CENTER);
        LayoutParams hintParams = new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f);
        addView(slideToCancel, hintParams);

        hideRecordingViews();
    }

    public void setOnRecordListener(OnRecordListener onRecordListener) {
        this.onRecordListener = onRecordListener;
    }

    private void showRecordingViews() {
        counterTime.setVisibility(View.VISIBLE);
        slideToCancel.setVisibility(View.VISIBLE);
        counterTime.setBase(SystemClock.elapsedRealtime());
        counterTime.start();
    }

    private void hideRecordingViews() {
        counterTime.stop();
        counterTime.setVisibility(View.INVISIBLE);
        slideToCancel.setVisibility(View.INVISIBLE);
    }

    private float cancelDistance() {
        float minimum = MIN_CANCEL_DISTANCE_DP * getResources().getDisplayMetrics().density;
        return Math.max(minimum, getWidth() / 3f);
    }

    /**
     * The button was pressed: a recording starts.
     */
    void onActionDown(RecordButton button) {
        recording = true;
        startTime = SystemClock.elapsedRealtime();
        showRecordingViews();
        if (onRecordListener != null) {
            onRecordListener.onStart();
        }
    }

    /**
     * The held button moved dx pixels horizontally from where it was pressed.
     */
    void onActionMove(RecordButton button, float dx) {
        if (!recording) {
            return;
        }
        if (-dx >= cancelDistance()) {
            cancel(button);
        } else {
            button.setTranslationX(Math.min(0f, dx));
        }
    }

    /**
     * The button was released.
     */
    void onActionUp(RecordButton button) {
        if (!recording) {
            return;
        }
        recording = false;
        long recordTime = SystemClock.elapsedRealtime() - startTime;
        button.setTranslationX(0f);
        hideRecordingViews();
        if (onRecordListener == null) {
            return;
        }
        if (recordTime < MIN_RECORD_MS) {
            onRecordListener.onLessThanSecond();
        } else {
            onRecordListener.onFinish(recordTime);
        }
    }

    /**
     * The gesture was taken away from the button, or slid past the cancel distance.
     */
    void cancel(RecordButton button) {
        if (!recording) {
            return;
        }
        recording = false;
        button.setTranslationX(0f);
        hideRecordingViews();
        if (onRecordListener != null) {
            onRecordListener.onCancel();
        }
    }
}
