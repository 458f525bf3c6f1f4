package com.obvalin.dialog;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.obvalin.appdata.Restring;

/**
 * Shared part of the app's dialogs: a plain {@link Dialog} without a window title that shows one
 * of the dialog_* layouts over the given activity.
 */
abstract class BaseDialog {

    protected final Activity activity;
    protected final Dialog dialog;

    BaseDialog(Activity activity, int layout, boolean cancelable) {
        this.activity = activity;
        dialog = new Dialog(activity);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(layout);
        dialog.setCancelable(cancelable);
        dialog.setCanceledOnTouchOutside(false);
        Window window = dialog.getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT);
        }
    }

    /**
     * Shows the dialog unless its activity is already finishing.
     */
    public void show() {
        if (activity.isFinishing()) {
            return;
        }
        dialog.show();
    }

    /**
     * Closes the dialog if it is showing. A window already gone with its activity is ignored.
     */
    public void dismiss() {
        if (dialog.isShowing()) {
            try {
                dialog.dismiss();
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
    }

    public boolean isShowing() {
        return dialog.isShowing();
    }

    /**
     * The given text, else the string resource (when not 0), else an empty string.
     */
    protected String text(String text, int resId) {
        if (text != null) {
            return text;
        }
        return resId != 0 ? Restring.getString(activity, resId) : "";
    }

    protected <V extends View> V find(int id) {
        return dialog.findViewById(id);
    }

    /**
     * Sets the text of a view, hiding the view when there is no text.
     */
    protected static void setTextOrHide(TextView view, CharSequence text) {
        if (text == null || text.length() == 0) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(text);
        }
    }
}
