/*
 * Renders a custom field whose content is edited on another screen, showing its label and a
 * required marker and opening that screen when tapped. render and updateCustomField both run
 * setRequiredField, which sets the marker and the event returned by getStatus from the field's
 * mandatory and completeness flags. onClick passes the task and field in a Bundle and records the
 * field's list position in TaskDetailsActivity before starting the editor for a result.
 */
package com.obvalin.customview;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.CheckListActivity;
import com.obvalin.activities.SubTaskActivity;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.utility.Transition;

public class CustomFieldCheckList implements View.OnClickListener, CustomField.Listener {

	private final String TAG = this.getClass().getSimpleName();
	private RelativeLayout rlCheckList;
	private TextView tvCustomFieldLabel, tvRequired;
	private TaskDetailsActivity activity;
	private CustomField customField;
	private Task task;
	private View view;
	/**
	 * Null until setRequiredField sees a mandatory field.
	 */
	private Constants.ActionEvent event;

	public CustomFieldCheckList(Context context) {
		this.activity = (TaskDetailsActivity) context;
		if (this.activity == null) {
			return;
		}
		this.task = activity.getCurrentTask();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.layout_custom_field_checklist, null);
		tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
		tvRequired = view.findViewById(R.id.tvRequired);
		tvRequired.setText(Restring.getString(activity, R.string.required));
		rlCheckList = view.findViewById(R.id.rlCheckList);
	}

	public View render(CustomField customField) {
		this.customField = customField;
		customField.setListener(this);
		tvRequired.setVisibility(this.customField.isMandatory() ? View.VISIBLE : View.GONE);
		tvCustomFieldLabel.setText(customField.getLabelName(activity));
		setRequiredField();
		rlCheckList.setOnClickListener(this);
		return view;
	}

	/**
	 * Refreshes only the marker and event for a new field value; the label and click listener set
	 * by render stay as they are.
	 */
	public void updateCustomField(CustomField customField) {
		this.customField = customField;
		setRequiredField();
	}

	/**
	 * A mandatory field that is complete sets SUCCESSFUL and an incomplete one NONE; an optional
	 * field's event keeps its earlier value, which may still be null.
	 */
	private void setRequiredField() {
		if (customField.isMandatory()) {
			if (!customField.isInComplete()) {
				event = Constants.ActionEvent.SUCCESSFUL;
				tvRequired.setVisibility(View.GONE);
			} else {
				event = Constants.ActionEvent.NONE;
				tvRequired.setVisibility(View.VISIBLE);
			}
		} else {
			tvRequired.setVisibility(View.GONE);
		}
	}

	@Override
	public Constants.ActionEvent getStatus() {
		return event;
	}

	@Override
	public void reflect(CustomField customField) {
		this.customField = customField;
	}

	@Override
	public void onClick(View v) {
		Bundle bundle = new Bundle();
		bundle.putParcelable(Task.class.getName(), task);
		bundle.putParcelable(CustomField.class.getName(), customField);
		// indexOf matches the field by equals; if the field is not in the task's list, the stored
		// position is -1.
		activity.setCustomFieldPosition(task.getFields().getCustom_field().indexOf(customField));
		// Table fields open SubTaskActivity with request code 521 and all other fields open
		// CheckListActivity with 517, so the two results can be told apart when they return.
		if (customField.getData_type().equals("Table")) {
			Transition.transitForResult(activity, SubTaskActivity.class, 521, bundle);
		} else {
			Transition.transitForResult(activity, CheckListActivity.class, 517, bundle);
		}
	}

	@Override
	public Object getView() {
		return this;
	}
}
