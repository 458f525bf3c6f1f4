/*
 * Builds a non-cancellable checklist dialog. The Builder collects items in order, each with a
 * title, optional sub-lines and an optional click listener. The constructor turns them into
 * TextViews added to the llDialogItems container in that same order. Sub-lines follow their item
 * and are indented, and only item lines take a click listener. The OK button is the only way out,
 * because the base dialog is created non-cancellable.
 */
package com.obvalin.dialog;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.appdata.Restring;

import java.util.ArrayList;

/**
 * Lists what still has to be filled before a task can be completed: a message, then one bulleted
 * line per item with its sub-items below it. Tapping an item runs its click listener. The OK
 * button closes the dialog and calls {@link Listener#performPostAlertAction(Bundle)}.
 */
public class TaskMandatoryFieldsDialog extends BaseDialog {

    public interface Listener {
        void performPostAlertAction(Bundle bundle);
    }

    private TaskMandatoryFieldsDialog(final Builder builder) {
        super(builder.activity, R.layout.dialog_task_mandatory_fields, false);
        // A null or empty message hides the message view; the items still show.
        setTextOrHide(find(R.id.tvDialogMessage), builder.message);

        LinearLayout llItems = find(R.id.llDialogItems);
        // 16dp converted to pixels. On a density 2.0 screen this is 32, giving sub-lines a 32px
        // indent and items 8px of top spacing (32 / 4). At density 1.5 it is 24 and 6.
        int padding = Math.round(16 * activity.getResources().getDisplayMetrics().density);
        for (Item item : builder.items) {
            TextView tvItem = new TextView(activity);
            // A char plus a String concatenates the character itself, so with the default bullet
            // the title "Photo" becomes "• Photo".
            tvItem.setText(builder.itemBullet + " " + item.title);
            tvItem.setPadding(0, padding / 4, 0, 0);
            // An item without a listener is added as plain text that does nothing when tapped.
            if (item.onClickListener != null) {
                tvItem.setOnClickListener(item.onClickListener);
            }
            llItems.addView(tvItem);
            // A null array adds no sub-lines, and an empty array adds none either.
            if (item.subItems != null) {
                for (String subItem : item.subItems) {
                    TextView tvSubItem = new TextView(activity);
                    tvSubItem.setText(builder.subItemBullet + " " + subItem);
                    // Only left padding is set, so sub-lines sit one padding step right of their
                    // item with no top gap.
                    tvSubItem.setPadding(padding, 0, 0, 0);
                    llItems.addView(tvSubItem);
                }
            }
        }

        Button button = find(R.id.btnDialogPositive);
        button.setText(Restring.getString(activity, R.string.ok_text));
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes before the callback, which receives an empty Bundle.
                dismiss();
                if (builder.listener != null) {
                    builder.listener.performPostAlertAction(new Bundle());
                }
            }
        });
    }

    private static class Item {
        private final String title;
        private final String[] subItems;
        private final View.OnClickListener onClickListener;

        /**
         * The sub-item array is kept by reference, so changes the caller makes to it before
         * build() appear in the dialog.
         */
        Item(String title, String[] subItems, View.OnClickListener onClickListener) {
            this.title = title;
            this.subItems = subItems;
            this.onClickListener = onClickListener;
        }
    }

    public static class Builder {
        private final Activity activity;
        private String message;
        private final ArrayList<Item> items = new ArrayList<>();
        /**
         * Each bullet is a single character: a bullet dot for items and a hyphen for sub-lines
         * unless replaced.
         */
        private char itemBullet = '\u2022';
        private char subItemBullet = '-';
        private Listener listener;

        public Builder(Activity activity) {
            this.activity = activity;
        }

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        /**
         * Adds an item line.
         *
         * @param title           text of the item
         * @param subItems        lines shown under the item, or null for none
         * @param onClickListener run when the item is tapped
         */
        public Builder add(String title, String[] subItems, View.OnClickListener onClickListener) {
            items.add(new Item(title, subItems, onClickListener));
            return this;
        }

        public Builder itemBullet(char bullet) {
            this.itemBullet = bullet;
            return this;
        }

        public Builder subItemBullet(char bullet) {
            this.subItemBullet = bullet;
            return this;
        }

        public Builder listener(Listener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * The views are created in the constructor, so items added to this builder after build()
         * do not reach the dialog already built.
         */
        public TaskMandatoryFieldsDialog build() {
            return new TaskMandatoryFieldsDialog(this);
        }
    }
}
