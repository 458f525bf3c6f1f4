/*
 * Runs a driver's taxi-style task screen: a Google map with the route and a drop marker, a bottom
 * sheet with the customer, pickup and destination, and a slide control that moves the task to its
 * next status. init reads the Task from the launching intent, binds the views and calls render,
 * which repaints everything from currentTask and runs again after each server-side change. A
 * finished slide passes through field validation, an optional confirmation, a reason or OTP dialog
 * and a location-freshness check before changeTaskStatus posts the new status. Once the task is
 * STARTED, the sheet is hidden and a ride panel shows a running timer and an accumulated distance.
 */
package com.obvalin.activities;

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.content.ContextCompat;

import com.brivevik.FuguConfig;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.HomeActivity;
import com.obvalin.R;
import com.obvalin.activities.addNewTask.GetAddress;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Codes;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.appdata.Keys;
import com.obvalin.appdata.Restring;
import com.obvalin.database.RealmOperations;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.AppOptionalField;
import com.obvalin.model.CustomField;
import com.obvalin.model.Extras;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Map;
import com.obvalin.model.Task;
import com.obvalin.model.TaskHistory;
import com.obvalin.plugin.PausableChronometer;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.DateUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.opentok.OpenTokPermission;
import com.obvalin.utility.opentok.OpenTokPermissionCallback;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import retrofit2.Call;

