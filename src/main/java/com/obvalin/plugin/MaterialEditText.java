package com.obvalin.plugin;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/**
 * An EditText with a floating label and a character counter. The label is drawn above the text
 * once the field holds text (while empty, the hint shows in its place). With a maximum set, a
 * "count / max" counter is drawn under the text, in red once the text is longer than the maximum.
 */
public class MaterialEditText extends AppCompatEditText {

    private static final float LABEL_TEXT_SP = 12;
    private static final int ERROR_COLOR = Color.parseColor("#E7492E");

    private final TextPaint labelPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private CharSequence floatingLabelText;
    private int maxCharacters;
    private int basePaddingTop;
    private int basePaddingBottom;

    public MaterialEditText(Context context) {
        super(context);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public MaterialEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        labelPaint.setTextSize(LABEL_TEXT_SP * getResources().getDisplayMetrics().scaledDensity);
        basePaddingTop = getPaddingTop();
        basePaddingBottom = getPaddingBottom();
        updatePadding();
    }

    /**
     * Sets the text of the label shown above the field while it holds text.
     */
    public void setFloatingLabelText(CharSequence floatingLabelText) {
        this.floatingLabelText = floatingLabelText;
        invalidate();
    }

    /**
     * Sets the maximum shown by the counter; 0 hides the counter.
     */
    public void setMaxCharacters(int maxCharacters) {
        this.maxCharacters = maxCharacters;
        updatePadding();
        invalidate();
    }

    private int labelSpace() {
        Paint.FontMetrics fm = labelPaint.getFontMetrics();
        return (int) Math.ceil(fm.descent - fm.ascent);
    }

    private void updatePadding() {
        int space = labelSpace();
        setPadding(getPaddingLeft(), basePaddingTop + space, getPaddingRight(),
                basePaddingBottom + (maxCharacters > 0 ? space : 0));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int left = getScrollX() + getPaddingLeft();
        int right = getScrollX() + getWidth() - getPaddingRight();
        Paint.FontMetrics fm = labelPaint.getFontMetrics();

        int length = getText() == null ? 0 : getText().length();
        if (floatingLabelText != null && length > 0) {
            labelPaint.setColor(getCurrentHintTextColor());
            float baseline = getScrollY() + basePaddingTop - fm.ascent;
            CharSequence label = android.text.TextUtils.ellipsize(floatingLabelText, labelPaint,
                    Math.max(0, right - left), android.text.TextUtils.TruncateAt.END);
            canvas.drawText(label, 0, label.length(), left, baseline, labelPaint);
        }

        if (maxCharacters > 0) {
            String counter = length + " / " + maxCharacters;
            labelPaint.setColor(length > maxCharacters ? ERROR_COLOR : getCurrentHintTextColor());
            float baseline = getScrollY() + getHeight() - basePaddingBottom - fm.descent;
            canvas.drawText(counter, right - labelPaint.measureText(counter), baseline, labelPaint);
        }
    }
}
