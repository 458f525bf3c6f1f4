/*
 * Builds one note row for the task details screen and keeps the row's note in step with the
 * current task's history and the server. The constructor inflates a label, a text field and a
 * single button, and render fills them from an AddNoteItem. A boolean in the button's tag decides
 * whether a click saves or removes the note, and typing switches that mode. Saving and removing
 * either call the server or, when AppManager reports that caching is required, change the task
 * history and write the task to Realm. render must run before any click, because onClick, addNote
 * and deleteNote use the item it stores.
 */
package com.obvalin.customview;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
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
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Utils;

import java.util.ArrayList;

/**
 * Serves as both the button's click listener and the field's text watcher, so each instance drives
 * exactly one inflated row.
 */
public class AddNotesView implements View.OnClickListener, TextWatcher {
    private final String TAG = this.getClass().getSimpleName();

    private TextView tvCustomFieldLabel;

    private EditText etCustomFieldValue;

    private  TextView tvCustomFieldValue;
    private TaskDetailsActivity activity;


    private View view, vCustomFieldIcon, vEdit, vSave, vSeparator;
    private RelativeLayout rlSaveDelete, rlEdit, rlEditSave;
    private Constants.ActionEvent event;
    private String dataType, lastData;
    private Task task;
    private ImageView imgLock;
    private ProgressBar vProgress;
    private ImageView imgSaveDelete;
    private AddNoteItem item;

