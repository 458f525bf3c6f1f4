/*
 * Shows one table cell of a subtask: render takes the row (Body) and column (Head) and displays
 * the column label, marking mandatory columns with a red asterisk, and the row's value for the
 * column type. Phone and location cells get an icon and a tap action, dialling or opening
 * navigation through onClick. When both row and column are editable, each text change is written
 * back to the row with setUpdatedValue. The constructor requires a SubTaskActivity as its context.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.Location;
import com.obvalin.utility.Utils;

/**
 * Represents View of Table field
 */

public class TableField implements CustomField.Listener, View.OnClickListener, TextWatcher {

    private final String TAG = getClass().getSimpleName();
    private SubTaskActivity activity;

    private View view;
    private TextView tvTableLabel;
    private EditText tvTableValue;
    private ImageView imgTableFieldType;
    private RelativeLayout rlTableFieldParent;
    private View vEditableLine;
    private Head bodyHead;
    private Body body;
    private Constants.ActionEvent event;
    private Task task;
    private String lastData;

    public TableField(Context context) {
        // Any other context type throws ClassCastException. A null context passes the cast, and
        // the constructor then returns early with every view left null, so render must not be
        // called.
        activity = (SubTaskActivity) context;
        if (activity == null) return;
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_table_field, null);
        tvTableLabel = view.findViewById(R.id.tvTableLabel);
        tvTableValue = view.findViewById(R.id.tvTableValue);
        imgTableFieldType = view.findViewById(R.id.imgTableFieldType);
        rlTableFieldParent = view.findViewById(R.id.rlTableFieldParent);
        vEditableLine = view.findViewById(R.id.vEditableLine);

        // A row tap reaches onClick, but render leaves the row disabled unless the cell is a phone
        // cell or a location with parsable JSON.
        rlTableFieldParent.setOnClickListener(this);
    }

    public View render(Body body, Head head) {
        this.body = body;
        this.bodyHead = head;
        // For example, a mandatory column labelled Qty becomes Qty <font color="red">*</font>,
        // which Utils.fromHtml turns into styled text.
        String label = bodyHead.isMandatory() ? bodyHead.getLabel() + " <font color=\"red\">*</font>" : bodyHead.getLabel();
        tvTableLabel.setText(Utils.fromHtml(label));
        tvTableValue.setText(this.body.getVal(head.getType()));
        // The row is disabled by default; the switch below enables it only for tappable types.
        rlTableFieldParent.setEnabled(false);
        // Editing needs both the row and the column to be editable; only then are text changes
        // written back (the watcher is added below).
        enableControls(body.isEditable() && head.isEditable());
        if (head.isEditable()) {
            // For a "number" column the hint reads the add_text string, then " number ", then the
            // here_text string.
            tvTableValue.setHint(getHint(head.getType()));
        }
        switch (head.getType()) {
            case "phone":
                tvTableValue.setInputType(InputType.TYPE_CLASS_PHONE);
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.call);
                rlTableFieldParent.setEnabled(true);
                break;
            case "location":
                imgTableFieldType.setVisibility(View.VISIBLE);
                imgTableFieldType.setBackgroundResource(R.drawable.directions);
                // A location value is JSON for Location, and the cell shows its address instead of
                // the raw JSON. If parsing fails, the exception is printed, the cell keeps the raw
                // text and the row stays disabled.
                if (!this.body.getVal("location").isEmpty()) {
                    try {
                        Gson gson = new Gson();
                        Location location = gson.fromJson(this.body.getVal("location"), Location.class);
                        tvTableValue.setText(location.getAdd());
                        rlTableFieldParent.setEnabled(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                break;
            case "number":
                // Allows decimal numbers, and setSingleLine(false) lets long values wrap.
                tvTableValue.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                tvTableValue.setSingleLine(false);
                break;
            default:
                // Other types hide the icon; the number case leaves the icon as the layout set it.
                imgTableFieldType.setVisibility(View.GONE);
        }
        // Added once the cell shows its value, so that only the user's typing is written back.
        if (body.isEditable() && head.isEditable()) {
            tvTableValue.addTextChangedListener(this);
        }
        return view;
    }

    private void enableControls(boolean enable) {
        tvTableValue.setEnabled(enable);
    }

    @Override
    public Constants.ActionEvent getStatus() {
        return event;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rlTableFieldParent:
                switch (bodyHead.getType()) {
                    case "location":
                        try {
                            AppManager.getInstance().logFirebaseEvent("custom_field_table_navigation");
                            Gson gson = new Gson();
                            // The stored JSON is parsed again at tap time; if parsing fails, the
                            // exception is printed and no navigation starts.
                            Location location = gson.fromJson(this.body.getVal("location"), Location.class);
                            Utils.openNavigationApp(activity, location.getLatLng());
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "phone":
                        AppManager.getInstance().logFirebaseEvent("custom_field_table_call");
                        Utils.openCallDialer(activity, this.body.getVal(""));
                        break;
                }
                break;
        }
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Stores the full current text on each change, not the change itself. For example, typing
        // 1 then 2 stores "1" and then "12".
        this.body.setUpdatedValue(s.toString());
    }

    private String getHint(String type) {
        return Restring.getString(activity, R.string.add_text) + " " + type + " " + Restring.getString(activity, R.string.here_text);
    }

    @Override
    public void reflect(CustomField customField) {

    }

    @Override
    public Object getView() {
        return this;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void afterTextChanged(Editable s) {

    }
}
