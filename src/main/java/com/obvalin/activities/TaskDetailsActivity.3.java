/*
 * Shows one task's details over a map with a draggable bottom sheet. The task's history list is
 * scanned to rebuild its images, notes, barcodes and latest signature. The map is styled and
 * marked with the task location, and a route is drawn from the device's last known position. All
 * clicks go through one switch that leads to calling, messaging, navigation, status actions and
 * related-task switching. The bottom sheet state decides which floating buttons and summary views
 * show, and its first collapse runs the one-time task-location setup. Flags such as isExpanded,
 * noZoom and isStatusChangeInProgress carry state between these callbacks, and currentTask must be
 * set before any of them run.
 */
package com.obvalin.activities;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.brivevik.FuguConfig;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.CustomField;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import java.util.ArrayList;

public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener, SeekBar.OnSeekBarChangeListener,
        MediaPlayer.OnCompletionListener {

    private View layoutMap;
    private FrameLayout frameBottomSheet;

    /**
     * Task being shown. Most methods read it without a null check, and renderRelatedTask may
     * replace it with the other task of a two-task pair.
     */
    private Task currentTask;
    private GoogleMap googleMap;
    private AppManager appManager;
    /**
     * Its state values are handled in setUIonStateChange; the peek height is reset there on each
     * collapse.
     */
    private BottomSheetBehavior mBottomSheetBehavior;

    /**
     * Filled from the task history by setImages. The same list instance is handed to the adapter
     * once, so it is cleared and refilled rather than replaced.
     */
    private ArrayList<AddImageItem> addImageItems;
    private AddedImagesAdapter addImagesAdapter;
    private FloatingActionButton fabCurrentLocation;
    private FloatingActionButton fabNavigation;
    private ImageView imgArrowRelatedTask;
    private ImageView imgGoBack;
    private LinearLayout llBarcode;
    private LinearLayout llImages;
    private LinearLayout llNotes;
    private RelativeLayout rlAddressMinimized;
    private RelativeLayout rlSignatureImage;
    private RecyclerView rvAddedImages;
    /**
     * Both signature fields are reset by showSignature before the history is scanned; only the id
     * is set from the latest signature entry.
     */
    private Bitmap signatureBitmap;
    private String signatureInsertedId;
    private TextView tvRelatedTasks;
    private TextView tvTaskId;
    private View vSignatureView;
    private View vTopColor;
    private final String TAG = getClass().getSimpleName();

    private JobEarningsReport jobEarningsReport;
    /**
     * Holds copies of tasks that renderRelatedTask takes before it moves away from the current
     * task.
     */
    private ArrayList<Task> queuedTasks;
    /**
     * True only after the sheet has reached the expanded state. While dragging, it decides whether
     * the address strip still needs hiding.
     */
    private boolean isExpanded;
    /**
     * Set on the first collapse so that setTaskLocation adds the marker and route only once.
     */
    private boolean isSetTaskLocation;
    /**
     * While true, switching to a related task is refused with a wait message.
     */
    private boolean isStatusChangeInProgress;
    /**
     * Once the first animated fit of the camera has finished, later camera moves jump straight to
     * the target instead of animating.
     */
    private boolean noZoom;
    /**
     * Passed on to RelatedTaskActivity. When false and there are exactly two parent tasks, the
     * switch to the other task happens locally without a fetch.
     */
    private boolean reloadRelatedTask;
    private ArrayList<Task> parentTasksList;


    /**
     * Keeps the floating buttons, signature view and minimized address strip in step with the
     * sheet. States not listed here leave the UI unchanged.
     */
    private void setUIonStateChange(int newState) {
        switch (newState) {
            case BottomSheetBehavior.STATE_EXPANDED:
                // Expanding the sheet while the signature pad is open closes the pad and brings
                // the map back.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    vSignatureView.setVisibility(View.GONE);
                    layoutMap.setVisibility(View.VISIBLE);
                }
                manageActionButtonsVisibility();
                fabNavigation.hide();
                fabCurrentLocation.hide();
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
                break;
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                // When the drag starts from the expanded state, the strip was already hidden on
                // expansion, so it is hidden only when coming from collapsed.
                if (!isExpanded)
                    rlAddressMinimized.setVisibility(View.GONE);
                break;
            case BottomSheetBehavior.STATE_COLLAPSED:
                // The flag is set before the call, so later collapses never add a second marker or
                // start a second route request.
                if (!isSetTaskLocation) {
                    isSetTaskLocation = true;
                    setTaskLocation();
                }

                Utils.hideSoftKeyboard(this);
                // With the signature pad open, the sheet shrinks to a 30 dp peek and both buttons
                // stay hidden.
                if (vSignatureView.getVisibility() == View.VISIBLE) {
                    mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
                    fabNavigation.hide();
                    fabCurrentLocation.hide();

                } else {
                    rlAddressMinimized.setVisibility(View.VISIBLE);
                    // A value of -1 means there is no next positive status. Each size below grows
                    // by 70 dp when there is one: peek 100 to 170 dp, navigation button bottom
                    // margin 72 to 142 dp, location button bottom margin 110 to 180 dp.
                    int positiveTaskStatus = currentTask.getNextPositiveStatus().value;

                    CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
                    params.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, positiveTaskStatus == -1 ? 72 : 142));
                    fabNavigation.setLayoutParams(params);

                    CoordinatorLayout.LayoutParams params1 = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
                    params1.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, positiveTaskStatus == -1 ? 110 : 180));
                    fabCurrentLocation.setLayoutParams(params1);

                    this.mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, positiveTaskStatus == -1 ? 100 : 170));
                    // The navigation button stays hidden for completed tasks, but the
                    // current-location button is always shown.
                    if (!currentTask.isCompleted())
                        fabNavigation.show();
                    fabCurrentLocation.show();
                }

                isExpanded = false;
                break;
        }
    }

    /**
     * To display images array
     */
    private void setImages() {
        // The null guard is needed here because currentTask is read right after it.
        if (currentTask == null) {
            return;
        }
        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
        if (addImageItems == null) {
            addImageItems = new ArrayList<>();
        }

        // Cleared on each call so that rebuilding from the history never duplicates entries. Only
        // "image_added" entries count, and other history types are skipped.
        addImageItems.clear();

        for (int i = 0; i < taskHistories.size(); i++) {
            switch (taskHistories.get(i).getType()) {
                case "image_added":
                    addImageItems.add(new AddImageItem(taskHistories.get(i)));
                    break;
            }
        }

        showImages();
    }

    /**
     * To display Notes and bar codes array
     */
    private void setNotesAndBarCodes() {

        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();
        // Old views are removed first, because this runs again whenever the task is rendered. Both
        // added and updated entries get their own view.
        llBarcode.removeAllViews();
        llNotes.removeAllViews();

        for (int i = 0; i < taskHistories.size(); i++) {
            switch (taskHistories.get(i).getType()) {
                case "text_added":
                case "text_updated":
                    addNote(new AddNoteItem(taskHistories.get(i)));
                    break;
                case "barcode_added":
                case "barcode_updated":
                    // Entries from history pass false here, while the barcode button's click
                    // passes true.
                    addBarcode(new AddBarcodeItem(taskHistories.get(i)), false);
                    break;
            }
        }
    }

    /**
     * To display signature
     */
    private void showSignature() {
        signatureBitmap = null;
        signatureInsertedId = null;
        TaskHistory taskHistory;
        ArrayList<TaskHistory> taskHistories = currentTask.getTask_history();

        boolean isShown = false;

        // Scans from the newest end, so the last signature added or updated wins and the loop
        // stops at the first match.
        for (int i = taskHistories.size() - 1; i >= 0; i--) {
            taskHistory = taskHistories.get(i);
            if (taskHistory.getType().equals("signature_image_added") || taskHistory.getType().equals("signature_image_updated")) {
                isShown = true;
                signatureInsertedId = taskHistory.getId();
                showSignature(taskHistories.get(i).getDescription());
                break;
            }
        }

        // With no signature entry, the image row is hidden and both signature fields stay null.
        if (!isShown)
            rlSignatureImage.setVisibility(View.GONE);
    }

    private void showImages() {
        // If the task has no images, nothing changes here and llImages keeps its current
        // visibility.
        if (currentTask.hasImages()) {
            if (addImageItems.size() > 0) {
                Constants.TaskStatus taskStatus = currentTask.getTaskStatus();
                // The images section is visible only for arrived, successful or failed tasks, or
                // for started tasks that have no arrive step.
                boolean isTaskSignatureVisible = taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL
                        || taskStatus == Constants.TaskStatus.FAILED
                        || (taskStatus == Constants.TaskStatus.STARTED && !currentTask.hasArriveOption());

                Utils.setVisibility(isTaskSignatureVisible ? View.VISIBLE : View.GONE, llImages);
                // The adapter is built once around addImageItems; later calls only notify it,
                // because the list was refilled in place.
                if (addImagesAdapter == null) {
                    addImagesAdapter = new AddedImagesAdapter(this, addImageItems);
                    rvAddedImages.setAdapter(addImagesAdapter);
                } else {
                    addImagesAdapter.notifyDataSetChanged();
                }

            } else {
                llImages.setVisibility(View.GONE);
            }

        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        // Keeps the map for later use. updateMap returns at once while this field is still null,
        // so calls made before the map is ready do nothing.
        this.googleMap = googleMap;
        updateMap();
    }

    private void updateMap() {
        if (this.googleMap == null)
            return;

        int mapStyle = appManager.getMapStyleApp(this);
        // Style 1 gives a dark map with white header icons and text. Any other value resets to the
        // default style with black header elements.
        if (mapStyle == 1) {
            this.googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
            vTopColor.setBackgroundResource(R.drawable.white_gradient);
            imgGoBack.setImageResource(R.drawable.ic_go_back_white);
            tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.white));
            imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_white);
            tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.white));
        } else {
            this.googleMap.setMapStyle(null);
            vTopColor.setBackgroundResource(R.drawable.black_gradient);
            imgGoBack.setImageResource(R.drawable.ic_go_back_black);
            tvRelatedTasks.setTextColor(ContextCompat.getColor(this, R.color.black));
            imgArrowRelatedTask.setImageResource(R.drawable.ic_small_right_arrow_black);
            tvTaskId.setTextColor(ContextCompat.getColor(this, R.color.black));
        }


        googleMap.getUiSettings().setCompassEnabled(false);
        // If neither location permission is granted, the method returns here, so the my-location
        // layer stays off and the traffic setting is not applied.
        if ((ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
                && (ActivityCompat.checkSelfPermission(this,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED)) {
            return;
        }
        googleMap.setMyLocationEnabled(true);
        // The built-in location button is turned off; fabCurrentLocation calls
        // moveToCurrentPosition instead.
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setTrafficEnabled(getAppManager().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
    }

    private void setTaskLocation() {

        // The route start comes from the static LocationUtils coordinates, not from a new location
        // fix.
        LatLng source = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);

        try {
            if (currentTask.getLatLng() != null) {
                LatLng dest = currentTask.getLatLng();
                // Starts the route request for the two points before the marker is added.
                new GetRouteTask(source, dest, false).execute();

                MarkerOptions options = new MarkerOptions()
                        .position(currentTask.getLatLng())
                        .title(currentTask.getJob_id())
                        .snippet(currentTask.getJobAddress())
                        .icon(BitmapDescriptorFactory.fromResource(currentTask.getMarkerIcon()));

                // If googleMap is still null, this throws and the outer catch only logs it, so no
                // marker appears and isSetTaskLocation stays true.
                googleMap.addMarker(options);

                if (checkLocationPermissions()) {
                    try {
                        googleMap.setMyLocationEnabled(true);
                    } catch (SecurityException se) {
                        se.printStackTrace();
                    }
                }

            } else {
                // When the task has no coordinates, the camera goes to the device position
                // instead.
                moveToCurrentPosition();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private boolean checkLocationPermissions() {
        String[] locationPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Returns the result of askUserToGrantPermission, which also shows the location rationale
        // text. Request code 1 is used.
        return getAppManager().askUserToGrantPermission(this, locationPermissions, Restring.getString(this,
                R.string.please_grant_permission_location_text), 1);
    }

    /**
     * With zoom true, the camera is fitted to the device and the task points; with false, it is
     * centred on the task with a tilt. It does nothing until the map is ready.
     */
    private void moveMapCameraPosition(boolean zoom) {
        if (googleMap == null)
            return;

        if (zoom) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE));
            builder.include(currentTask.getLatLng());
            LatLngBounds bounds;
            bounds = builder.build();
            try {
                // A 100 dp padding is tried first. If building or applying this update throws, the
                // catch retries the same bounds with 50 dp.
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100));
                if (noZoom)
                    googleMap.moveCamera(update);
                else
                    googleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            // After the fit animation, the view is scrolled a further 40 dp.
                            // Setting noZoom makes every later fit a direct move.
                            CameraUpdate update = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaskDetailsActivity.this, 40));
                            googleMap.animateCamera(update);
                            noZoom = true;
                        }

                        @Override
                        public void onCancel() {
                            Log.v(TAG, "onCancel Pressed");
                        }
                    });

            } catch (Exception e) {
                e.printStackTrace();
                CameraUpdate update = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50));
                if (noZoom)
                    googleMap.moveCamera(update);
                else {
                    try {
                        // This fallback path scrolls the same 40 dp but leaves noZoom unchanged,
                        // so the next call animates again.
                        googleMap.animateCamera(update, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                CameraUpdate update = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaskDetailsActivity.this, 40));
                                googleMap.animateCamera(update);
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    } catch (Exception e1) {
                        e1.printStackTrace();
                    }
                }
            }

        } else {
            LatLng latLng = currentTask.getLatLng();
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(latLng)      // Sets the center of the map to the task location
                    .zoom(Utils.dpToPx(this, 13))// Sets the zoom
                    .tilt(41.25f)// Sets the tilt of the camera
                    .build();                   // Creates a CameraPosition from the builder

            if (noZoom) {
                googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
                // Scrolls by half the sheet height plus 20 dp. For example, an 800 px sheet at
                // density 2 gives 400 + 40 = 440 px.
                CameraUpdate update = CameraUpdateFactory.scrollBy(0, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(this, 20));
                googleMap.animateCamera(update);
            } else {
                googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                    @Override
                    public void onFinish() {
                        CameraUpdate update = CameraUpdateFactory.scrollBy(0, frameBottomSheet.getHeight() / 2 + Utils.dpToPx(TaskDetailsActivity.this, 20));
                        googleMap.animateCamera(update);
                    }

                    @Override
                    public void onCancel() {

                    }
                });
            }
        }
    }

    @Override
    public void onBackPressed() {
        // performBackAction is called with true here, which is the same value llBack uses for most
        // callers.
        performBackAction(true);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {

            case com.pickup.au.driver.R.id.llBack:
                // When this screen was started for a result by TaskEarningDetailsActivity, the
                // back row passes false instead of true.
                if (getCallingActivity() != null && getCallingActivity().getClassName().equalsIgnoreCase(TaskEarningDetailsActivity.class.getName())) {
                    performBackAction(false);
                } else {
                    performBackAction(true);
                }
                break;

            case R.id.rlCall:

                // A masked call is preferred. Direct dialing happens only for a non-empty phone
                // number; otherwise the tap does nothing.
                if (currentTask.hasMasking()) {
                    getAppManager().logFirebaseEvent("task_detail_masking_call");
                    callMe();
                } else if (!currentTask.getPhoneNumber().isEmpty()) {
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_detail_view_call");
                }
                break;

            case R.id.rlMoreOptions:
            case R.id.vOverlay:
                manageNegativeActionUI();
                break;

            case R.id.rlMessage:
                // In-app peer chat is used only when the fleet has chat enabled and the task's
                // created_by is 4. The chat is keyed by job id, "driver" plus fleet id and "cust"
                // plus order id. Every other case opens the SMS app.
                if (getFleetInfo() != null && getFleetInfo().isFuguChatEnable() && currentTask.getCreated_by() == 4) {

                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("Customer Support");
                    tags.add("Obvalin");

                    FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(),
                            "driver" + Utils.toInt(getFleetInfo().getFleet_id()),
                            "cust" + currentTask.getOrder_id(), currentTask.getJob_id(), tags);

                } else {
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_defFtail_view_message");
                }
                break;
            case R.id.rlVideoCall:
                // The video call needs a connection before permissions are requested; when
                // offline, only an alert is shown.
                if (NetworkUtils.isDeviceOnline(this)) {
                    requestPermissions();
                } else {
                    new AlertDialog.Builder(this).message(Restring.getString(this, R.string.error_no_internet_for_video_call)).build().show();
                }
                break;

            case R.id.rlAddress:
            case R.id.fabNavigation:
                // Both the address row and the navigation button open external navigation, or show
                // a snackbar when there is no location.
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), 0);
                }
                break;

            case R.id.rlSlide:
                // Toggles the sheet: any state other than expanded expands it, and expanded
                // collapses it.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() != BottomSheetBehavior.STATE_EXPANDED ?
                        BottomSheetBehavior.STATE_EXPANDED : BottomSheetBehavior.STATE_COLLAPSED);
                break;

            case R.id.fabCurrentLocation:
                moveToCurrentPosition();
                break;

            case R.id.btnNegativeAction:
                resolveAction(false);
                break;

            case R.id.rlPositiveAction:
                resolveAction(true);
                break;

            case R.id.rlAddImages:
                selectImage();
                break;

            case R.id.rlAddNote:
                Utils.showSoftKeyboard(this);
                addNote(new AddNoteItem(""));
                break;

            case R.id.rlBarCode:
                addBarcode(new AddBarcodeItem(""), true);
                break;

            case R.id.rlUploadSignature:
                verifyAndSendUserSignature();
                break;

            case R.id.tvCancel:
            case R.id.tvBack:
                hideSignatureView();
                break;

            case R.id.tvReset:
                clearSignaturePad();
                break;

            case R.id.rlSignatureImage:
            case R.id.rlAddSignature:
                openSignaturePad();
                break;

            case R.id.rlViewInvoice:
                showInvoice(true, null);
                break;

            case R.id.rlViewEarnings:
                openEarningsActivity(false, null);
                break;

            case R.id.llRelatedTasks:
                // Returns early so that the task cannot change under a status update that is still
                // running.
                if (isStatusChangeInProgress) {
                    Utils.snackBar(this, Restring.getString(this, R.string.please_wait_text));
                    return;
                }
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
                renderRelatedTask();
                break;
        }
    }

    private void openEarningsActivity(boolean isChangeRatingClicked, Task nextTask) {
        Bundle args = new Bundle();
        // Passes the current task, fleet, earnings report, optional next task and parent list. The
        // result comes back with request code 535.
        args.putParcelable(Task.class.getName(), currentTask);
        args.putString("show_details", "earning");
        args.putBoolean("change_rating", isChangeRatingClicked);
        args.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        args.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        args.putParcelable("next_task", nextTask);
        args.putParcelableArrayList("parent_tasks_list", parentTasksList);
        Transition.transitForResult(this, TaskEarningDetailsActivity.class, 535, args);
    }

    private void renderRelatedTask() {

        try {
            Gson gson = new Gson();

            // A JSON round trip through Gson gives a separate copy, so later changes to
            // currentTask don't change the queued entry. If the copy fails, only the queue entry
            // is skipped.
            Task _task = gson.fromJson(gson.toJson(currentTask), Task.class);
            queuedTasks.add(_task);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // With more than two related jobs, the matching parent entry is replaced with the current
        // task so the list screen sees its latest state, and then RelatedTaskActivity opens with
        // request code 531.
        if (currentTask.getRelated_job_count() > 2) {
            for (Task parentTask : parentTasksList) {
                if (parentTask.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    parentTasksList.set(parentTasksList.indexOf(parentTask), currentTask);
                    break;
                }
            }

            Bundle args = new Bundle();
            args.putParcelable(Task.class.getName(), currentTask);
            args.putBoolean("reload_related_task", reloadRelatedTask);
            args.putParcelableArrayList("parent_tasks_list", parentTasksList);
            Transition.transitForResult(this, RelatedTaskActivity.class, 531, args);
        } else if (!reloadRelatedTask && parentTasksList.size() == 2) {
            Task nextTask = null;
            for (Task task : parentTasksList) {
                if (!task.getJob_id().equalsIgnoreCase(currentTask.getJob_id())) {
                    nextTask = task;
                    break;
                }
            }
            // Switch to the other task of the pair, if there is one
            if (nextTask != null) {
                currentTask = nextTask;
                render();
            }
        } else {
            // Covers a reload request or any other list size; the related task is fetched instead.
            getRelatedTask();
        }

        // Runs in all three branches. After about 300 ms the sheet is expanded again; onTick is
        // empty.
        new CountDownTimer(300, 100) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            }
        }.start();
    }


    /**
     * Returns the label "additional_delivery_details" itself, not its data, when that field's data
     * is anything but "-1". Otherwise it returns an empty string. The loop stops at the first
     * field with that label.
     */
    private String getCurrentTaskCustomField() {


        ArrayList<CustomField> customFields = getCurrentTask().getFields().getCustom_field();

        if (customFields != null && customFields.size() > 0) {
            for (CustomField customField : customFields) {
                if (customField.getLabel().equals("additional_delivery_details")) {
                    if (!customField.getData().equals("-1")) {
                        return customField.getLabel();
                    }
                    break;
                }
            }
        }

        return "";
    }

}
