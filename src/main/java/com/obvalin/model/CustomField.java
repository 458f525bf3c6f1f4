package com.obvalin.model;

import android.content.Context;
import android.os.Parcel;
import android.os.Parcelable;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.obvalin.R;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Restring;
import com.obvalin.model.subtask.Body;
import com.obvalin.model.subtask.Head;
import com.obvalin.model.subtask.TableData;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Model class for all type of custom fields, it can contains a listener used for communication
 * between the view and {@link #updatedValue}
 *
 */
public class CustomField implements Parcelable {
    public static final Creator<CustomField> CREATOR = new Creator<CustomField>() {
        @Override
        public CustomField createFromParcel(Parcel in) {
            return new CustomField(in);
        }

        @Override
        public CustomField[] newArray(int size) {
            return new CustomField[size];
        }
    };
    private Object fleet_data;
    private String label;
    private String display_name;
    private String value;
    private String required;
    private String data_type;
    private Object data;
    private String app_side;
    private String template_id;
    private String updatedTimestamp;
    private ArrayList<Caption> caption;
    private ArrayList<CustomFieldDropDownItem> dropdown;
    private int attribute;
    /**
     * temporary field which is used for store temporary updated value
     */
    private transient String updatedValue;
    private boolean needsUpdate;
    private boolean needsSync;
    private transient Listener listener;
    private boolean isReadableFromProfile;

    /**
     * Field order must match writeToParcel exactly; updatedValue is transient, so after
     * unparcelling it starts from the current fleet_data instead.
     */
    protected CustomField(Parcel in) {
        fleet_data = in.readValue(getClass().getClassLoader());
        label = in.readString();
        display_name = in.readString();
        value = in.readString();
        required = in.readString();
        data_type = in.readString();
        data = in.readValue(getClass().getClassLoader());
        app_side = in.readString();
        template_id = in.readString();
        updatedTimestamp = in.readString();
        dropdown = new ArrayList<>();
        in.readTypedList(dropdown, CustomFieldDropDownItem.CREATOR);
        caption = new ArrayList<>();
        in.readTypedList(caption, Caption.CREATOR);
        needsUpdate = in.readByte() == 1;
        needsSync = in.readByte() == 1;
        attribute = in.readInt();
        isReadableFromProfile = in.readByte() == 1;
        // Calls getFleet_data, which dereferences data_type, so a parcel with a null data_type
        // throws here.
        updatedValue = Utils.assign(getFleet_data());
    }

    public CustomField() {
    }

    public ArrayList<CustomFieldDropDownItem> getDropdown() {
        return dropdown;
    }

    public Listener getListener() {
        return listener;
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * temporary field which is used for store temporary updated value
     */
    public String getUpdatedValue() {
        return updatedValue;
    }

    /**
     * temporary field which is used for store temporary updated value
     */
    public void setUpdatedValue(String updatedValue) {
        this.updatedValue = updatedValue;
    }

    public boolean needsUpdate() {
        return needsUpdate;
    }

    public void setNeedsUpdate(boolean needsUpdate) {
        this.needsUpdate = needsUpdate;
    }

    public boolean isNeedsSync() {
        return needsSync;
    }

    public void setNeedsSync(boolean needsSync) {
        this.needsSync = needsSync;
    }

    public String getUpdatedTimestamp() {
        return updatedTimestamp;
    }

    public void setUpdatedTimestamp(String updatedTimestamp) {
        this.updatedTimestamp = updatedTimestamp;
    }

    public String getLabel() {
        return Utils.assign(label);
    }

    /**
     * Getter method for the server provided name
     *
     * @return String, display_name if set, otherwise the label
     */
    public String getDisplayName() {
        return display_name == null || display_name.isEmpty() ? Utils.assign(label) : display_name;
    }

    /**
     * @param context, To get the default label
     * @return String, display_name if set, else the label with underscores replaced by spaces,
     * else the default custom field text
     */
    public String getLabelName(Context context) {
        if (!Utils.isEmpty(display_name)) {
            return display_name;
        }

        if (!Utils.isEmpty(label)) {
            return label.replace('_', ' ');
        }
        return Restring.getString(context, R.string.custom_field_text);
    }

    public void setRequired(String required) {
        this.required = required;
    }

    public String getData_type() {
        return data_type;
    }

    /**
     * Unlike getFleet_data, an unset value yields "" for every type; getData_type must not be
     * null.
     */
    public String getData() {
        if (getData_type().equalsIgnoreCase("Table")) {
            return data != null ? new Gson().toJson(data) : "";
        }
        return data != null ? data.toString() : "";
    }

    public void setData(String data) {
        this.data = data;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeValue(fleet_data);
        dest.writeString(label);
        dest.writeString(display_name);
        dest.writeString(value);
        dest.writeString(required);
        dest.writeString(data_type);
        dest.writeValue(data);
        dest.writeString(app_side);
        dest.writeString(template_id);
        dest.writeString(updatedTimestamp);
        dest.writeTypedList(dropdown);
        dest.writeTypedList(caption);
        dest.writeByte((byte) (needsUpdate ? 1 : 0));
        dest.writeByte((byte) (needsSync ? 1 : 0));
        dest.writeInt(attribute);
        dest.writeByte((byte) (isReadableFromProfile ? 1 : 0));
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public boolean isMandatory() {
        return Utils.toInt(required) == 1;
    }

    public boolean isReadOnly() {
        String appSide = Utils.assign(app_side);
        // Read only when app_side is "Read Only" or "0", or when the field was marked readable
        // from the profile.
        return appSide.equals("Read Only") || appSide.equals("0") || isReadableFromProfile;
    }

    public String getTemplateName() {
        return template_id;
    }

    /**
     * Table data is returned as JSON text, serialising parsed objects with Gson; other types
     * return toString, or null rather than "" when unset.
     */
    public String getFleet_data() {
        if (getData_type().equalsIgnoreCase("Table")) {
            if (fleet_data instanceof String) {
                return fleet_data.toString();
            }
            return fleet_data != null ? new Gson().toJson(fleet_data) : "";
        }
        return fleet_data != null ? fleet_data.toString() : null;
    }

    public void setFleet_data(String fleet_data) {
        this.fleet_data = fleet_data;
    }

    /**
     * Only app_side 2 hides the field; an unset or non-numeric app_side still shows it, assuming
     * Utils.toInt maps it to something other than 2.
     */
    public boolean isShow() {
        return Utils.toInt(this.app_side) != 2;
    }

    /**
     * @return {@link #listener}.getView, or null if no listener is set
     */
    public Object getView() {
        if (listener != null) {
            return listener.getView();
        }
        return null;
    }

    /**
     * Method used to check the validation event of the custom field, Listener used for validation sync
     * between the view
     *
     * @return {@link com.obvalin.appdata.Constants.ActionEvent},
     * listener, according to which event user required to take an action
     */
    public Constants.ActionEvent getStatus() {
        if (listener != null) {
            return listener.getStatus();
        }
        return null;
    }

    /**
     * this method is used to validate the custom field
     * on the basis of provided type sub method will be used
     *
     * @return boolean,  value {@code true} if contains invalid value
     */
    public boolean isInComplete() {
        Constants.ActionEvent actionEvent = getStatus();
        // A field whose view is still processing is always reported as incomplete, before any
        // value is checked.
        if (actionEvent != null && actionEvent.isProcessing()) {
            return true;
        }

        // A mandatory field the user must update is incomplete when no new value has been entered,
        // whatever data or fleet_data already hold.
        if (isMandatory() && needsUpdate && Utils.assign(updatedValue).isEmpty()) {
            return true;
        }
        boolean isShow = isShow(), isMandatory = isMandatory(), isEditable = !isReadOnly();
        boolean isNotOk = true;

        // Checklist and Table keep their JSON in fleet_data or data; every other type counts as
        // filled when any of data, fleet_data or updatedValue is non-empty.
        switch (data_type) {

            case "Table":
                isNotOk = false;
                try {
                    TableData tableData;
                    if (getFleet_data() != null && !getFleet_data().isEmpty()) {
                        tableData = new Gson().fromJson(getFleet_data(), TableData.class);
                    } else {
                        tableData = new Gson().fromJson(getData(), TableData.class);
                    }

                    int headIndex = 0;
                    for (Head headData : tableData.getHead()) {
                        boolean isHeadRequired;
                        isHeadRequired = headData.isMandatory() && headData.isEditable();
                        for (List<Body> bodyList : tableData.getBody()) {
                            if (headData.getType().equalsIgnoreCase("status")) {
                                // A status column fails the table when any row is "0" or empty,
                                // whether or not the head is mandatory or editable.
                                if (bodyList.get(headIndex).getVal("").equalsIgnoreCase("0") || bodyList.get(headIndex).getVal("").equalsIgnoreCase("")) { //if any quantity is 0 of status column
                                    isNotOk = true;
                                    break;
                                }
                            } else {
                                if (isHeadRequired && bodyList.get(headIndex).getVal("").isEmpty()) {
                                    isNotOk = true;
                                }
                            }
                            if (isNotOk) break;
                        }
                        headIndex++;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                    isNotOk = true;
                }
                // A table with no data, or malformed table JSON, counts as incomplete; the field
                // only blocks when shown, mandatory and editable.
                isNotOk = isShow && isMandatory && isEditable && isNotOk;
                break;

            case "Checklist":
                isNotOk = false;
                try {
                    ArrayList<CustomFieldCheckListItem> customFieldCheckListItems = getFleet_data() != null && !getFleet_data().isEmpty() ?
                            new Gson().fromJson(getFleet_data(), new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                            }.getType())
                            :
                            new Gson().fromJson(data != null ? data.toString() : "", new TypeToken<ArrayList<CustomFieldCheckListItem>>() {
                            }.getType());

                    for (CustomFieldCheckListItem item : customFieldCheckListItems) {
                        isNotOk = item.getCheck();
                        if (isNotOk)
                            break;
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The field is incomplete only when no item is checked, because the loop stops
                // with isNotOk true at the first checked item; a parse failure also counts as
                // incomplete.
                isNotOk = isShow && isMandatory && isEditable && !isNotOk;
                break;

            default:
                boolean isDataEmpty = Utils.assign(data != null ? data.toString() : "").isEmpty();
                boolean isFleetDataEmpty = Utils.assign(getFleet_data()).isEmpty();
                boolean isUpdatedValueEmpty = Utils.assign(updatedValue).isEmpty();

                isNotOk = isShow && isMandatory && isEditable && isDataEmpty && isFleetDataEmpty && isUpdatedValueEmpty;
                break;
        }

        return isNotOk;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append("label: ").append(label).append(", ");
        sb.append("value: ").append(value).append(", ");
        sb.append("required: ").append(required).append(", ");
        sb.append("data_type: ").append(data_type).append(", ");
        sb.append("data: ").append(data).append(", ");
        sb.append("fleet_data: ").append(fleet_data).append(", ");
        sb.append("app_side: ").append(app_side).append(", ");
        sb.append("dropdown: ").append(dropdown == null ? null : dropdown.toString()).append(", ");
        sb.append("updatedValue: ").append(updatedValue).append(", ");
        sb.append("needsUpdate: ").append(needsUpdate);

        return sb.toString();
    }

    /**
     * ui will managed by the app_side key
     *
     * @return 0 = read only, 2 = hidden
     */
    public int getApp_side() {
        return Utils.toInt(app_side);
    }

    public ArrayList<Caption> getCaption() {
        return caption;
    }

    public int getAttribute() {
        return attribute;
    }

    public void setReadableFromProfile(boolean readableFromProfile) {
        isReadableFromProfile = readableFromProfile;
    }

    public void setDropdown(ArrayList<CustomFieldDropDownItem> dropdown) {
        this.dropdown = dropdown;
    }

    /**
     * Implemented by the view bound to this field; without a listener getView and getStatus return
     * null and validation skips the processing check.
     */
    public interface Listener {

        /**
         * Getter method used by the custom field
         *
         * @return view, Need to implemented in view for provide concerned view
         */
        Object getView();

        /**
         * Getter method used by the custom field
         *
         * @return {@link com.obvalin.appdata.Constants.ActionEvent}, Need to implemented in view to provide action status
         */
        Constants.ActionEvent getStatus();

        /**
         * Method used by the custom field
         *
         * @param field {@link CustomField}, Need to implemented in view to provide concerned view change
         */
        void reflect(CustomField field);
    }
}
