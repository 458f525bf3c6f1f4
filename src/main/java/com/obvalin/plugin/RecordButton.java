/*
 * Turns raw touch events on an image button into the recording calls of a RecordView: press
 * starts, each move passes the horizontal offset from the press point, release ends, and a
 * cancelled gesture cancels. Without a RecordView, or while disabled, it acts as an ordinary image
 * view.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * Hold-to-record button: pressing starts a recording in its {@link RecordView}, sliding left
 * cancels it and releasing ends it.
 */
public class RecordButton extends AppCompatImageView {

    private RecordView recordView;
    /**
     * Screen x where the press began; each move is measured against it.
     */
    private float downX;

    public RecordButton(Context context) {
        super(context);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setRecordView(RecordView recordView) {
        this.recordView = recordView;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (recordView == null || !isEnabled()) {
            return super.onTouchEvent(event);
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // getRawX is used because RecordView translates the button while it slides, so a
                // view-relative x would move with it.
                downX = event.getRawX();
                // Keeps a scrolling parent from taking over the gesture while recording.
                getParent().requestDisallowInterceptTouchEvent(true);
                recordView.onActionDown(this);
                return true;
            case MotionEvent.ACTION_MOVE:
                // dx is negative when sliding left; pressed at 500 and now at 380 gives -120.
                recordView.onActionMove(this, event.getRawX() - downX);
                return true;
            case MotionEvent.ACTION_UP:
                recordView.onActionUp(this);
                // performClick keeps accessibility click handling working for this touch handler.
                performClick();
                return true;
            case MotionEvent.ACTION_CANCEL:
                // ACTION_CANCEL arrives when the gesture is taken away, and it is treated as
                // cancelling the recording, not finishing it.
                recordView.cancel(this);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }
}
