/*
 * Builds a signup-form row for a CustomField and changes its value when the row is tapped. render
 * reads a Checkbox field's stored string, sets the icon, a tag matching the icon and the label
 * color, and adds a red asterisk for mandatory fields. onClick flips a Checkbox by reading that
 * tag and writes "true" or "false" to both data and fleet data; for a Dropdown it opens the
 * spinner, whose selection is handled in onItemSelected.
 */
package com.obvalin.customview;

import android.content.Context;
import android.graphics.Color;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.obvalin.R;
import com.obvalin.activities.VerificationActivity;
import com.obvalin.appdata.Restring;
import com.obvalin.model.CustomField;
import com.obvalin.utility.Utils;

public class SignupTemplateCheckbox implements View.OnClickListener,
        AdapterView.OnItemSelectedListener {

    private final VerificationActivity activity;
    private final String TAG = SignupTemplateCheckbox.class.getSimpleName();

    private View view;
    private TextView tvPlaceHolder;
    private ImageView vCustomFieldIcon;
    private Spinner spnCustomFieldValues;
    private CustomField customField;
    private String dataType;
    private int lastPosition = 0;


    private Context context;

    public SignupTemplateCheckbox(Context context) {

        this.context = context;
        // The cast requires a VerificationActivity; a null context leaves every view field unset.
        activity = (VerificationActivity) context;
        if (activity == null)
            return;

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        view = inflater.inflate(R.layout.layout_signup_template_checkbox, null);

        tvPlaceHolder = view.findViewById(R.id.tvPlaceHolder);
        vCustomFieldIcon = view.findViewById(R.id.vCustomFieldIcon);
        spnCustomFieldValues = view.findViewById(R.id.spnCustomFieldValues);
    }

    public View render(CustomField customField) {

        this.customField = customField;
        // Only "Checkbox" is handled below, so other types keep the layout's placeholder text and
        // icon.
        dataType = Utils.assign(this.customField.getData_type(), "", "text");
        SpannableStringBuilder stringBuilder = new SpannableStringBuilder();
        stringBuilder.append(customField.getLabel());
        if(customField.isMandatory()) {
            // Only the appended asterisk is colored red; the exclusive span flags keep the color
            // from spreading to text added at either edge.
            int start = stringBuilder.length();
            stringBuilder.append("*");
            int end = stringBuilder.length();
            stringBuilder.setSpan(new ForegroundColorSpan(Color.RED),start,end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }

        boolean isChecked = true;

        switch (dataType) {
            case "Checkbox":
                // getData must not be null here; "True" counts as checked, while any other value,
                // such as "yes", counts as unchecked.
                isChecked = customField.getData().equalsIgnoreCase("true");
                // The tag holds the drawable id so onClick can tell the current state; icon and
                // tag are always changed together.
                vCustomFieldIcon.setTag(isChecked ? R.drawable.ic_icon_checkbox_ticked : R.drawable.ic_icon_checkbox_unticked);
                vCustomFieldIcon.setBackgroundResource(!isChecked ? R.drawable.ic_icon_checkbox_unticked : R.drawable.ic_icon_checkbox_ticked);
                tvPlaceHolder.setTextColor (ContextCompat.getColor(context, isChecked ? R.color.black : R.color.black_30));
                tvPlaceHolder.setText(stringBuilder);
                break;
        }

        // Read-only fields get no click listener, so tapping the row neither toggles the box nor
        // opens the spinner.
        if (!customField.isReadOnly())
            Utils.setOnClickListener(this, view.findViewById(R.id.rlParent));


        return view;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.rlParent:

                switch (dataType) {
                    case "Dropdown":
                        spnCustomFieldValues.performClick();
                        break;

                    case "Checkbox":
                        // Compares the Integer tag set in render with the ticked drawable id using
                        // equals.
                        if (vCustomFieldIcon.getTag().equals(R.drawable.ic_icon_checkbox_ticked)) {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_unticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_unticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black_30));
                            customField.setData("false");
                            customField.setFleet_data("false");
                            Log.e("onClick: ", ""+customField.getData());
                        } else {
                            vCustomFieldIcon.setTag(R.drawable.ic_icon_checkbox_ticked);
                            vCustomFieldIcon.setBackgroundResource(R.drawable.ic_icon_checkbox_ticked);
                            tvPlaceHolder.setTextColor(ContextCompat.getColor(context, R.color.black));
                            customField.setData("true");
                            customField.setFleet_data("true");
                            Log.e("onClick: ", ""+customField.getData());
                        }

                        break;
                }

                break;
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapterView, View view, int position, long id) {
        // Position 0 is a placeholder meaning no choice, stored as an empty string. Any other
        // position maps to dropdown item position - 1; for example, position 2 selects index 1.
        customField.setData(position == 0 ? "" : customField.getDropdown().get(position - 1).getValue());
        // Empty data shows the localized select prompt instead of a value.
        tvPlaceHolder.setText(customField.getData().isEmpty() ? Restring.getString(activity, R.string.select_text) : customField.getData());
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapterView) {
    }
}
