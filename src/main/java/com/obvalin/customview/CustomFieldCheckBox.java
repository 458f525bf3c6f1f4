/*
 * Renders one boolean custom field of the current task as a tappable checkbox image inside
 * TaskDetailsActivity, and saves each toggle. render fills the view from the field and registers
 * this object as the field's listener. onClick flips the icon and calls performSaveAction. That
 * method either writes straight to the local Realm copy when caching is required, or sends the
 * value to the server and then stores it or rolls the icon back. The vCheckbox tag, lastData and
 * event are state shared across these steps, and getStatus exposes event to the caller.
 */
package com.obvalin.customview;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obvalin.R;
import com.obvalin.activities.TaskDetailsActivity;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.CustomField;
import com.obvalin.model.Task;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Utils;

public class CustomFieldCheckBox implements View.OnClickListener, CustomField.Listener {

	private final String TAG = this.getClass().getSimpleName();
	private TaskDetailsActivity activity;
	private View view;
	private View vCheckbox;
	private RelativeLayout rlCheckbox;
	private ProgressBar vProgress;
	private CustomField customField;
	private TextView tvRequired, tvCustomFieldLabel;
	/**
	 * Last value known to be saved, as "true", "false" or whatever render read from the field;
	 * onClick compares the new choice with it to decide needsUpdate.
	 */
	private String lastData;
	private Task task;
	/**
	 * Save state reported by getStatus; stays null until render finds the field locked or a server
	 * save starts.
	 */
	private Constants.ActionEvent event;

	public CustomFieldCheckBox(Context context) {
		// The cast throws if the context is another activity; only a null context reaches the
		// early return, which leaves every view field null.
		this.activity = (TaskDetailsActivity) context;
		if (this.activity == null) {
			return;
		}
		this.task = activity.getCurrentTask();
		LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated without a parent, so whoever calls render must attach the returned view.
		view = inflater.inflate(R.layout.layout_custom_field_checkbox, null);
		vProgress = view.findViewById(R.id.vProgress);
		rlCheckbox = view.findViewById(R.id.rlCheckbox);
		vCheckbox = view.findViewById(R.id.vCheckbox);
		tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
		tvRequired = view.findViewById(R.id.tvRequired);
	}

	public View render(CustomField customField, Constants.TaskStatus taskStatus) {
		this.customField = customField;
		customField.setListener(this);
		tvRequired.setText(Restring.getString(activity, R.string.required));
		tvCustomFieldLabel.setText(this.customField.getLabelName(activity));
		// Shown only when nothing is saved yet, the field is mandatory and the task is ARRIVED;
		// the branch below then overrides this choice.
		tvRequired.setVisibility(Utils.isEmpty(this.customField.getFleet_data()) && customField.isMandatory() && taskStatus == Constants.TaskStatus.ARRIVED ? View.VISIBLE : View.GONE);
		lastData = Utils.assign(this.customField.getFleet_data(), this.customField.getData());
		// The tag holds the current drawable so the checked state can be read back on click
		if (lastData.equalsIgnoreCase("true")) {
			vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
			vCheckbox.setTag(R.drawable.custom_field_check_icon);
			tvRequired.setVisibility(View.GONE);
		} else {
			vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
			vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
			// Any value other than "true" counts as unchecked and clears all three stored values,
			// so a stored "false" becomes empty.
			this.customField.setFleet_data("");
			this.customField.setData("");
			this.customField.setUpdatedValue("");
			tvRequired.setVisibility(this.customField.isMandatory() ? View.VISIBLE : View.GONE);
		}
		// A locked field cannot be toggled and reports SUCCESSFUL at once.
		if (!task.isEditable() || this.customField.isReadOnly()) {
			enableControls(false);
			event = Constants.ActionEvent.SUCCESSFUL;
		}
		rlCheckbox.setOnClickListener(this);
		return view;
	}

	private void enableControls(boolean enable) {
		rlCheckbox.setEnabled(enable);
	}

