/*
 * Draws a list of tags as rounded TextViews that flow left to right and wrap onto new rows.
 * setTags rebuilds every child from scratch, and setTagTextColor recolours the current children as
 * well as any added later. onMeasure and onLayout use the same wrap rule: a tag starts a new row
 * only when the row already holds a tag and the tag would pass the right edge. This keeps the
 * measured size and the placed positions in step, and a single tag wider than the view stays on a
 * row of its own.
 */
package com.brivevik.agent.Util;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * Shows tags as coloured rounded labels, filling each row and wrapping to the next.
 */
public class TagContainerLayout extends ViewGroup {

    /**
     * Defaults to white text; setTagTextColor changes it for current and future tags.
     */
    private int tagTextColor = Color.WHITE;
    /**
     * Space of 6dp between tags in a row and between rows; the padding field is each tag's inner
     * horizontal padding of 8dp, halved vertically.
     */
    private final int spacing;
    private final int padding;

    public TagContainerLayout(Context context) {
        this(context, null);
    }

    public TagContainerLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        spacing = dp(6);
        padding = dp(8);
    }

    public void setTagTextColor(int color) {
        tagTextColor = color;
        // Every child is cast to TextView, which holds because setTags adds only TextViews.
        for (int i = 0; i < getChildCount(); i++) {
            ((TextView) getChildAt(i)).setTextColor(color);
        }
    }

    public void removeAllTags() {
        removeAllViews();
    }

    /**
     * Replaces the tags; colors.get(i) is the background of tags.get(i), and a tag with no colour
     * gets a grey one.
     */
    public void setTags(List<String> tags, List<Integer> colors) {
        removeAllViews();
        if (tags == null) {
            return;
        }
        for (int i = 0; i < tags.size(); i++) {
            TextView tag = new TextView(getContext());
            tag.setText(tags.get(i));
            tag.setTextColor(tagTextColor);
            tag.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            tag.setPadding(padding, padding / 2, padding, padding / 2);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(dp(12));
            // A missing colours list, or one shorter than tags, leaves the remaining tags grey.
            background.setColor(colors != null && i < colors.size() ? colors.get(i) : Color.GRAY);
            tag.setBackground(background);
            addView(tag, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // With an unspecified width, maxWidth is unbounded and all tags stay on one row.
        int maxWidth = widthMode == MeasureSpec.UNSPECIFIED ? Integer.MAX_VALUE
                : MeasureSpec.getSize(widthMeasureSpec) - getPaddingLeft() - getPaddingRight();
        int x = 0, rowHeight = 0, height = 0, widest = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            measureChild(child, widthMeasureSpec, heightMeasureSpec);
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // Example with maxWidth 100, spacing 6 and tags 40, 40, 30 wide: x goes 0 to 46 to 92,
            // and the third tag gives 92 + 30 = 122 > 100, so it wraps.
            if (x > 0 && x + w > maxWidth) {
                height += rowHeight + spacing;
                x = 0;
                rowHeight = 0;
            }
            // x holds the spacing after the last tag; widest subtracts it so the row's trailing
            // gap is not counted. In the example, widest is 86.
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
            widest = Math.max(widest, x - spacing);
        }
        // The last row's height is added here because the loop adds a row only when it wraps.
        height += rowHeight;
        int width = resolveSize(widest + getPaddingLeft() + getPaddingRight(), widthMeasureSpec);
        setMeasuredDimension(width, resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        // Bounds are computed relative to the view's own left edge, with padding, to match the
        // content width onMeasure used.
        int maxRight = r - l - getPaddingRight();
        int x = getPaddingLeft(), y = getPaddingTop(), rowHeight = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) continue;
            int w = child.getMeasuredWidth(), h = child.getMeasuredHeight();
            // The same rule as in onMeasure, so tags wrap where their height was counted.
            if (x > getPaddingLeft() && x + w > maxRight) {
                x = getPaddingLeft();
                y += rowHeight + spacing;
                rowHeight = 0;
            }
            child.layout(x, y, x + w, y + h);
            x += w + spacing;
            rowHeight = Math.max(rowHeight, h);
        }
    }

    /**
     * Converts dp to pixels for this screen's density and rounds to the nearest pixel.
     */
    private int dp(float value) {
        return Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics()));
    }
}
