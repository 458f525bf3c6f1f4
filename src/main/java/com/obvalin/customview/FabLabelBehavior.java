package com.obvalin.customview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

/**
 * The word beside a floating action button, which holds no text: laid out at its anchor (the
 * button) and shown only while the button shows, whichever way the screen shows or hides it.
 */
public class FabLabelBehavior extends CoordinatorLayout.Behavior<View> {

    public FabLabelBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onLayoutChild(CoordinatorLayout parent, View label, int layoutDirection) {
        View button = parent.findViewById(((CoordinatorLayout.LayoutParams) label.getLayoutParams()).getAnchorId());
        label.setVisibility(button != null && button.getVisibility() == View.VISIBLE ? View.VISIBLE : View.INVISIBLE);
        return false;
    }
}