	private void performSaveAction(final boolean isChecked) {
		final String data = isChecked + "";
		// With caching required no request is sent and event keeps its earlier value; the change
		// goes only to the local database, flagged for sync.
		if (AppManager.getInstance().isCachingRequired(activity)) {
			updateCustomFieldAndUpdateDb(isChecked);
			return;
		}
		// Controls stay disabled while the request runs, so a second tap cannot start an
		// overlapping save.
		enableControls(false);
		vProgress.setVisibility(View.VISIBLE);
		vCheckbox.setVisibility(View.GONE);
		event = Constants.ActionEvent.UPDATING;
		MultipartParams params = new MultipartParams.Builder()
				.add("access_token", Dependencies.getAccessToken(activity))
				.add("custom_field_label", customField.getLabel())
				.add("data", isChecked)
				.add("job_id", task.getJob_id())
				.add("lat", LocationUtils.getLATITUDE(activity))
				.add("lng", LocationUtils.getLONGITUDE(activity))
				.build();
		RestClient.getApiInterface(activity).updateCustomFields(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
			@Override
			public void success(CommonResponse commonResponse) {
				enableControls(true);
				event = Constants.ActionEvent.SUCCESSFUL;
				// Unchecking stores empty strings rather than "false", so Utils.isEmpty on fleet
				// data doubles as the checked test for the required label.
				if (isChecked) {
					customField.setFleet_data(data);
				} else {
					customField.setFleet_data("");
					customField.setData("");
					customField.setUpdatedValue("");
				}
				customField.setNeedsUpdate(false);
				vProgress.setVisibility(View.INVISIBLE);
				vCheckbox.setVisibility(View.VISIBLE);
				lastData = data;
				tvRequired.setVisibility(!Utils.isEmpty(customField.getFleet_data()) || !customField.isMandatory() ? View.GONE : View.VISIBLE);
				RealmOperations.updateTaskIfExist(activity, task);
			}

			@Override
			public void failure(APIError error) {
				enableControls(true);
				// A status code that calls for caching is treated as success: the value is kept
				// and saved locally instead of rolled back.
				if (AppManager.getInstance().isCachingRequired(activity, error.getStatusCode())) {
					event = Constants.ActionEvent.SUCCESSFUL;
					updateCustomFieldAndUpdateDb(isChecked);
				} else {
					event = Constants.ActionEvent.FAILED;
					// Other errors undo the toggle made in onClick by flipping the tag and icon
					// back, and updatedValue returns to the previous choice.
					if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
						vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
						vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
					} else {
						vCheckbox.setTag(R.drawable.custom_field_check_icon);
						vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
					}
					customField.setUpdatedValue(!isChecked + "");
				}
				vProgress.setVisibility(View.INVISIBLE);
				vCheckbox.setVisibility(View.VISIBLE);
			}
		});
	}

	/**
	 * Used by the offline path and by cache-worthy failures: stores the value as a successful
	 * reply would, but sets needsSync with a yyyy-MM-dd HH:mm:ss timestamp, then writes the whole
	 * task to Realm.
	 */
	private void updateCustomFieldAndUpdateDb(boolean isChecked) {
		if (isChecked) {
			customField.setFleet_data(isChecked + "");
		} else {
			customField.setFleet_data("");
			customField.setData("");
			customField.setUpdatedValue("");
		}
		customField.setNeedsUpdate(false);
		customField.setNeedsSync(true);
		customField.setUpdatedTimestamp(DateUtils.getInstance().getTodaysDate("yyyy-MM-dd HH:mm:ss"));
		lastData = isChecked + "";
		tvRequired.setVisibility(!Utils.isEmpty(customField.getFleet_data()) || !customField.isMandatory() ? View.GONE : View.VISIBLE);
		RealmOperations.updateRealmDatabase(activity, task);
	}

	@Override
	public Constants.ActionEvent getStatus() {
		return event;
	}

	@Override
	public void onClick(View v) {
		boolean isChecked;
		// The tag holds the current state: a check icon tag means this tap unchecks. Example: with
		// lastData "true" and the icon checked, isChecked is false, and "false" differs from
		// "true", so needsUpdate becomes true.
		if (vCheckbox.getTag().equals(R.drawable.custom_field_check_icon)) {
			isChecked = false;
			vCheckbox.setTag(R.drawable.custom_field_uncheck_icon);
			vCheckbox.setBackgroundResource(R.drawable.custom_field_uncheck_icon);
		} else {
			isChecked = true;
			vCheckbox.setTag(R.drawable.custom_field_check_icon);
			vCheckbox.setBackgroundResource(R.drawable.custom_field_check_icon);
		}
		customField.setNeedsUpdate(!lastData.equals(isChecked + ""));
		customField.setUpdatedValue(isChecked + "");
		performSaveAction(isChecked);
	}

	@Override
	public void reflect(CustomField customField) {
		// Only swaps the field reference; the shown icon and lastData are not refreshed.
		this.customField = customField;
	}

	@Override
	public Object getView() {
		return this;
	}
}