public class TaxiActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener, SeekBar.OnSeekBarChangeListener, TaskNotificationDialog.Listener, PausableChronometer.Listener {
    private final String TAG = TaxiActivity.class.getName();
    AlertDialog alertdialog = null;
    /**
     * Formats the ride distance to at most one decimal place; updateDistanceFareTexts also
     * compares the formatted text with "1" to choose the singular or plural unit.
     */
    DecimalFormat decimalFormat = new DecimalFormat("#.#");
    private FrameLayout frameBottomSheet;
    private ImageView imgPickup, imgDestinationIcon;
    private View layoutSlider, vDestinationLine;
    private RelativeLayout rlOrderID, rlCall, rlMessage, rlVideoCall, rlShimmerSlider, rlDestinationAddress;
    private TextView tvTaskTimeAndType, tvOrderID, tvName, tvDestinationAddress, tvTaskStatus, tvTaskStatusMinimized, tvTimeAndTypeMinimized, tvTaskAddress, tvPositiveSlider, tvNegativeSlider, tvChangingStatus, tvAddressMinimized, tvHeader;
    private SeekBar slider;
    private Task currentTask;
    private BottomSheetBehavior mBottomSheetBehavior;
    /**
     * isExpanded records the last settled bottom sheet state, isRideStarted is recomputed by every
     * render, and noZoom becomes true after the first animated fit in moveMapCameraPosition so
     * later camera moves jump instead of animating.
     */
    private boolean isExpanded, isRideStarted, noZoom;
    private RelativeLayout rlAddressMinimized;
    private GoogleMap googleMap;
    private AppManager appManager;
    private FleetInfo fleetInfo;
    private LinearLayout llSlider, llDestinationAddress, llEnterAddress, llBack;
    private FrameLayout frameRideStarted;
    private PausableChronometer rideTimeChronometer;
    private TextView tvDestination, tvDistance;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    /**
     * destinationLatLng comes from the task's destination custom fields or from the GetAddress
     * picker; lastLatLng is the previous location sample used to add up the ride distance.
     */
    private LatLng destinationLatLng, lastLatLng;
    /**
     * totalDistance is kept in meters, since it starts from the task distance and grows by
     * MapUtils.distanceInMeters; it is multiplied by distanceConversionFactor only for display.
     */
    private double totalDistance, distanceConversionFactor;
    private String distanceUnit;
    /**
     * Kept as a field so checkOtp's callbacks can hide the dialog on success or clear the typed
     * OTP on failure.
     */
    private OtpDialog otpDialog;
    /**
     * Filled only when a SUCCESSFUL status change succeeds, and passed on to the earnings screen.
     */
    private JobEarningsReport jobEarningsReport;
    private final int iAddress = R.id.rlAddress, iSlide = R.id.rlSlide;
    /**
     * Largest distance in meters from the pickup at which the driver may mark ARRIVED; render
     * replaces the default of 500 with the "minPickupDistance" custom field when that parses as a
     * number.
     */
    private double minPickDistance = 500;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // init runs before appManager and fleetInfo are assigned; setContactDetailsVisibility
        // loads fleetInfo itself when it is still null.
        super.onCreate(savedInstanceState);
        Log.e("Activity Name",TaxiActivity.class.getName());
        setContentView(R.layout.activity_taxi);
        init();
        appManager = getAppManager();
        fleetInfo = appManager.getFleetInfo();
        appManager.initializeFugu(this);
        setStrings();

    }

    private void setStrings() {
        ((TextView)findViewById(R.id.tvEnterDestination)).setText(Restring.getString(this, R.string.enter_destination));
        ((TextView)findViewById(R.id.tvRideTime)).setText(Restring.getString(this, R.string.ride_time));
        ((TextView)findViewById(R.id.tvDistanceLabel)).setText(Restring.getString(this, R.string.distance_text));
    }

    private void init() {
        try {
            // The task arrives as a Parcelable keyed by the Task class name; if the extras are
            // missing, the exception ends the activity before any view is bound.
            if (currentTask == null)
                currentTask = getIntent().getExtras().getParcelable(Task.class.getName());
        } catch (Exception e) {
            e.printStackTrace();
            finish();
            return;
        }
        llBack = findViewById(com.pickup.au.driver.R.id.llBack);
        tvHeader = findViewById(R.id.tvHeader);
        // The map loads asynchronously; onMapReady stores it and draws through updateMap, which
        // does nothing until then.
        SupportMapFragment fragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.google_map);
        fragment.getMapAsync(this);

        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        final ImageView imgSlide = findViewById(R.id.imgSlide);
        // The sheet behaviour belongs to the parent FrameLayout of the task details content, not
        // to frameBottomSheet itself.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) findViewById(R.id.content_taxi_task_details).getParent());
        int screenHeight = getResources().getDisplayMetrics().heightPixels;
        // The sheet fills the screen minus 190dp, the same as the peek height set below. For
        // example, a 2000 px screen at density 3 gives a sheet of 2000 − 570 = 1430 px.
        frameBottomSheet.getLayoutParams().height = screenHeight - Utils.dpToPx(this, 190f);
        frameBottomSheet.requestLayout();

        fabNavigation = findViewById(R.id.fabNavigation);
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider);
        rlCall = findViewById(R.id.rlCall);
        rlMessage = findViewById(R.id.rlMessage);
        rlVideoCall = findViewById(R.id.rlVideoCall);
        tvName = findViewById(R.id.tvName);
        tvTaskAddress = findViewById(R.id.tvAddress);
        rlDestinationAddress = findViewById(R.id.rlDestinationAddress);
        tvDestinationAddress = findViewById(R.id.tvDestination);
        imgPickup = findViewById(R.id.imgPickupIcon);
        imgDestinationIcon = findViewById(R.id.imgDestinationIcon);
        vDestinationLine = findViewById(R.id.vDestinationLine);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 190f));
        if (mBottomSheetBehavior != null)
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(@NonNull View view, int newState) {
                    setUIonStateChange(newState);
                }

                @Override
                public void onSlide(@NonNull View view, float slideOffset) {
                    // Rotates the arrow with the drag: offset 0 (collapsed) gives 0°, offset 1
                    // (expanded) gives −180°, so it flips as the sheet opens.
                    imgSlide.setRotationX(-(slideOffset * 180));
                }
            });
        // The sheet opens expanded, so the arrow is preset to the rotation it would have at full
        // offset.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);
        rlAddressMinimized = findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized);
        layoutSlider = findViewById(R.id.layoutSlider);
        tvPositiveSlider = findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider);
        slider = findViewById(R.id.slider);
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = findViewById(R.id.tvChangingStatus);
        llSlider = findViewById(R.id.llSlider);

        frameRideStarted = findViewById(R.id.frameRideStarted);
        rideTimeChronometer = findViewById(R.id.rideChronometer);
        rideTimeChronometer.setListener(this);

        tvDistance = findViewById(R.id.tvDistance);

        tvDestination = findViewById(R.id.tvDestinationAddress);
        llDestinationAddress = findViewById(R.id.llDestinationAddress);
        llEnterAddress = findViewById(R.id.llEnterAddress);

        tvOrderID = findViewById(R.id.tv_order_id);
        rlOrderID = findViewById(R.id.rlOrderID);

        // Every view listed here is dispatched by the single onClick switch on its view id.
        Utils.setOnClickListener(this,
                rlCall,
                rlMessage,
                rlVideoCall,
                findViewById(R.id.rlAddress),
                findViewById(R.id.rlSlide),
                fabNavigation,
                fabCurrentLocation,
                llEnterAddress,
                llDestinationAddress, rlDestinationAddress,
        llBack);

        render();
    }

    /**
     * Rebuilds the whole screen from currentTask: header, order id, address, status colours,
     * contact buttons, slider labels, destination row, ride panel, map and FAB positions. It is
     * safe to call again after any task change, and it is, from updateTask, getTaskFromServer,
     * failures and onActivityResult.
     */
    private void render() {

        String taskCustomer = Utils.assign(currentTask.getCustomerName());
        String taskAddress = Utils.assign(currentTask.getJobAddress());

        // Assigning Order ID

        String orderID = Utils.assign(currentTask.getOrder_id());
        Constants.TaskType taskType = currentTask.getTaskType();
        // The order row is shown only for a non-empty order id, as "<order id label> #" followed
        // by the id.
        if(!Utils.isEmpty(orderID)) {
            rlOrderID.setVisibility(View.VISIBLE);
            tvOrderID.setText(getString(R.string.order_id) + " #");
            tvOrderID.append(orderID);
        }else {
            rlOrderID.setVisibility(View.GONE);
        }

        String timeAndType;
        // Only delivery and pickup tasks append " - " and the type text after the lowercased task
        // time; other types show the time alone.
        if (taskType == Constants.TaskType.DELIVERY || taskType == Constants.TaskType.PICK_UP) {
            timeAndType = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            timeAndType = currentTask.getTimeOfTask(this).toLowerCase();
        }

        tvTaskTimeAndType.setText(timeAndType);
        tvTimeAndTypeMinimized.setText(timeAndType);
        // Newlines are stripped so the address stays on one line in both the expanded and
        // minimized rows.
        tvTaskAddress.setText(taskAddress.replaceAll("\\n", ""));
        tvAddressMinimized.setText(taskAddress.replaceAll("\\n", ""));
        tvTaskStatus.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvTaskStatusMinimized.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));
        tvName.setText(taskCustomer);

        if (taskCustomer.isEmpty())
            tvName.setText(Restring.getString(this, R.string.no_recipient_text));

        setContactDetailsVisibility();
        manageActionButtonsVisibility();
        try {
            // A missing or non-numeric "minPickupDistance" field throws here, leaving
            // minPickDistance at its previous value.
            minPickDistance = Double.parseDouble(getCustomFieldData("minPickupDistance"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        tvPositiveSlider.setText(Restring.getString(this, currentTask.getNextPositiveStatusTaxiText()));
        tvNegativeSlider.setText(Restring.getString(this, currentTask.getNextNegativeStatusTaxiText()));
        // At ARRIVED the pickup has been reached, so the destination row appears and the pickup
        // icon turns from a pin into a dot.
        rlDestinationAddress.setVisibility(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? View.VISIBLE : View.GONE);
        imgPickup.setBackgroundResource(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ? R.drawable.dot_black : R.drawable.ic_black_pin);

        // Once the ride is STARTED, the screen routes to the destination, not the
        // pickup, and moveMapCameraPosition does nothing.
        isRideStarted = currentTask.getTaskStatus() == Constants.TaskStatus.STARTED;
        // Loads the destination from custom fields only at ARRIVED; for a STARTED task the block
        // below reads it if it is still null.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
            manageDestinationVisibility();
        }
        tvHeader.setText(Restring.getString(this, isRideStarted ? R.string.drop : R.string.pick) + " " + taskCustomer);

        frameBottomSheet.setVisibility(isRideStarted ? View.GONE : View.VISIBLE);
        frameRideStarted.setVisibility(isRideStarted ? View.VISIBLE : View.GONE);

        // Matches setUIonStateChange, which also hides both FABs while the sheet is expanded.
        if (mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED) {
            fabCurrentLocation.hide();
            fabNavigation.hide();
        }
        if (isRideStarted) {
            setInRideData();
            Log.e("Navigation","reach to this point :: "+destinationLatLng);
            fabNavigation.hide();
            String destinationAddress = tvDestinationAddress.getText().toString();

            // A STARTED task opened fresh has no picked destination yet, so it is read from the
            // custom fields; if that fails the destination text is cleared and no navigation FAB
            // is shown.
            if(destinationLatLng == null) {
                try {
                    double lat = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                    double lng = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                    destinationAddress = getCustomFieldData("destinationAddress");
                    destinationLatLng = new LatLng(lat, lng);
                    Log.e("Navigation","reach to this point  null :: "+destinationLatLng);
                } catch (Exception e) {
                    e.printStackTrace();
                    tvDestination.setText("");
                }

            }
            // With a destination known, the "enter destination" prompt is swapped for the address
            // line, which is selected so a marquee can scroll long text.
            if(destinationLatLng!=null){
                Log.e("Navigation","reach to this point not null :: "+destinationLatLng);
                llDestinationAddress.setVisibility(View.VISIBLE);
                llEnterAddress.setVisibility(View.GONE);
                if (!currentTask.isCompleted())
                    fabNavigation.show();
                tvDestination.setText(destinationAddress);
                tvDestination.setSelected(true);
            }
            fabCurrentLocation.show();
        }

        updateMap();
        CoordinatorLayout.LayoutParams lp = (CoordinatorLayout.LayoutParams) fabNavigation.getLayoutParams();
        // The FABs sit higher while the ride panel is shown: navigation 220dp from the bottom
        // instead of 162dp, current-location 265dp instead of 210dp.
        lp.setMargins(0, 0, Utils.dpToPx(this, 28f), Utils.dpToPx(this, isRideStarted ? 220f : 162f));
        fabNavigation.setLayoutParams(lp);

        CoordinatorLayout.LayoutParams lpCurrentLocation = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
        lpCurrentLocation.setMargins(Utils.dpToPx(this, 28f), 0, 0, Utils.dpToPx(this, isRideStarted ? 265f : 210f));
        fabCurrentLocation.setLayoutParams(lpCurrentLocation);

        // A completed task leaves for the home screen; the lines below still run on this activity
        // before it goes.
        if(currentTask.isCompleted())
            performBackAction();
        // The back arrow follows canGoBack, so it is hidden while the task is STARTED or ARRIVED.
        llBack.setVisibility(canGoBack() ?View.VISIBLE : View.GONE);
        findViewById(R.id.rlNavigation).setVisibility((!currentTask.isCompleted()) ? View.VISIBLE : View.GONE);
        findViewById(R.id.rlAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * With no "destinationAddress" field, the destination line and pin turn red to prompt the
     * driver to pick one. Otherwise the address is shown and the coordinates are parsed from
     * "destinationLatitude" and "destinationLongitude"; if parsing fails, destinationLatLng keeps
     * its old value and only tvDestination is cleared.
     */
    private void manageDestinationVisibility() {
        tvDestinationAddress.setText(getCustomFieldData("destinationAddress"));
        if (getCustomFieldData("destinationAddress").isEmpty()) {
            vDestinationLine.setBackgroundResource(R.color.red);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_red_pin);
        } else {
            tvDestination.setText(getCustomFieldData("destinationAddress"));
            tvDestination.setSelected(true);
            try {
                double lat = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double lng = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(lat, lng);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
            vDestinationLine.setBackgroundResource(R.color.black_05);
            imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);
            try {
                double lat = Double.parseDouble(getCustomFieldData("destinationLatitude"));
                double lng = Double.parseDouble(getCustomFieldData("destinationLongitude"));
                destinationLatLng = new LatLng(lat, lng);
            } catch (Exception e) {
                e.printStackTrace();
                tvDestination.setText("");
            }
        }
    }

    /**
     * Returns the data of the first custom field whose label matches the key ignoring case, chosen
     * by Utils.assign between the fleet data and the field data; it returns "" when the task has
     * no custom fields or no label matches, which callers that parse numbers treat as a failed
     * parse.
     */
    private String getCustomFieldData(String key) {
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.getLabel().equalsIgnoreCase(key)) {
                    return Utils.assign(customField.getFleet_data(), customField.getData());
                }
            }
        }
        return "";
    }

    /**
     * Seeds the chronometer with the ride time so far and shows it as HH:MM:SS at once. For
     * example, 3,723,000 ms gives 1 hour, (3,723,000 − 3,600,000) / 60,000 = 2 minutes and
     * (123,000 − 120,000) / 1000 = 3 seconds, shown as "01:02:03".
     */
    private void setInRideData() {
        long rideTime = currentTask.getRideTimeTillArrived();
        rideTimeChronometer.elapsedTime = rideTime;
        int hours = (int) (rideTime / (1000 * 60 * 60));
        int minutes = (int) (rideTime - hours * 3600000) / 60000;
        int seconds = (int) (rideTime - hours * 3600000 - minutes * 60000) / 1000;
        String sh = hours < 10 ? "0" + hours : "" + hours;
        String sm = minutes < 10 ? "0" + minutes : "" + minutes;
        String ss = seconds < 10 ? "0" + seconds : "" + seconds;
        rideTimeChronometer.setText(sh + ":" + sm + ":" + ss);
        // Distance resumes from the task's stored distance rather than from zero, and the unit and
        // factor come from custom fields.
        totalDistance = currentTask.getDistance();
        distanceUnit = getCustomFieldData("distanceUnit");
        try {
            // A missing or bad factor leaves distanceConversionFactor at its previous value, which
            // is 0.0 until one parse succeeds.
            distanceConversionFactor = Double.parseDouble(getCustomFieldData("distanceConversionFactor"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        updateDistanceFareTexts();
        // Started after the text is set; the chronometer then calls updateFare through its
        // listener, which adds distance again.
        rideTimeChronometer.start();

    }

    /**
     * Synchronized because it changes the shared totalDistance and lastLatLng. Each call recentres
     * the map on the last known position at zoom 13, adds the distance travelled since the
     * previous sample and rewrites the distance text.
     */
    private synchronized void updateDistanceFareTexts() {
        if (googleMap != null) {
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(LocationUtils.getLastLatLng(this))
                    .zoom(13f)
                    .build();

            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
        Location location = LocationUtils.getLastGoodLocation(this);
        // A sample with either coordinate equal to zero is skipped, so it neither adds distance
        // nor becomes the next reference point.
        if (Utils.compareDouble(location.getLatitude(), 0) != 0 && Utils.compareDouble(location.getLongitude(), 0) != 0) {
            LatLng latlng = new LatLng(location.getLatitude(), location.getLongitude());
            // The first usable sample only sets the reference; distance is added from the second
            // sample on.
            if (lastLatLng != null) {
                totalDistance += MapUtils.distanceInMeters(lastLatLng, latlng);
            }
            lastLatLng = latlng;
        }
        // For example, 1609 m with a factor of 0.000621 gives about 0.999, which formats as "1"
        // and takes the singular unit, while 2.5 gets the unit plus "s".
        double toDisplayDistance = Math.abs(totalDistance) * distanceConversionFactor;
        if (decimalFormat.format(toDisplayDistance).equalsIgnoreCase("1")) {
            tvDistance.setText(decimalFormat.format(toDisplayDistance) + " " + distanceUnit);
        } else {
            tvDistance.setText(decimalFormat.format(toDisplayDistance) + " " + distanceUnit + "s");
        }
    }

    /**
     * Contact buttons show only while the task is ACCEPTED, STARTED or ARRIVED. The call button
     * needs a phone number or masking. The message button needs in-app chat (chat enabled and
     * created_by equal to 4) or a phone number without masking. So an active task with masking and
     * no chat shows call but not message.
     */
    private void setContactDetailsVisibility() {
        if (this.fleetInfo == null)
            this.fleetInfo = getAppManager().getFleetInfo();
        boolean isActiveStatus = currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.STARTED || currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED;
        // The call button shows for an active task with a phone number or with masked calling;
        // masked calls go through the server in makeMaskCall().
        boolean phoneExists = isActiveStatus && !currentTask.getPhoneNumber().isEmpty();
        phoneExists = phoneExists || isActiveStatus && currentTask.hasMasking();
        rlCall.setVisibility(phoneExists ? View.VISIBLE : View.GONE);
        boolean messageExists = isActiveStatus && fleetInfo != null && fleetInfo.isFuguChatEnable() && currentTask.getCreated_by() == 4;
        messageExists = messageExists || (phoneExists && !currentTask.hasMasking());
        rlMessage.setVisibility(messageExists ? View.VISIBLE : View.GONE);
        rlCall.setEnabled(phoneExists);
        // The message button is enabled whenever it is shown, in-app chat without a phone number
        // included.
        rlMessage.setEnabled(messageExists);
        // Video call uses the same conditions as in-app chat, but with the fleet's video call flag
        // instead of the chat flag.
        rlVideoCall.setVisibility((isActiveStatus && fleetInfo != null && fleetInfo.isVideoCallEnabled() && currentTask.getCreated_by() == 4) ? View.VISIBLE : View.GONE);
    }

    /**
     * Keeps the FABs, the minimized address row and the camera in step with the sheet. While it
     * moves, the FABs hide; at rest, expanded centres on the pickup and collapsed fits the driver
     * and pickup together.
     */
    private void setUIonStateChange(int state) {
        switch (state) {
            case BottomSheetBehavior.STATE_DRAGGING:
            case BottomSheetBehavior.STATE_SETTLING:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                // The minimized row is hidden only when a drag starts from collapsed; when
                // starting from expanded it is already gone.
                if (!isExpanded)
                    rlAddressMinimized.setVisibility(View.GONE);
                break;
            case BottomSheetBehavior.STATE_EXPANDED:
                fabNavigation.hide();
                fabCurrentLocation.hide();
                // Expanded: the pickup is centred and shifted above the tall sheet.
                // moveMapCameraPosition does nothing once the ride has started.
                moveMapCameraPosition(false);
                rlAddressMinimized.setVisibility(View.GONE);
                isExpanded = true;
                break;
            case BottomSheetBehavior.STATE_COLLAPSED: {
                // Collapsed: the camera fits both the current location and the pickup, and the
                // keyboard is closed in case an input had focus.
                moveMapCameraPosition(true);
                Utils.hideSoftKeyboard(this);
                rlAddressMinimized.setVisibility(View.VISIBLE);
                if (!currentTask.isCompleted())
                    fabNavigation.show();
                fabCurrentLocation.show();
                isExpanded = false;
                break;
            }
        }
    }

    /**
     * Called once the map fragment is ready; until then googleMap is null and updateMap returns at
     * once.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        updateMap();
    }

    /**
     * Redraws the map from scratch: it clears the overlays, applies the light or dark style (with
     * a header colour that stays readable on it), sets the UI flags and traffic, jumps to the
     * current location, then positions the camera and requests the route.
     */
    private void updateMap() {
        if (googleMap == null) return;
        googleMap.clear();
        // A map style setting of 0 means the default style with a black header; any other value
        // loads the dark raw style with a white header.
        if(appManager.getMapStyleApp(this) ==0) {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.black));
            googleMap.setMapStyle(null);
        }
        else {
            tvHeader.setTextColor(ContextCompat.getColor(this, R.color.white_100));
            googleMap.setMapStyle(MapStyleOptions.loadRawResourceStyle(this, R.raw.map_style_black));
        }
        googleMap.getUiSettings().setCompassEnabled(false);
        googleMap.setMyLocationEnabled(true);
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);
        googleMap.setTrafficEnabled(AppManager.getInstance().getSetting(this, Keys.Setting.TRAFFIC_ON_MAP));
        // The first jump uses LocationUtils' stored coordinates at zoom 13 with a 41.25° tilt,
        // before moveMapCameraPosition and drawPath move the camera again.
        LatLng currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(currentLatLng).zoom(13f).tilt(41.25f).build();
        googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        try {
            // Asking for location permission may show a request; the later setMyLocationEnabled
            // call is wrapped to absorb a SecurityException.
            if (checkLocationPermissions()) {
                try {
                    googleMap.setMyLocationEnabled(true);
                } catch (SecurityException e1) {
                    e1.printStackTrace();
                }
            }
            // Exceptions from camera moves or route drawing are caught here, so a map failure does
            // not stop the activity.
            moveMapCameraPosition(false);
            drawPath();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws from the current location to the destination while STARTED, and to the pickup
     * otherwise. When that target is null, as with a started ride that has no destination yet,
     * nothing is drawn.
     */
    private void drawPath() {
        LatLng pickLatlng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        LatLng dropLatlng = currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ? this.destinationLatLng : currentTask.getLatLng();
        googleMap.clear();

        if (dropLatlng != null) {
            // The route polyline arrives later from GetRouteTask; the marker and camera fit are
            // applied straight away.
            new GetRouteTask(pickLatlng, dropLatlng).execute();
            //Add Markers
            MarkerOptions dropMarkerOption = new MarkerOptions()
                    .position(dropLatlng)
                    .icon(BitmapDescriptorFactory.fromResource(R.mipmap.selected_icon));
            googleMap.addMarker(dropMarkerOption);

            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            builder.include(dropLatlng);
            builder.include(pickLatlng);
            // Fits both the current location and the target with 70dp of padding.
            CameraUpdate cuLatLng = CameraUpdateFactory.newLatLngBounds(builder.build(), Utils.dpToPx(this, 70f));
            googleMap.animateCamera(cuLatLng);

        }
    }

    /**
     * Returns whatever AppManager reports for coarse and fine location, with request code 1 and a
     * localized explanation message.
     */
    private boolean checkLocationPermissions() {
        String[] requiredPermissions = new String[]{
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.ACCESS_FINE_LOCATION
        };
        return AppManager.getInstance().askUserToGrantPermission(this, requiredPermissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1);
    }

    /**
     * Does nothing once the ride is started. With scroll true it fits the current location and
     * pickup; with scroll false it centres on the pickup. In both cases the first move animates
     * and a follow-up scroll moves the point clear of the sheet; later moves jump once noZoom is
     * set.
     */
    private void moveMapCameraPosition(boolean scroll) {
        if (isRideStarted) return;
        if (scroll) {
            LatLngBounds.Builder builder = new LatLngBounds.Builder();
            LatLng pick = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            builder.include(pick);
            builder.include(currentTask.getLatLng());
            LatLngBounds bounds = builder.build();

            try {
                // Fits with 100dp of padding. After the first animated fit, a 40dp scroll is
                // applied and noZoom is set, so later collapses use moveCamera directly.
                CameraUpdate cuLatLng = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 100f));
                if (noZoom) {
                    googleMap.moveCamera(cuLatLng);
                } else {
                    googleMap.animateCamera(cuLatLng, new GoogleMap.CancelableCallback() {
                        @Override
                        public void onFinish() {
                            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40f));
                            googleMap.animateCamera(cameraUpdate);
                            noZoom = true;
                        }

                        @Override
                        public void onCancel() {
                            Log.v(TAG, "onCancel Pressed");
                        }
                    });
                }
            } catch (Exception e) {
                // Applying a bounds update before the map has a size throws, so this retries with
                // 50dp of padding. This fallback's onFinish does not set noZoom, so the next
                // collapse animates again.
                e.printStackTrace();
                CameraUpdate cuLatLng = CameraUpdateFactory.newLatLngBounds(bounds, Utils.dpToPx(this, 50f));
                if (noZoom) {
                    googleMap.moveCamera(cuLatLng);
                } else {
                    try {
                        googleMap.animateCamera(cuLatLng, new GoogleMap.CancelableCallback() {
                            @Override
                            public void onFinish() {
                                CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, Utils.dpToPx(TaxiActivity.this, 40f));
                                googleMap.animateCamera(cameraUpdate);
                            }

                            @Override
                            public void onCancel() {
                                Log.v(TAG, "onCancel Pressed");
                            }
                        });
                    } catch (Exception e2) {
                        e2.printStackTrace();
                    }
                }
            }
            return;
        }
        LatLng latlng = currentTask.getLatLng();
        CameraPosition cameraPosition = new CameraPosition.Builder().target(latlng).zoom(13f).tilt(41.25f).build();
        if (noZoom) {
            googleMap.moveCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
            // Scrolling by half the sheet height plus 20dp places the pickup above the sheet; with
            // a 1430 px sheet that is 715 px plus 20dp.
            CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(TaxiActivity.this, 20f));
            googleMap.animateCamera(cameraUpdate);
        } else {
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition), new GoogleMap.CancelableCallback() {
                @Override
                public void onFinish() {
                    CameraUpdate cameraUpdate = CameraUpdateFactory.scrollBy(0, (frameBottomSheet.getHeight() / 2) + Utils.dpToPx(TaxiActivity.this, 20f));
                    googleMap.animateCamera(cameraUpdate);
                }

                @Override
                public void onCancel() {

                }
            });
        }
    }

    @Override
    public void onClick(View view) {
        // Central click dispatcher for every view registered in init.
        switch (view.getId()) {

            case com.pickup.au.driver.R.id.llBack: {
                performBackAction();
                break;
            }

            // The address row and the navigation FAB open an external navigation app: to the
            // destination during a ride, to the pickup otherwise.
            case R.id.rlAddress:
            case R.id.fabNavigation: {
                Utils.openNavigationApp(TaxiActivity.this, isRideStarted ? destinationLatLng : currentTask.getLatLng());
                break;
            }
            case R.id.fabCurrentLocation : {
                    moveToCurrentPosition();
                    break;

            }
            // The destination picker needs a Google Maps key in the fleet's map settings. It is
            // seeded with the current destination coordinates, if any, and the shown address, and
            // its result returns through onActivityResult with request code 520.
            case R.id.llEnterAddress:
            case R.id.rlDestinationAddress:
            case R.id.llDestinationAddress: {
                Map map = AppManager.getInstance().getFleetInfo().getMap();
                if (map != null && !Utils.isEmpty(map.getGoogleKey())) {
                    Bundle bundle = new Bundle();
                    if (destinationLatLng != null) {
                        bundle.putDouble("obvalin_latitude", destinationLatLng.latitude);
                        bundle.putDouble("obvalin_longitude", destinationLatLng.longitude);
                    }
                    bundle.putString("address", Utils.get(tvDestinationAddress));
                    Transition.transitForResult(this, GetAddress.class, 520, bundle);
                } else {
                    Utils.snackBar(TaxiActivity.this, getString(R.string.google_map_key_is_empty));
                }
                return;
            }


            // Toggles the sheet between expanded and collapsed; any other state counts as not
            // expanded and expands it.
            case R.id.rlSlide: {
                mBottomSheetBehavior.setState(mBottomSheetBehavior.getState() == BottomSheetBehavior.STATE_EXPANDED ? BottomSheetBehavior.STATE_COLLAPSED : BottomSheetBehavior.STATE_EXPANDED);
                break;
            }

            case R.id.rlCall: {
                // Masking comes first, so a masked task never reveals the number in the dialer
                // even when one exists.
                if(currentTask.hasMasking()) {
                    AppManager.getInstance().logFirebaseEvent("task_detail_masking_call");
                    makeMaskCall();
                }else if(!currentTask.getPhoneNumber().isEmpty()) {
                    Utils.openCallDialer(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_detail_view_call");
                }
                break;
            }
            case R.id.rlMessage: {
                // In-app peer chat uses the job id as channel and transaction id, "driver" plus
                // the fleet id, "cust" plus the order id, and two fixed tags; otherwise the phone
                // number opens in the SMS app.
                if (fleetInfo != null && fleetInfo.isFuguChatEnable() && currentTask.getCreated_by() == 4) {
                    Log.i("Open","Fugiu");
                    ArrayList<String> tags = new ArrayList<>();
                    tags.add("Customer Support");
                    tags.add("Obvalin");
                 FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(),
                            "driver" + Utils.toInt(fleetInfo.getFleet_id()), "cust" + currentTask.getOrder_id(),
                            currentTask.getJob_id(), tags);
                } else{
                    Log.i("Open","Messagfe");
                     Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    AppManager.getInstance().logFirebaseEvent("task_defFtail_view_message");

                }
                break;
            }
            case R.id.rlVideoCall: {
                // The video call is offered only when online; permissions are then checked or
                // requested before the call screen opens.
                if (NetworkUtils.isDeviceOnline(this))
                    requestPermissions();
                else
                    new AlertDialog.Builder(this).message(Restring.getString(this, R.string.error_no_internet_for_video_call)).build().show();
                break;
            }
        }
    }


    /**
     * Recentres on LocationUtils' stored position with the same zoom and tilt as updateMap's first
     * jump.
     */
    private void moveToCurrentPosition(){


        LatLng pickupLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        CameraPosition cameraPosition = new CameraPosition.Builder().target(pickupLatLng).zoom(13f).tilt(41.25f).build();
        googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));

    }

    /**
     * The alert tells the driver a call is coming, and the server places the masked call from the
     * job id. The response is not used, so the alert stays until dismissed.
     */
    private void makeMaskCall() {
        showAlert(Restring.getString(this, R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(Dependencies.getStringLocale(this),commonParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {

            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Dismisses any previous alert first, so only one alert from this screen is shown at a time.
     */
    private void showAlert(String message) {
        if (alertdialog != null)
            alertdialog.dismiss();
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {

                    @Override
                    public void performPostAlertAction(int requestCode, Bundle attachedBundle) {


                    }
                })
                .build();
        alertdialog.show();
    }

    /**
     * Fires for programmatic changes too, such as resetSliders' setProgress, so the status label
     * always follows the thumb.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    /**
     * Snaps the thumb on release: above 80 goes to 100 (positive), below 20 goes to 0 (negative),
     * anything else returns to 50. For example, 85 becomes 100 and 40 becomes 50.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (seekBar.getProgress() > 80) {
            seekBar.setProgress(100);
        } else if (seekBar.getProgress() < 20) {
            seekBar.setProgress(0);
        } else {
            seekBar.setProgress(50);
        }
        onSlideCompleted(seekBar.getProgress());
    }

    /**
     * Hides the resting slider labels and fades in a coloured label naming the status the slide
     * would set.
     */
    private void onSlide(int progress) {
        llSlider.setVisibility(View.GONE);

            // In two-way mode the label fades with distance from the centre: progress 75 gives (25
            // / 100) × 2 = 0.5 opacity in the success colour, and 30 gives |−20 / 100 × 2| = 0.4
            // in the failure colour; exactly 50 changes nothing.
            if(currentTask.isNegativeButtonEnable()) {
                if (progress > 50) {
                    tvChangingStatus.setVisibility(View.VISIBLE);
                    tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                    tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusTaxiText()));
                    tvChangingStatus.setAlpha((((float) (progress - 50)) / 100) * 2);
                } else if (progress < 50) {
                    tvChangingStatus.setVisibility(View.VISIBLE);
                    tvChangingStatus.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));
                    tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                    tvChangingStatus.setAlpha(Math.abs((((float) (progress - 50)) / 100) * 2));
                }
            }else {
                // In positive-only mode the thumb rests at 5. Opacity equals progress / 100, so 60
                // gives 0.6, and any progress at or below 5 is pinned back to 5.
                if (progress > 5) {
                    tvChangingStatus.setVisibility(View.VISIBLE);
                    tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                    tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
                    tvChangingStatus.setAlpha((((float) (progress)) / 100));
                }else {
                    slider.setProgress(5);
                }
            }
    }


    /**
     * Only the two ends trigger an action; any other position restores the resting slider.
     */
    private void onSlideCompleted(int progress) {
        switch (progress) {
            case 100:
                // Going to ARRIVED is refused when the last known location is farther from the
                // pickup than minPickDistance. For example, 650 m away with the default 500 m
                // shows the error and resets the slider.
                if(currentTask.getNextPositiveTaxiStatus() == Constants.TaskStatus.ARRIVED &&
                        MapUtils.distanceInMeters(LocationUtils.getLastLatLng(this), currentTask
                                .getLatLng())> minPickDistance) {
                    resetSliders();
                    Utils.snackBar(TaxiActivity.this, Restring.getString(TaxiActivity.this, R.string.outside_pickup_radius_error), Utils.SNACKBAR_INFO
                    );
                } else {
                    tvChangingStatus.setText(Restring.getString(this, R.string.changing));
                    slider.setVisibility(View.GONE);
                    resolveAction(true);
                }
                break;
            case 0:
                // In positive-only mode a release below 20 still snaps to 0, so it lands here and
                // only resets.
                if(currentTask.isNegativeButtonEnable()) {
                tvChangingStatus.setText(Restring.getString(this, R.string.changing));
                slider.setVisibility(View.GONE);
                resolveAction(false);
                } else {
                    resetSliders();
                }
                break;
            default:
                resetSliders();
        }
    }

    /**
     * Only a positive move is checked against the task's fields; a negative move skips straight to
     * confirmation.
     */
    private void resolveAction(boolean isPositiveAction) {
        boolean isSafeToNextStep = true;
        if (isPositiveAction)
            isSafeToNextStep = checkTaskForCompletion();

        if(isSafeToNextStep){
            // A visible "confirm" optional field inserts a confirmation dialog before the change.
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(isPositiveAction);
            } else {
                performChangeTaskStatusAction(isPositiveAction);
            }
        }
    }

    @Override
    public void onBackPressed() {
        // While the ride is at ARRIVED or STARTED, back is blocked with a message instead of
        // leaving.
        if(canGoBack())
            performBackAction();
        else
            Utils.snackBar(this, Restring.getString(this, R.string.complete_ride_first), findViewById(R.id.rlParent), Utils.SNACKBAR_INFO);
    }

    /**
     * Called through the PausableChronometer listener; it recomputes the distance from a new
     * location sample.
     */
    @Override
    public void updateFare() {
        updateDistanceFareTexts();
    }

    /**
     * False exactly while the task is STARTED or ARRIVED, which keeps the driver on this screen
     * mid-ride.
     */
    private boolean canGoBack(){
        return !(currentTask.getTaskStatus() == Constants.TaskStatus.STARTED || currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED);
    }

    private boolean checkTaskForCompletion() {
        // Fields are checked only when the next positive status is SUCCESSFUL; every other step
        // passes.
        if (currentTask.getNextPositiveTaxiStatus().value != Constants.TaskStatus.SUCCESSFUL.value)
            return true;

        boolean isValid = true;

        ArrayList<String> incompleteFields = null;
        // isValid can turn false only inside this block, so incompleteFields is never null when
        // the dialog below reads it.
        if (currentTask.hasCustomFields()) {
            incompleteFields = new ArrayList<>();
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                // An incomplete field is listed by label, with its in-progress action message
                // added unless its status is null, NONE or SUCCESSFUL.
                if (customField.isInComplete()) {
                    isValid = false;
                    String statusMessage = "";
                    Constants.ActionEvent actionEvent = customField.getStatus();
                    if (actionEvent != null
                            && actionEvent != Constants.ActionEvent.NONE
                            && actionEvent != Constants.ActionEvent.SUCCESSFUL)
                        statusMessage = " (" + actionEvent.getMessage(this) + "...)";
                    incompleteFields.add(customField.getLabelName(this) + statusMessage);
                }
                // Fields with pending edits are checked by type: URL, Email and Telephone values
                // must pass Utils' validators, while an empty value and any other type pass.
                if (customField.needsUpdate()) {
                    boolean isAllowed = true;
                    String error = null;
                    String value = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                    try {
                        switch (customField.getData_type()) {
                            case "URL": {
                                if (!value.isEmpty() && !Utils.isUrlValid(value)) {
                                    error = "Invalid URL";
                                }
                                break;
                            }
                            case "Email": {
                                if (!value.isEmpty() && !Utils.isEmailValid(value)) {
                                    error = "Invalid email";
                                }
                                break;
                            }
                            case "Telephone": {
                                if (!value.isEmpty() && !Utils.isValidPhoneNumber(value)) {
                                    error = "Invalid phone number";
                                }
                                break;
                            }
                        }
                        if (error != null) {
                            isAllowed = false;
                            incompleteFields.add(customField.getLabelName(this) + "(" + error + ")");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    if (!isAllowed) {
                        isValid = false;
                    }
                }
            }
        }

        // Any failure shows the list of problem fields, expands the sheet so the fields can be
        // reached, and resets the slider when the dialog is dismissed.
        if (!isValid) {
            TaskMandatoryFieldsDialog.Builder builder = new TaskMandatoryFieldsDialog.Builder(this);
            builder.message(Restring.getString(this, R.string.fields_mandatory_text));
            if (!isValid) {
                builder.add(Restring.getString(this, R.string.custom_fields_text), incompleteFields.toArray(new String[incompleteFields.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            builder.itemBullet('*')
                    .subItemBullet('-')
                    .listener(new TaskMandatoryFieldsDialog.Listener() {
                        @Override
                        public void performPostAlertAction(Bundle bundle) {
                            resetSliders();
                        }
                    }).build().show();
        }
        return isValid;
    }


    /**
     * Confirming continues the change; declining puts the slider back to rest.
     */
    private void askUserToChangeTaskStatus(final boolean isPositive) {
        new ConfirmationDialog
                .Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int requestCode, Bundle attachedBundle) {
                        performChangeTaskStatusAction(isPositive);
                    }

                    @Override
                    public void performNegativeAction(int requestCode, Bundle attachedBundle) {
                        resetSliders();
                    }
                })
                .build()
                .show();
    }

    /**
     * A negative move whose target is CANCELED or FAILED needs a typed reason first; every other
     * move goes straight to the location check.
     */
    private void performChangeTaskStatusAction(boolean isPositive) {
        if (!isPositive && checkTaskForFailure())
            addReasonDialog();
        else
            sendLocationAndChangeTaskStatus(isPositive, null);
    }

    /**
     * Collects a required reason before a cancel or failure. Discard logs a cancelled event and
     * resets the slider; submit logs the event and sends the negative change with the trimmed
     * text.
     */
    private void addReasonDialog() {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(Restring.getString(this, R.string.add_a_reason_text));
        LayoutInflater inflater = LayoutInflater.from(this);
        View alert = inflater.inflate(R.layout.text_inpu_password, (ViewGroup) getWindow().getDecorView().getRootView(), false);
        final EditText input = alert.findViewById(R.id.input);
        input.setHint(Restring.getString(this, R.string.add_a_reason_text));
        builder.setView(alert);
        Utils.showSoftKeyboard(this);
        // A no-op listener is passed so the dialog creates the positive button; its real handler
        // is attached after show.
        builder.setPositiveButton(Restring.getString(this, R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do-nothing
            }
        });
        builder.setNegativeButton(Restring.getString(this, R.string.discard_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                Utils.hideSoftKeyboard(TaxiActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                AppManager.getInstance().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });

        final androidx.appcompat.app.AlertDialog dialog = builder.create();

        dialog.show();
        // Made non-cancelable so the dialog closes only through Submit or Discard.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        // Replacing the positive button's listener after show keeps the dialog open on empty
        // input, because the default button handling would dismiss it.
        Button theButton = dialog.getButton(DialogInterface.BUTTON_POSITIVE);
        theButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String userInput = input.getText().toString().trim();
                if (userInput.isEmpty()) {
                    input.setError(Restring.getString(TaxiActivity.this, R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaxiActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", Restring.getString(TaxiActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                    AppManager.getInstance().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    sendLocationAndChangeTaskStatus(false, userInput);
                    dialog.dismiss();
                }
            }
        });
    }

    private void sendLocationAndChangeTaskStatus(boolean isPositive, String reason) {
        // If the last path upload is more than 5 seconds old, fresh paths are fetched through
        // PathUploadReceiver first; otherwise the status is sent at once. For example, a last
        // upload 8 seconds ago takes the retrieve branch, and one 3 seconds ago does not.
        long lastLocationUpdate = PathUploadReceiver.getLastLocationUpdated(this);
        long threshold = 5 * 1000;//milliseconds
        long updateDelay = System.currentTimeMillis() - lastLocationUpdate;
        if (updateDelay > threshold) {
            showLoading(true);
            // The "hit_in_progress" preference is set to false before the path retrieval starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else {
            performChangeTaskStatus(isPositive, reason, false);
        }
    }

    private void showLoading(boolean show) {
        // Only false has an effect: it re-runs manageActionButtonsVisibility to restore the
        // slider.
        if (!show)
            manageActionButtonsVisibility();
    }
    private boolean checkTaskForFailure() {
        // True when the negative move would make the task CANCELED or FAILED, which are the
        // statuses that need a reason.
        int status = currentTask.getNextNegativeStatus().value;
        return (status == Constants.TaskStatus.CANCELED.value) || (status == Constants.TaskStatus.FAILED.value);

    }

    private void openEarningsActivity(boolean isRatingEnable) {
        // The earnings screen gets the task, the fleet, the earnings report, the rating flag and a
        // flag marking it as a taxi task.
        Bundle bundle = new Bundle();
        bundle.putParcelable(Task.class.getName(), currentTask);
        bundle.putString("show_details", "earning");
        bundle.putBoolean("change_rating", isRatingEnable);
        bundle.putParcelable(FleetInfo.class.getName(), fleetInfo);
        bundle.putParcelable(JobEarningsReport.class.getName(), jobEarningsReport);
        bundle.putBoolean("is_taxi_task", true);
        Transition.transit(this, TaskEarningDetailsActivity.class, bundle);
    }


    /**
     * Verifies the customer OTP with the server. On success, the local OTP flag is reset so the
     * same task is not asked again, the dialog is hidden and the original status change goes
     * ahead; on failure, the typed code is cleared for another try.
     */
    private void checkOtp(String otp, boolean isPositive, String reason, boolean locationUnavailable) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();

        Call<CommonResponse> call = RestClient.getApiInterface(this).verifyTaskOtp(Dependencies.getStringLocale(this),commonParams.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                currentTask.setOtpGenerated(0);
                if (otpDialog != null)
                    otpDialog.hide();
                changeTaskStatus(isPositive, reason, locationUnavailable);
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null)
                    otpDialog.clearOtp();
            }
        });
    }

    public void performChangeTaskStatus(final boolean isPositive, final String reason, final boolean locationUnavailable) {
        // Only a move to STARTED can require an OTP, and only when the fleet enables customer OTP
        // and the task's OTP is not yet verified; every other path goes straight to
        // changeTaskStatus.
        int status = (isPositive ? currentTask.getNextPositiveTaxiStatus() : currentTask.getNextNegativeStatus()).value;
        if (status == Constants.TaskStatus.STARTED.value) {
            if (getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled()) {
                if (this.currentTask.isOtpNotVerified()) {
                    // The dialog is built on the main thread. When offline, it is not shown and a
                    // snackbar explains why, leaving the slider as it is.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (!NetworkUtils.isDeviceOnline(TaxiActivity.this)) {
                                Utils.snackBar(TaxiActivity.this, Restring.getString(TaxiActivity.this, R.string.not_connected_to_internet_text));
                                return;
                            }

                            otpDialog = new OtpDialog.Builder(TaxiActivity.this)
                                    .listener(new OtpDialog.Listener() {
                                        @Override
                                        public void performPositiveAction(int requestCode, Bundle attachedBundle) {
                                            checkOtp(attachedBundle.getString("message"), isPositive, reason, locationUnavailable);
                                        }

                                        @Override
                                        public void performNegativeAction(int requestCode, Bundle attachedBundle) {
                                            // Cancelling the OTP restores the slider so the driver
                                            // can try again.
                                            showLoading(false);
                                            resetSliders();
                                        }

                                    })
                                    .build();
                            otpDialog.show();
                        }
                    });
                }else{
                    changeTaskStatus(isPositive,reason,locationUnavailable);
                }
            }else{
                changeTaskStatus(isPositive,reason,locationUnavailable);
            }
        } else {
            changeTaskStatus(isPositive,reason,locationUnavailable);
        }
    }
        /**
         * Loads the fleet info from AppManager only when the field is still null, then caches it.
         */
        private FleetInfo getFleetInfo(){
            if(fleetInfo==null)
                fleetInfo = AppManager.getInstance().getFleetInfo();
            return fleetInfo;
        }

    /**
     * With a usable location, it posts the new status with the current coordinates, any reason
     * and, for completion, the edited custom fields. When the location is unavailable, it asks the
     * driver to proceed without it or to retry the location check.
     */
    private void changeTaskStatus(boolean isPositive, String reason, boolean locationUnavailable) {
        if (!locationUnavailable) {

            int status = (isPositive ? currentTask.getNextPositiveTaxiStatus() : currentTask.getNextNegativeStatus()).value;
            // A next status of −1 hides the slider and resets its state.
            if (status == -1) {
                showLoading(false);
                resetSliders();
                Utils.setVisibility(View.GONE, layoutSlider);
            }

            CommonParams commonParams = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", status)
                    .add("job_id", currentTask.getJob_id())
                    .add("reason", reason)
                    .add("custom_fields", getUpdatableCustomFields(status))
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), commonParams.getMap())
                    .enqueue(new ResponseResolver<CommonResponse>(this) {
                        @Override
                        public void success(CommonResponse commonResponse) {
                            // A deleted task only shows the server message; the local task and
                            // screen are left as they were.
                            if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                Utils.snackBar(TaxiActivity.this, commonResponse.getMessage(), Utils.SNACKBAR_ERROR);
                            } else {
                                // The earnings report is parsed only for a completion, because
                                // updateTask uses it to decide whether to open the earnings
                                // screen.
                                if (status == Constants.TaskStatus.SUCCESSFUL.value)
                                    jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                                updateTask(status);
                                // After the in-memory update, the stored copy is updated too, if
                                // it exists.
                                RealmOperations.updateTaskIfExist(TaxiActivity.this, currentTask);
                            }
                        }

                        @Override
                        public void failure(APIError error) {
                            // On failure the slider resets and render redraws from the unchanged
                            // task, clearing the "changing" label.
                            Utils.snackBar(TaxiActivity.this, error.getMessage(), Utils.SNACKBAR_ERROR);
                            resetSliders();
                            render();
                        }
                    });
        } else {
            String message = Restring.getString(this, R.string.task_without_location).replace(getString(R.string.task_en)
                    , getAppManager().callTaskas(this));
            new OptionsDialog
                    .Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int requestCode, Bundle attachedBundle) {
                            // Proceed sends the status with locationUnavailable false, so it skips
                            // this dialog; Retry goes back through the freshness check.
                            changeTaskStatus(isPositive, reason, false);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle attachedBundle) {
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    }).build().show();

            // The location problem is also logged as an analytics api_failure event for
            // update_fleet_location.
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            AppManager.getInstance().logFirebaseEvent("api_failure", bundle);
        }
    }

    /**
     * Builds the custom_fields payload for a completion: one object with custom_field_label and
     * data for each field with a pending edit. Any other status gets null.
     */
    private JSONArray getUpdatableCustomFields(int taskStatus) {
        Log.e(TAG, "getUpdatableCustomFields");

        if (taskStatus != Constants.TaskStatus.SUCCESSFUL.value) return null;

        JSONArray pendingCustomFields = new JSONArray();
        if (currentTask.hasCustomFields()) {
            for (CustomField customField : currentTask.getFields().getCustom_field()) {
                if (customField.needsUpdate()) {
                    try {
                        String label = customField.getLabel();
                        String value = Utils.assign(customField.getUpdatedValue(), "", Utils.assign(customField.getFleet_data(), customField.getData()));
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("custom_field_label", label);
                        jsonObject.put("data", value);
                        // The sent value is also written back into the field's fleet data, so
                        // later reads of the field see it.
                        customField.setFleet_data(value);
                        pendingCustomFields.put(jsonObject);
                    } catch (JSONException e1) {
                        e1.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + pendingCustomFields);
        // An empty array becomes null, so nothing is sent when no field changed.
        return pendingCustomFields.length() == 0 ? null : pendingCustomFields;
    }

    /**
     * Applies a confirmed status locally: it sets job_status, appends a state_changed history
     * entry stamped in UTC, then picks the next screen.
     */
    private void updateTask(int status) {
        currentTask.setJob_status(status + "");
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setType("state_changed");
        taskHistory.setDescription(Restring.getString(TaxiActivity.this, currentTask.getTaskStatusDescription()) + " " + Restring.getString(TaxiActivity.this, R.string.at_text));
        String formattedDate = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        taskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(formattedDate));
        currentTask.getTask_history().add(taskHistory);

        boolean hasInvoice = currentTask.isSuccessful() && currentTask.hasInvoice(this);

        // A completed task with a report goes to the earnings screen when the report has driver or
        // customer formula fields or the task allows rating; this returns before any invoice
        // check.
        if (this.currentTask.isCompleted() && jobEarningsReport!=null) {
            if (jobEarningsReport.hasFormulaFields() ||
                    jobEarningsReport.hasCustomerFormulaFields() ||
                    currentTask.isRatingAndCommentEnable()) {
                // The driver total is replaced with the report's total fields only when the task
                // already has one.
                if(this.currentTask.getDriverJobTotal()!=null)
                    this.currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                openEarningsActivity(true);
                return;
            }
        }

        // With an invoice the invoice is fetched; without one, a completed task without a delivery
        // returns home and any other task re-renders.
        if (hasInvoice) {
            showInvoice();
        } else {
            if (this.currentTask.isCompleted() && !this.currentTask.hasDelivery()) {
                performBackAction();
            } else {
                render();
            }
        }
    }

    /**
     * Fetches the job extras. HTML invoice content opens in a web view; without it the invoice is
     * cleared and the screen either returns home or re-renders, depending on hasDelivery. A
     * failure also returns home.
     */
    private void showInvoice() {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(Dependencies.getStringLocale(this),commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {

                    @Override
                    public void success(CommonResponse commonResponse) {
                        Extras extras = commonResponse.toResponseModel(Extras.class);
                        if (extras.getInvoice_html() != null) {
                            currentTask.getFields().setExtras(extras);
                            Bundle bundle = new Bundle();
                            bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
                            Transition.transit(TaxiActivity.this, InvoiceWebView.class, bundle);
                        } else {
                            currentTask.getFields().getExtras().setInvoice("");
                            if (!currentTask.hasDelivery())
                                performBackAction();
                            else {
                                currentTask.getFields().getExtras().setInvoice("");
                                if (!currentTask.hasDelivery())
                                    performBackAction();
                                else
                                    render();
                            }
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        performBackAction();
                    }
                });
    }

    /**
     * Returns to HomeActivity with the current fleet info as an extra.
     */
    private void performBackAction() {
        Utils.hideSoftKeyboard(this);
        Utils.hideSoftKeyboard(TaxiActivity.this);
        Bundle extras = new Bundle();
        extras.putParcelable(FleetInfo.class.getName(), Dependencies.getFleetInfo(this));
        Transition.transit(this, HomeActivity.class, true, extras);

    }

    /**
     * Restores the slider to rest: the negative label and thumb position follow the task options,
     * and the slider is shown again. Returns early if the views are not bound yet.
     */
    private void resetSliders(){

        if(slider == null )return;
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);

        // After a 50 ms delay, the "changing" label is hidden and the resting labels come back,
        // after the progress reset has fired onSlide, which hides them.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    /**
     * Chooses whether the negative side exists and sets the thumb rest point, icon and positive
     * label layout. ASSIGNED tasks use isDecline; editable tasks offer the negative side unless
     * isFailedOption; completed tasks only hide it; others offer it unless isCancelOption. For
     * example, an editable task with isFailedOption rests at 5 with a centred label.
     */
    private void manageNegativeButtonsVisibility(View negativeView) {
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            negativeView.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            // Thumb rest position follows the options: 50 when both directions are allowed, 5 when
            // only the positive one is.
            slider.setProgress(currentTask.isDecline() ? 50 : 5);
            slider.setThumb(ContextCompat.getDrawable(this, (!currentTask.isDecline() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride)));
            tvPositiveSlider.setPadding(0, 0, (currentTask.isDecline() ? Utils.dpToPx(this, 40f) : 0), 0);
            tvPositiveSlider.setGravity(currentTask.isDecline() ? Gravity.END | Gravity.CENTER_VERTICAL : Gravity.CENTER);
        } else if (currentTask.isEditable()) {
            negativeView.setVisibility(!currentTask.isFailedOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isFailedOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isFailedOption() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isFailedOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isFailedOption() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
        } else if (currentTask.isCompleted()){
            negativeView.setVisibility(View.GONE);
        } else {
            negativeView.setVisibility(!currentTask.isCancelOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isCancelOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isCancelOption() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isCancelOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isCancelOption() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
        }
    }
    private void manageActionButtonsVisibility() {
        // A next positive status of −1 means no further step, so the whole slider is hidden;
        // otherwise it is shown and reset.
        if (currentTask.getNextPositiveStatus().value == -1) {
            Utils.setVisibility(View.GONE, layoutSlider);
        } else {
            layoutSlider.setVisibility(View.VISIBLE);
            resetSliders();
        }
        // positive text padding
        if (tvNegativeSlider.getVisibility() != View.VISIBLE) {
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.dpToPx(this, 60f), 0, 0, 0);
        } else {
            ((RelativeLayout.LayoutParams) rlShimmerSlider.getLayoutParams()).setMargins(Utils.dpToPx(this, 25f), 0, 0, 0);
        }
    }

    /**
     * Closes the keyboard before handling any result. Code 520 is the destination picker started
     * from onClick, and 533 re-renders.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Utils.hideSoftKeyboard(this);
        switch (requestCode) {
            case 520:
                Bundle bundle = data == null ? null : data.getExtras();
                // The destination is applied only for RESULT_OK with extras; cancelling the picker
                // changes nothing.
                if (resultCode == RESULT_OK && bundle != null) {
                    updateDestination(bundle.getParcelable("selected_latlng"), bundle.getString("selected_address"));
                }
                break;
            case 533:
                render();
                break;
            default:
                super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Shows the picked destination on both address views, swaps the prompt for the address line,
     * saves it to the server, and during a ride redraws the route to the new point.
     */
    private void updateDestination(LatLng latlng, String address) {
        tvDestination.setText(address);
        tvDestinationAddress.setText(address);
        tvDestination.setSelected(true);
        destinationLatLng = latlng;
        llEnterAddress.setVisibility(View.GONE);
        llDestinationAddress.setVisibility(View.VISIBLE);
        // updating to server
        updateFleetData("destinationAddress", address, 0);
        vDestinationLine.setBackgroundResource(R.color.black_05);
        imgDestinationIcon.setBackgroundResource(R.drawable.ic_black_pin);
        if (isRideStarted && !currentTask.isCompleted()){
            fabNavigation.show();
        }
        if(isRideStarted)
            drawPath();
    }

    /**
     * Saves one custom field and chains the destination save: next 0 sends the address, then on
     * success the latitude with next 1, then the longitude with next 2, which ends the chain. A
     * failure at any step stops the chain.
     */
    private void updateFleetData(String key, String value, final int next) {
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", key)
                .add("data", value)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).updateCustomFields(Dependencies.getStringLocale(this),multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
                    @Override
                    public void success(CommonResponse commonResponse) {

                        if (next == 0) {
                            // Coordinates are read from destinationLatLng when each response
                            // arrives, not when the chain starts.
                            updateFleetData("destinationLatitude", destinationLatLng.latitude + "", 1);
                        } else if (next == 1) {
                            updateFleetData("destinationLongitude", destinationLatLng.longitude + "", 2);
                        }

                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    @Override
    public void onTaskStatusChanged(int status, Bundle bundle) {
        // Refreshes only when the notification's job id matches this task; notifications for other
        // jobs are ignored.
        if (bundle == null) return;
        AppNotification notification = bundle.getParcelable(AppNotification.class.getName());
        if (notification != null && notification.getJob_id() == Utils.toInt(currentTask.getJob_id()))
            getTaskFromServer(currentTask.getJob_id());

    }

    /**
     * Reloads the task by id and re-renders with the first result. An empty result keeps the
     * current task, and a failure leaves for the home screen.
     */
    private void getTaskFromServer(String jobID) {
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobID)
                .build();
        RestClient.getApiInterface(this).viewTaskViaId(Dependencies.getStringLocale(this),commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, false) {
                    @Override
                    public void success(CommonResponse commonResponse) {
                        Task[] tasks = commonResponse.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            render();
                        }
                    }

                    @Override
                    public void failure(APIError error) {
                        performBackAction();
                    }
                });
    }

    //    ================================================  Map =================================================
    private synchronized void drawRoute(String response) {
        // Parses a directions response and draws the first route's overview polyline. Any parse
        // error, including an empty routes array, is caught, so no line is drawn.
        try {
            JSONObject jsonObject = new JSONObject(response);
            String status = jsonObject.getString("status");

            JSONArray routes = jsonObject.getJSONArray("routes");
            JSONObject route = routes.getJSONObject(0);

            JSONObject overviewPolyline = route.getJSONObject("overview_polyline");

            // decode the overview polyline
            List<LatLng> latLngList = MapUtils.decodeDirectionsPolyline(overviewPolyline.getString("points"));
            PolylineOptions options = new PolylineOptions().width(8).color(ContextCompat.getColor(TaxiActivity.this, R.color.accent));
            // For n decoded points, the loop adds the n − 1 consecutive pairs, so the polyline
            // follows the decoded path in order.
            for (int i = 0; i < latLngList.size() - 1; i++) {
                LatLng latLng = latLngList.get(i);
                LatLng latLng2 = latLngList.get(i + 1);
                options.add(new LatLng(latLng.latitude, latLng.longitude), new LatLng(latLng2.latitude, latLng2.longitude));
            }
            //draw path to map
            googleMap.addPolyline(options);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fetches the directions JSON off the main thread and hands it to drawRoute on the main
     * thread. Each drawPath call starts a new task.
     */
    private class GetRouteTask extends AsyncTask<Void, Void, String> {

        String url;
        LatLng source, destination;

        GetRouteTask(LatLng source, LatLng destination) {
            this.source = source;
            this.destination = destination;
            // The request URL is built once, on the calling thread, from the two endpoints.
            url = MapUtils.makeDirectionUrl(TaxiActivity.this, source, destination);
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... voids) {
            return new HttpRequester().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // A null response draws nothing and leaves the map with only the marker.
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + url);
                drawRoute(result);
            }
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only request code 72 is forwarded to the video call permission helper; other codes are
        // left to the superclass.
        switch (requestCode) {
            case 72:
                OpenTokPermission.getInstance().onRequestPermissionResult(this, requestCode, permissions, grantResults);
                break;
        }
    }

    private void requestPermissions() {
        // Opens the call at once when permissions are already held; otherwise it asks with an
        // explanation and opens the call from the granted callback.
        if (OpenTokPermission.getInstance().hasPermissions(this)) {
            openOpenTok(true);
        } else {
            OpenTokPermission.getInstance().setPermissionCallback(new OpenTokPermissionCallback() {
                @Override
                public void onPermissionGranted() {
                    openOpenTok(true);
                }
            }).requestPermission(this, Restring.getString(this, R.string.error_request_access_video_call));
        }
    }

    private void openOpenTok(boolean isOutgoing) {
        // Starts the video call screen with the fleet user id, customer name and job id, and
        // passes the flag under "is_ongoing".
        Intent intent = new Intent(TaxiActivity.this, OpenTokActivity.class);
        intent.putExtra("user_id", fleetInfo.getUser_id() + "");
        intent.putExtra("name", currentTask.getCustomerName());
        intent.putExtra("job_id", currentTask.getJob_id());
        intent.putExtra("is_ongoing", isOutgoing);
        startActivity(intent);

    }

}
