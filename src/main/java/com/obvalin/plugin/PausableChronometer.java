package com.obvalin.plugin;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A ride timer shown as hh:mm:ss. It counts on from {@link #elapsedTime} (the time already
 * elapsed, in ms), so a ride resumed later continues from where it was; it pauses while the view
 * is detached and resumes when attached again. Every tick tells the listener.
 */
public class PausableChronometer extends AppCompatTextView {

    private static final long TICK_MS = 1000;

    /**
     * Time already elapsed, in milliseconds; set before {@link #start()} to resume from it.
     */
    public long elapsedTime;

    private Listener listener;
    private boolean running;
    private boolean attached;
    private long lastTickAt;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            long now = SystemClock.elapsedRealtime();
            elapsedTime += now - lastTickAt;
            lastTickAt = now;
            updateText();
            if (listener != null) {
                listener.updateFare();
            }
            handler.postDelayed(this, TICK_MS);
        }
    };

    public PausableChronometer(Context context) {
        super(context);
    }

    public PausableChronometer(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public PausableChronometer(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Starts (or restarts) counting from the current {@link #elapsedTime}.
     */
    public void start() {
        running = true;
        updateText();
        scheduleTicks();
    }

    private void scheduleTicks() {
        handler.removeCallbacks(tick);
        if (running && attached) {
            lastTickAt = SystemClock.elapsedRealtime();
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void updateText() {
        long totalSeconds = elapsedTime / 1000;
        long hours = totalSeconds / 3600;
        long minutes = (totalSeconds % 3600) / 60;
        long seconds = totalSeconds % 60;
        setText(pad(hours) + ":" + pad(minutes) + ":" + pad(seconds));
    }

    private static String pad(long value) {
        return value < 10 ? "0" + value : "" + value;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        scheduleTicks();
    }

    @Override
    protected void onDetachedFromWindow() {
        attached = false;
        handler.removeCallbacks(tick);
        super.onDetachedFromWindow();
    }

    public interface Listener {
        /**
         * Called once a second while the timer runs.
         */
        void updateFare();
    }
}
