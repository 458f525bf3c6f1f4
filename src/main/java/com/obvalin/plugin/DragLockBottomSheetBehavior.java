/*
 * A bottom-sheet behavior that ignores the user. Touch events and nested scrolls are refused, so
 * the sheet cannot be dragged, and any change of state must come from code through the inherited
 * BottomSheetBehavior methods.
 */
package com.obvalin.plugin;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.google.android.material.bottomsheet.BottomSheetBehavior;

class DragLockBottomSheetBehavior<V extends View> extends BottomSheetBehavior<V> {

    public DragLockBottomSheetBehavior() {
        super();
    }

    public DragLockBottomSheetBehavior(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean onInterceptTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        // Returning false from both touch hooks means the sheet never takes the gesture, leaving
        // it to the views inside.
        return false;
    }

    @Override
    public boolean onTouchEvent(CoordinatorLayout parent, V child, MotionEvent event) {
        return false;
    }

    @Override
    public boolean onNestedPreFling(CoordinatorLayout coordinatorLayout, V child, View target, float velocityX, float velocityY) {
        return false;
    }

    @Override
    public void onNestedPreScroll(CoordinatorLayout coordinatorLayout, V child, View target, int dx, int dy, int[] consumed) {

    }

    @Override
    public void onStopNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild) {

    }

    /**
     * Returning false opts out of nested scrolling, so CoordinatorLayout does not call this
     * behavior's other nested-scroll hooks for that scroll.
     */
    @Override
    public boolean onStartNestedScroll(CoordinatorLayout coordinatorLayout, V child, View directTargetChild, View target, int nestedScrollAxes) {
        return false;
    }
}
