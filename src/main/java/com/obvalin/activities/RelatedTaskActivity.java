/*
 * Shows a parent task's related tasks as markers on a Google map and as a list in a bottom sheet,
 * keeping the selected list row and the highlighted marker in step. onCreate reads the parent task
 * and an optional cached list from the intent, then either renders that list or fetches it through
 * loadTasksFor. render clears the map, rebuilds markers and selects the first one. Marker taps,
 * the arrow buttons and sheet collapse all meet in taskPosition, scrollTaskToPosition and
 * onMarkerClick. Task notifications, results from request 507 and showTaskDetails reload, merge or
 * hand back tasks.
 */
package com.obvalin.activities;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.R;
import com.obvalin.adapter.TasksAsListAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.ProgressDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.Task;
import com.obvalin.plugin.LinearLayoutManagerWithSmoothScroller;
import com.obvalin.plugin.PolylineOperations;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.google.android.gms.maps.model.BitmapDescriptorFactory.fromResource;

public class RelatedTaskActivity extends FragmentActivity implements OnMapReadyCallback,
        GoogleMap.OnMarkerClickListener, View.OnClickListener, TaskNotificationDialog.Listener {

    private ImageView imgNextTask, imgPreviousTask;
    private FrameLayout frameBottomSheet;
    private RecyclerView recyclerView;
    /**
     * Index shared by timeSortedTasksList, markerList and the adapter rows; scrollTaskToPosition
     * clamps it to 0..itemCount-1.
     */
    private int taskPosition;
    private FloatingActionButton fabNavigation;
    private GoogleMap googleMap;
    /**
     * currentMarker and currentTask are set together in onMarkerClick and cleared together in
     * clearView, because the previous marker's normal icon is taken from currentTask.
     */
    private Marker currentMarker;
    private Task parentTask,currentTask;

    private TasksAsListAdapter tasksAdapter;
    /**
     * Parallel to timeSortedTasksList: slot i holds task i's marker, or null when that task has no
     * LatLng, so marker and row indexes always match.
     */
    private ArrayList<Marker> markerList;

    /**
     * Encoded route strings drawn by populatePolylines; null or undecodable entries are skipped.
     */
    private ArrayList<String> polylines;
    private ArrayList<Task> timeSortedTasksList;

    /**
     * Constant fields, so onClick can use them as switch case labels.
     */
    private final int
            iNextTask = R.id.imgNextTask,
            iPreviousTask = R.id.imgPreviousTask,
            iSlide = R.id.rlSlide,
            iBack = com.pickup.au.driver.R.id.llBack;

    private BottomSheetBehavior mBottomSheetBehavior;
    private AppManager appManager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_related_task);

        boolean reload = false;
        // Any failure while reading the extras finishes the activity before any view is set up.
        try {
            Bundle bundle = getIntent().getExtras();
            if (bundle != null) { // reload_related_task forces fetching the related tasks from the server
                parentTask = bundle.getParcelable(Task.class.getName());
                timeSortedTasksList = bundle.getParcelableArrayList("parent_tasks_list");
                reload = bundle.getBoolean("reload_related_task");
            }
        } catch (Exception e) {
            finish();
            return;
        }
        imgNextTask = this.findViewById(iNextTask);
        imgPreviousTask = this.findViewById(iPreviousTask);

        /*
         * Init views
         */
        frameBottomSheet = this.findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = this.findViewById(R.id.imgSlide);
        recyclerView = findViewById(R.id.recyclerview);

        LinearLayoutManager lLayout = new LinearLayoutManager(RelatedTaskActivity.this);
        lLayout.setAutoMeasureEnabled(true);
        recyclerView.setLayoutManager(new LinearLayoutManagerWithSmoothScroller(RelatedTaskActivity.this));

        View llBottomSheet = this.findViewById(R.id.rlSlide);
        // The behavior is taken from the FrameLayout two levels above rlSlide, so the layout must
        // keep that nesting; another parent type would throw ClassCastException.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) llBottomSheet.getParent().getParent());

        DisplayMetrics metrics = getResources().getDisplayMetrics();
        int height = metrics.heightPixels;
        // The sheet is the screen height minus 92 dp, leaving a strip of map above it; for
        // example, if 92 dp is 276 px on a 1920 px screen, the sheet is 1644 px tall.
        frameBottomSheet.getLayoutParams().height = height - Utils.dpToPx(this, 92f);
        frameBottomSheet.requestLayout();
        if (mBottomSheetBehavior != null) {
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View bottomSheet, int newState) {
                    changeRecyclerViewHeight(newState);
                }

                @Override
                public void onSlide(@NonNull View bottomSheet, float slideOffset) {
                    // Flips the arrow as the sheet moves: offset 0 gives 0 degrees, 0.5 gives 90
                    // and 1 (expanded) gives 180.
                    imgSlide.setRotationX(180 * slideOffset);
                    Log.i("Offset", slideOffset + "");
                }
            });
            // State changes go through the callback above into changeRecyclerViewHeight, which
            // shows or hides the list, the arrows and the navigation button.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        }
        fabNavigation = this.findViewById(R.id.fabNavigation);
        /*
         * Set Listeners
         */
        Utils.setOnClickListener(this,
                imgNextTask, imgPreviousTask,
                fabNavigation, findViewById(iSlide), findViewById(iBack));
        ((SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map))
                .getMapAsync(RelatedTaskActivity.this);

        ((TextView) findViewById(R.id.tvTaskId)).setText(parentTask.getJob_id());

                // Needed before onResume, which registers this screen with the same instance.
                appManager = AppManager.getInstance();
        // The cached list is used only when no reload is asked for, it is non-empty and its size
        // equals the parent's related job count; for example, 3 cached tasks against a count of 4
        // goes to the server instead.
        if (!reload && timeSortedTasksList.size() > 0 && timeSortedTasksList.size() == parentTask.getRelated_job_count()) {
            tasksAdapter = new TasksAsListAdapter(RelatedTaskActivity.this, timeSortedTasksList);
            recyclerView.setAdapter(tasksAdapter);
            tasksAdapter.notifyDataSetChanged();

            render(timeSortedTasksList);
        } else {
            loadTasksFor();
        }

    }

    /**
     * Fits the list to the sheet state: dragging or expanded gives a 554 dp list with the button
     * and arrows hidden, collapsed gives 70 dp with them shown, settling only hides the button and
     * hidden changes nothing.
     */
    private void changeRecyclerViewHeight(int newState) {
        ViewGroup.LayoutParams rvParameters = recyclerView.getLayoutParams();

        switch (newState) {
            case BottomSheetBehavior.STATE_HIDDEN:
                break;

            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_EXPANDED: {
                rvParameters.height = Utils.dpToPx(this, 554f);
                recyclerView.setLayoutParams(rvParameters);

                fabNavigation.setVisibility(View.GONE);
                imgNextTask.setVisibility(View.GONE);
                imgPreviousTask.setVisibility(View.GONE);
                break;
            }

            case BottomSheetBehavior.STATE_COLLAPSED: {
                rvParameters.height = Utils.dpToPx(this, 70f);
                recyclerView.setLayoutParams(rvParameters);
                // Collapsing always goes back to the first task; scrollTaskToPosition then
                // highlights its marker if another one is highlighted.
                taskPosition=0;
                scrollTaskToPosition(false);
                fabNavigation.show();
                imgNextTask.setVisibility(View.VISIBLE);
                imgPreviousTask.setVisibility(View.VISIBLE);
                break;
            }

            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.setVisibility(View.GONE);
                break;
        }
    }


    @Override
    public void onBackPressed() {
        Transition.exit(this);
    }

    @Override
    public void onMapReady(GoogleMap mapView) {
        // The map may become ready before or after the task list arrives. The markers drawn here
        // appear only if the list is already set, since populateMarkers returns on a null list;
        // otherwise render draws them later.
        googleMap = mapView;
        if(googleMap!=null){
            // init Map with current position
            if (checkLocationPermissions())
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            googleMap.getUiSettings().setCompassEnabled(false);
            googleMap.getUiSettings().setMyLocationButtonEnabled(false);
            googleMap.setOnMarkerClickListener(this);
            googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));

            // Starts on the position held in LocationUtils, with the same zoom 13 and tilt 41.25
            // that moveToCurrentPosition uses.
            LatLng currentLocation = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            googleMap.moveCamera(
                    CameraUpdateFactory.newCameraPosition(
                            new CameraPosition
                                    .Builder().target(currentLocation)
                                    .zoom(13.0F).tilt(41.25F).build())
            );

            populateMarkers();
            populatePolylines();
        }
    }

    /**
     * Returns true so the map skips its default marker handling; this method moves the camera
     * itself.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {

        // back to default previous marker image
        if (currentMarker != null)
            currentMarker.setIcon(fromResource(currentTask.getMarkerIcon()));

        // Markers are matched to tasks by title, which populateMarkers sets to the job id; with
        // duplicate job ids the first match wins.
        String markerTitle = marker.getTitle();
        int position = 0;
        for (int i = 0; i < timeSortedTasksList.size(); i++) {
            Task eachTask = timeSortedTasksList.get(i);
            if (eachTask.getJob_id().equals(markerTitle)) {
                currentTask = eachTask;
                position = i;
                break;
            }
        }
        currentMarker = marker;
        currentMarker.setIcon(fromResource(currentTask.getSelectedMarkerIcon()));

        // The list is scrolled only when the index changed. currentMarker is already this marker,
        // so scrollTaskToPosition sees matching titles and does not call back into this method.
        if (position != taskPosition) {
            taskPosition = position;
            scrollTaskToPosition(false);
        }

        if(googleMap!=null)
            googleMap.animateCamera(CameraUpdateFactory.newLatLng(currentMarker.getPosition()));

        return true;
    }

    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        // Request code 1 and the location explanation text are passed on to AppManager, which
        // decides whether to prompt.
        return AppManager.getInstance().askUserToGrantPermission(this,
                permissions, Restring.getString(this, R.string.please_grant_permission_location_text),
                1);
    }

    /**
     * Sends the access token, the parent's pickup-delivery relationship and its job id. On success
     * the list is replaced by the server's array, in server order, under a new adapter. On a parse
     * error or API failure render(null) finishes the activity.
     */
    private void loadTasksFor() {
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", parentTask.getPickupDeliveryRelationship())
                .add("job_id", parentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(Dependencies.getStringLocale(this),
                params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                try {
                    Task[] tasks = commonResponse.toResponseModel(Task[].class);

                    timeSortedTasksList = new ArrayList<>(Arrays.asList(tasks));
                    tasksAdapter = new TasksAsListAdapter(RelatedTaskActivity.this,timeSortedTasksList);
                    recyclerView.setAdapter(tasksAdapter);
                    render(timeSortedTasksList);
                } catch (Exception e) {
                    e.printStackTrace();
                    render(null);
                    Utils.snackBar(RelatedTaskActivity.this,
                            Restring.getString(RelatedTaskActivity.this, R.string.failed_to_parse_response),
                            getWindow().getDecorView().findViewById(android.R.id.content), 0);
                }
            }

            @Override
            public void failure(APIError error) {
                render(null);
            }
        });
    }

    /**
     * Returns the live list, not a copy, so changes by the caller show up in this screen.
     */
    public ArrayList<Task> getParentTaskList() {
        return timeSortedTasksList;
    }

    private void moveToCurrentPosition() {
        if(googleMap!=null){
            LatLng currentLocation = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLocation).zoom(13.0F).tilt(41.25F).build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * The parameter shadows the field. Each caller passes the field itself, which populateMarkers
     * reads, so both are the same list. Null ends the screen.
     */
    private void render(ArrayList<Task> timeSortedTasksList) {
        if (timeSortedTasksList == null) {
            finish();
            return;
        } else
            frameBottomSheet.setVisibility(View.VISIBLE);
        clearView();
        populateMarkers();
        populatePolylines();
        // Only the first slot is auto-selected; if the first task has no location its slot is null
        // and nothing is highlighted.
        if (markerList != null && !markerList.isEmpty() && markerList.get(0) != null) {
            onMarkerClick(markerList.get(0));
        }
    }

    private void populatePolylines() {
        if (googleMap == null) return;

        if (polylines == null || polylines.isEmpty())
            return;

        for (String coordinates : polylines) {
            if (coordinates == null)
                continue;

            // Each string is decoded into points; a null or empty result adds no line for that
            // string.
            List<LatLng> routeCoOrdinates = PolylineOperations.decode(coordinates);
            if (routeCoOrdinates == null || routeCoOrdinates.size() <= 0)
                continue;
            PolylineOptions options = new PolylineOptions()
                    .width(8.0F).color(ContextCompat.getColor(this, R.color.accent)).geodesic(true);
            for (int i = 0; i < routeCoOrdinates.size(); i++)
                options.add(routeCoOrdinates.get(i));
            googleMap.addPolyline(options);
        }
    }

    private void clearView() {
        // Removes every marker and polyline. The selection is cleared so onMarkerClick does not
        // reset the icon of a removed marker.
        if(googleMap!=null) googleMap.clear();
        currentTask = null;
        currentMarker = null;
    }

    private void populateMarkers() {
        if (googleMap == null || timeSortedTasksList == null) return;
        // Rebuilt on each call, so its slots follow the current order of timeSortedTasksList.
        markerList = new ArrayList<>();

        for (Task task : timeSortedTasksList) {
            if (task.getLatLng() == null) {
                // A null slot keeps the indexes aligned with the list rows.
                markerList.add(null);
                continue;
            }
            MarkerOptions options = new MarkerOptions()
                    .position(task.getLatLng()).title(task.getJob_id()).snippet(
                            task.getJobAddress())
                            .icon(fromResource(task.getMarkerIcon()));
            Marker marker = googleMap.addMarker(options);
            markerList.add(marker);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.fabNavigation:
                // Navigation needs a selected task with a location; otherwise an error snackbar is
                // shown.
                if (currentTask != null && currentTask.getLatLng() != null) {
                    Utils.openNavigationApp(RelatedTaskActivity.this, currentTask.getLatLng());
                } else {
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), Utils.SNACKBAR_ERROR);
                }
                break;

            case iNextTask:
                // The arrows only move the index; scrollTaskToPosition clamps it. For example,
                // with 3 tasks, next at index 2 gives 3, which is clamped back to 2.
                taskPosition += 1;
                scrollTaskToPosition(true);
                break;

            case iPreviousTask:
                taskPosition -= 1;
                scrollTaskToPosition(true);
                break;
            case iBack:
                Transition.exit(this);
                break;
            case R.id.rlSlide:{
                // Expanded collapses; any other state, settling or dragging included, expands.
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
            break;
            }
        }
    }

    /**
     * isAllTaskVisible is true only for arrow presses, and only then does a marker-less or
     * already-selected slot still become the current task.
     */
    private void scrollTaskToPosition(boolean isAllTaskVisible) {

        Log.i("Position", taskPosition+"");
        if (tasksAdapter == null || timeSortedTasksList == null) {
            return;
        }

        // Clamping, for example with 3 items: -1 becomes 0 and hides the previous arrow; 5 becomes
        // 2 and hides the next arrow.
        if (taskPosition <= 0) {
            taskPosition = 0;
            imgPreviousTask.setVisibility(View.GONE);
        } else {
            imgPreviousTask.setVisibility(View.VISIBLE);
        }

        // With zero items the clamp gives -1. Any exception from the lookups below is then caught
        // and logged.
        int size = tasksAdapter.getItemCount();
        if (taskPosition >= size) {
            taskPosition = size - 1;
        }

        if (taskPosition >= size-1) {
            imgNextTask.setVisibility(View.GONE);
        } else {
            imgNextTask.setVisibility(View.VISIBLE);
        }
        try{
            recyclerView.scrollToPosition(taskPosition);

            if (markerList == null)
                return;

            Marker marker = markerList.get(taskPosition);
            // A slot with a marker that is not the highlighted one is selected through
            // onMarkerClick, which also moves the camera.
            if (marker != null && (currentMarker == null || !currentMarker.getTitle().equals(marker.getTitle())))
                onMarkerClick(marker);
            else if (timeSortedTasksList != null && isAllTaskVisible) {
                // Reached for a task without a marker, or for the already-highlighted marker. The
                // task becomes current, currentMarker takes this slot's value, possibly null, and
                // the camera returns to the user's position.
                currentTask = (timeSortedTasksList.get(taskPosition));
                if (currentMarker != null) {
                    currentMarker.setIcon(fromResource(currentTask.getMarkerIcon()));
                    currentMarker = marker;
                }

                moveToCurrentPosition();
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registration makes onTaskStatusChanged receive task notifications while this screen is
        // in front.
        appManager.resume(this);
        appManager.registerTaskNotificationListener(this);
    }

    @Override
    protected void onPause() {
        appManager.pause(this);
        Utils.hideSoftKeyboard(this);
        super.onPause();
    }

    @Override
    public void onTaskStatusChanged(int event, Bundle bundle) {
        ProgressDialog.show(this);
        loadTasksFor();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only an OK result for request 507 is handled. The reload flag starts a full fetch, and
        // any returned list is still merged locally.
        if (resultCode == Activity.RESULT_OK && requestCode == 507) {
            Bundle bundle = data.getExtras();
            boolean reload = bundle != null && bundle.getBoolean("reload_tasks_list", false);

            if (reload)
                onTaskStatusChanged(0, null);

            if (bundle != null)
                updateTaskOffline(bundle.getParcelableArrayList("parent_tasks_list"));
        }
    }

    /**
     * Each incoming task updates the first tracked task with the same job id. Incoming tasks with
     * no match are dropped, so this never adds or removes rows.
     */
    private void updateTaskOffline(ArrayList<Task> tasks) {
        if (tasks == null) return;

        if (timeSortedTasksList == null)
            return;
        for (Task task : tasks) {
            for (int i = 0; i < timeSortedTasksList.size(); i++) {
                Task trackedTask = timeSortedTasksList.get(i);
                if (Utils.assign(task.getJob_id()).equals(Utils.assign(trackedTask.getJob_id()))) {
                    // update the tracked task's fields in place
                    trackedTask.absorb(task);
                    break;
                }
            }
        }
        // Completed tasks are moved to the end only when routing is disabled. The adapter is then
        // refreshed and the markers redrawn, so they stay in the list's order.
        stackDownCompletedTasksIn(timeSortedTasksList);
        // The adapter is only notified here, because it already holds this same list object.
        updateTaskLists();
        render(timeSortedTasksList);
    }

    private void updateTaskLists() {
        Log.i("updateTaskList", "==" + timeSortedTasksList);
        if(tasksAdapter !=null)
        tasksAdapter.notifyDataSetChanged();
    }

    private void stackDownCompletedTasksIn(ArrayList<Task> tasks) {
        // The passed list is reordered in place; here that is the shared field backing the adapter
        // and markers.
        if (appManager.isRoutingEnabled(this))
            return;
        // Removing the completed tasks and appending them again keeps their relative order. For
        // example, [A done, B, C done] becomes [B, A, C].
        ArrayList<Task> completedTasks = new ArrayList<>();
        for (Task task : tasks)
            if (task.isCompleted())
                completedTasks.add(task);
        tasks.removeAll(completedTasks);
        tasks.addAll(completedTasks);
    }

    /**
     * Returns the chosen task as an OK result under the same Task class-name key that onCreate
     * reads, then closes this screen.
     */
    public void showTaskDetails(Task task) {
        Bundle parameter = new Bundle();
        parameter.putParcelable(Task.class.getName(), task);
        Intent intent = new Intent();
        intent.putExtras(parameter);
        setResult(Activity.RESULT_OK, intent);
        Transition.exit(RelatedTaskActivity.this);
    }
}
