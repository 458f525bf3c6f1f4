package com.obvalin.utility;

import android.view.View;
import android.widget.TextView;

/**
 * Small helpers for changing several views at once.
 */
public final class ViewUtils {

    private ViewUtils() {
    }

    public static void show(View... views) {
        setVisibility(View.VISIBLE, views);
    }

    public static void hide(View... views) {
        setVisibility(View.GONE, views);
    }

    private static void setVisibility(int visibility, View... views) {
        if (views == null) return;
        for (View view : views) {
            if (view != null) view.setVisibility(visibility);
        }
    }

    /**
     * Sets the padding, given in dp.
     */
    public static void setPadding(View view, int leftDp, int topDp, int rightDp, int bottomDp) {
        if (view == null) return;
        view.setPadding(Utils.dpToPx(view.getContext(), leftDp), Utils.dpToPx(view.getContext(), topDp),
                Utils.dpToPx(view.getContext(), rightDp), Utils.dpToPx(view.getContext(), bottomDp));
    }

    /**
     * Sets the compound drawables (resource ids, 0 for none) on every given view.
     */
    public static void setCompoundDrawables(int left, int top, int right, int bottom, TextView... views) {
        if (views == null) return;
        for (TextView view : views) {
            if (view != null) view.setCompoundDrawablesWithIntrinsicBounds(left, top, right, bottom);
        }
    }
}