    public AddNotesView(Context context){
        // The context must be a TaskDetailsActivity, or the cast throws ClassCastException; on
        // null the constructor returns with every widget field left unset.
        activity = (TaskDetailsActivity) context;
        if (activity == null)
            return;

        // Inflated with no parent, so the caller must attach the view that render returns.
        view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.layout_add_note_field, null);
        tvCustomFieldLabel = view.findViewById(R.id.tvCustomFieldLabel);
        etCustomFieldValue = view.findViewById(R.id.etCustomFieldValue);
        rlSaveDelete = view.findViewById(R.id.rlSaveDelete);
        rlSaveDelete.setTag(true);
        rlSaveDelete.setOnClickListener(this);
        imgSaveDelete = view.findViewById(R.id.imgSaveDelete);
    }

    /**
     * Both branches put the button in remove mode. An empty note leaves the field editable and
     * focused with the keyboard shown, while a non-empty note locks the field. A completed task
     * hides the button and locks the field whatever the note holds.
     */
    public View render(AddNoteItem item) {
        this.item=item;
        this.etCustomFieldValue.setEnabled(true);
        this.etCustomFieldValue.setVisibility(View.VISIBLE);
        tvCustomFieldLabel.setText(Restring.getString(activity, R.string.notes));
        this.etCustomFieldValue.setText(item.getNote());
        this.etCustomFieldValue.setHint(Restring.getString(activity, R.string.note_hint));
        // Registered after setText, so loading the stored note does not fire onTextChanged and
        // switch the button to save mode.
        this.etCustomFieldValue.addTextChangedListener(this);
        if (item.getNote().isEmpty()) {
            Utils.showSoftKeyboard(activity,etCustomFieldValue);
            etCustomFieldValue.requestFocus();
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
            this.etCustomFieldValue.setEnabled(true);
        } else {
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
            this.etCustomFieldValue.setEnabled(false);
        }
        if (activity.getCurrentTask().isCompleted()) {
            rlSaveDelete.setVisibility(View.GONE);
            this.etCustomFieldValue.setEnabled(false);
        }
        return view;
    }

    private void enableControls(boolean enable){
        etCustomFieldValue.setEnabled(enable);
        vProgress.setVisibility(View.GONE);
    }


    /**
     * The caching path stores even an empty note: it gets an id such as "offline123" from the
     * current milliseconds, is marked uploaded, is appended to the history and is written to
     * Realm, with no request. Online, an empty note or an id containing "offline" returns before
     * any request is built.
     */
    private void addNote(final AddNoteItem addNoteItem) {
        Task task = activity.getCurrentTask();
        if (AppManager.getInstance().isCachingRequired(activity)) {
            addNoteItem.setUploaded(true);
            addNoteItem.setId("offline" + System.currentTimeMillis());
            task.getTask_history().add(addNoteItem.toTaskHistory());
            RealmOperations.updateRealmDatabase(activity, task);
            return;
        } else {
            if(addNoteItem.getNote().isEmpty())
                return;
            if(addNoteItem.getId()!=null && addNoteItem.getId().contains("offline"))
                return;
        }


        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_added")
                .add("job_id", task.getJob_id())
                .add("text", addNoteItem.getNote())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        // On success the id from the response replaces the item's id, the entry is appended to the
        // history, Realm is updated only if the task is already stored, and the activity is told
        // "text_added".
        RestClient.getApiInterface(activity).addTaskDetails(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                addNoteItem.setId(universalPojo.getInsertedID());
                addNoteItem.setUploaded(true);
                task.getTask_history().add(addNoteItem.toTaskHistory());
                RealmOperations.updateTaskIfExist(AddNotesView.this.activity, task);
                AddNotesView.this.activity.itemAdded("text_added");
            }

            @Override
            public void failure(APIError error) {
                // A failure whose status code still calls for caching takes the same offline path
                // as above; any other failure only sets the item's information to "Retry".
                if (AppManager.getInstance().isCachingRequired(AddNotesView.this.activity, error.getStatusCode())) {
                    addNoteItem.setUploaded(true);
                    addNoteItem.setId("offline" + System.currentTimeMillis());
                    task.getTask_history().add(addNoteItem.toTaskHistory());
                    RealmOperations.updateRealmDatabase(AddNotesView.this.activity, task);
                }else{
                    addNoteItem.setInformation("Retry");
                }
            }
        });

    }

    @Override
    public void onClick(View v) {
        // Only the save/remove button is handled; clicks from any other view fall through the
        // switch.
        switch (v.getId()) {
            case R.id.rlSaveDelete:
                // Tag true means the button saves the note, false means it deletes it
                boolean save = (boolean) rlSaveDelete.getTag();
                Utils.hideSoftKeyboard(activity,etCustomFieldValue);
                if (save) {
                    // The field text is copied into the item before addNote runs. The field is
                    // then locked and the button set to remove right away, before the request
                    // returns.
                    item.setNote(Utils.get(etCustomFieldValue));
                    addNote(item);
                    rlSaveDelete.setTag(false);
                    etCustomFieldValue.setEnabled(false);
                    imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
                } else {
                    // The row is detached through the activity first. deleteNote runs only when
                    // the item holds a note, so a row that was never saved leaves the history
                    // untouched.
                    activity.removeNotes(view);
                    rlSaveDelete.setTag(true);
                    if(!item.getNote().isEmpty())
                        deleteNote(item);
                }
                break;
        }
    }
    /**
     * Finds the first text entry whose id equals the item's id. In caching mode an entry with a
     * server id is kept but retyped as "text_deleted", and its id is prefixed, with the new id
     * also copied to the item. An entry that already has an offline id, and any entry in online
     * mode, is removed from the list instead.
     */
    private void deleteNote(final AddNoteItem addNoteItem) {
        try{
            ArrayList<TaskHistory> taskHistories = activity.getCurrentTask().getTask_history();
            for(int i=0;i<taskHistories.size();i++){
                TaskHistory taskHistory = taskHistories.get(i);
                // A null type or id makes equals throw; the catch below absorbs it and the search
                // ends without a change.
                if((taskHistory.getType().equals("text_added") || taskHistory.getType().equals("text_updated") || taskHistory.getType().equals("text_deleted")) && (taskHistory.getId().equals(addNoteItem.getId()))){
                    if (AppManager.getInstance().isCachingRequired(activity) && !taskHistory.getId().contains("offline")) {
                        taskHistory.setType("text_deleted");
                        // For example, id 42 gives the history and the item an id of "offline42".
                        taskHistory.setId("offline" + taskHistory.getId());
                        addNoteItem.setId(taskHistory.getId());
                        RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
                    } else {
                        // The loop breaks at once after the removal, so the shift of the later
                        // indexes never affects it.
                        taskHistories.remove(i);
                    }
                    break;
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        // In caching mode only the local change above is made and stored, and no request is sent.
        if (AppManager.getInstance().isCachingRequired(activity)) {
            RealmOperations.updateRealmDatabase(activity, activity.getCurrentTask());
            return;
        }
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(activity))
                .add("type", "text_deleted")
                .add("job_id", activity.getCurrentTask().getJob_id())
                .add("id", addNoteItem.getId())
                .add("lat", LocationUtils.getLATITUDE(activity))
                .add("lng", LocationUtils.getLONGITUDE(activity))
                .build();

        // The request sends the item's id. Success tells the activity "text_deleted". Failure does
        // nothing, so an entry removed above stays removed on the device.
        RestClient.getApiInterface(activity).deleteTaskDetail(Dependencies.getStringLocale(activity), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(activity, false,true) {
            @Override
            public void success(CommonResponse commonResponse) {
                activity.itemAdded("text_deleted");
            }

            @Override
            public void failure(APIError error) {
            }
        });
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
        // Non-empty text puts the button in save mode with the done icon. Clearing the field
        // returns it to remove mode, so an emptied row can be discarded with one click.
        if(charSequence.length()>0) {
            rlSaveDelete.setTag(true);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_done_small);
        }
        else {
            rlSaveDelete.setTag(false);
            imgSaveDelete.setBackgroundResource(R.drawable.ic_remove);
        }
    }

    @Override
    public void afterTextChanged(Editable editable) {

    }
}
