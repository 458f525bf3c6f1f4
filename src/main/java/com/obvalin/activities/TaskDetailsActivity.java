/*
 * Shows one delivery task over a Google map with a draggable bottom sheet, and lets the driver act
 * on it through notes, images, barcodes, a signature pad, invoice and earnings views, and a slider
 * or buttons for status actions. onCreate takes the task, the parent task list and the queued
 * tasks from the launching intent or from saved state. It then binds every view and sizes the
 * bottom sheet. It sets the activity itself as the one listener for clicks, the slider and the
 * signature pad, asks for the map without waiting for it, and finally renders the task and applies
 * the translated labels. The map field stays null until the map callback arrives, and the label
 * setup depends on views bound earlier in onCreate.
 */
package com.obvalin.activities;

import android.graphics.Bitmap;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import com.github.gcacace.signaturepad.views.SignaturePad;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.material.bottomsheet.BottomSheetBehavior;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.obvalin.R;
import com.obvalin.adapter.AddedImagesAdapter;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.dialog.AlertDialog;
import com.obvalin.dialog.OtpDialog;
import com.obvalin.dialog.TaskNotificationDialog;
import com.obvalin.model.AddImageItem;
import com.obvalin.model.FleetInfo;
import com.obvalin.model.JobEarningsReport;
import com.obvalin.model.Task;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.ImageUtils;
import com.obvalin.utility.Log;
import com.obvalin.utility.Utils;
import java.io.File;
import java.util.ArrayList;
import android.os.CountDownTimer;
import android.view.Gravity;
import androidx.core.content.ContextCompat;
import com.obvalin.adapter.RefrenceImagesAdapter;
import com.obvalin.appdata.Constants;
import com.obvalin.customview.CustomFieldAudioView;
import com.obvalin.customview.CustomFieldCalendarView;
import com.obvalin.customview.CustomFieldCheckBox;
import com.obvalin.customview.CustomFieldCheckList;
import com.obvalin.customview.CustomFieldDocumentView;
import com.obvalin.customview.CustomFieldDropDownView;
import com.obvalin.customview.CustomFieldImageView;
import com.obvalin.customview.CustomFieldTextView;
import com.obvalin.model.CustomField;
import com.obvalin.structure.ResponsiveList;
import com.obvalin.utility.Prefs;
import java.util.Locale;
import android.Manifest;
import android.content.pm.PackageManager;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.core.app.ActivityCompat;
import com.brivevik.FuguConfig;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.gson.Gson;
import com.obvalin.appdata.Keys;
import com.obvalin.location.LocationUtils;
import com.obvalin.model.AddBarcodeItem;
import com.obvalin.model.AddNoteItem;
import com.obvalin.model.TaskHistory;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Transition;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.widget.EditText;
import com.google.zxing.integration.android.IntentIntegrator;
import com.google.zxing.integration.android.IntentResult;
import com.obvalin.appdata.Dependencies;
import com.obvalin.customview.AddBarcodeView;
import com.obvalin.customview.AddNotesView;
import com.obvalin.database.RealmOperations;
import com.obvalin.model.UniversalPojo;
import com.obvalin.retrofit2.APIError;
import com.obvalin.retrofit2.CommonParams;
import com.obvalin.retrofit2.CommonResponse;
import com.obvalin.retrofit2.MultipartParams;
import com.obvalin.retrofit2.ResponseResolver;
import com.obvalin.retrofit2.RestClient;
import com.obvalin.utility.DocumentUtils;
import com.obvalin.utility.opentok.OpenTokPermission;
import com.obvalin.utility.opentok.OpenTokPermissionCallback;
import java.io.IOException;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import com.squareup.picasso.Callback;
import com.squareup.picasso.MemoryPolicy;
import com.squareup.picasso.Picasso;
import com.obvalin.dialog.OptionsDialog;
import com.obvalin.model.AppOptionalField;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.net.URL;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import com.google.gson.reflect.TypeToken;
import com.obvalin.dialog.ConfirmationDialog;
import com.obvalin.dialog.TaskMandatoryFieldsDialog;
import com.obvalin.metering.PathUploadReceiver;
import com.obvalin.model.offlinedatabase.RealmTask;
import io.realm.Realm;
import io.realm.RealmResults;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import retrofit2.Call;
import android.os.Handler;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.AppNotification;
import com.obvalin.model.Extras;
import com.obvalin.utility.DateUtils;
import java.lang.reflect.Type;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import android.os.AsyncTask;
import android.view.MotionEvent;
import com.obvalin.appdata.Codes;
import com.obvalin.metering.utils.HttpRequester;
import io.paperdb.Paper;

/**
 * The activity is its own handler for the map-ready callback, view clicks, signature pad events,
 * notification dialog events, slider changes and media playback completion, so all of these events
 * arrive at methods of this one instance.
 */
public class TaskDetailsActivity extends BaseActivity implements OnMapReadyCallback, View.OnClickListener,
        SignaturePad.OnSignedListener, TaskNotificationDialog.Listener,
        SeekBar.OnSeekBarChangeListener, MediaPlayer.OnCompletionListener {
    /**
     * Bundle keys for two integers that survive recreation; onCreate reads them back with a
     * default of -1 when they are absent.
     */
    private static final String CUSTOM_FIELD_IMAGE_VIEW_POSITION = "custom_field_image_view_position";
    private static final String BARCODE_REQUEST_CODE = "barcode_request_code";
    private final String TAG = this.getClass().getSimpleName();
    /**
     * View ids kept as constants, one per clickable element registered in onCreate.
     */
    private final int iAddNotes = R.id.rlAddNote;
    private final int iAddImages = R.id.rlAddImages;
    private final int iAddBarcode = R.id.rlBarCode;
    private final int iAddSignature = R.id.rlAddSignature;
    private final int iResetSignature = R.id.tvReset;
    private final int iCancelSignature = R.id.tvCancel;
    private final int iBackToSignature = R.id.tvBack;
    private final int iSendSignature = R.id.rlUploadSignature;
    private final int iViewInvoice = R.id.rlViewInvoice;
    private final int iViewEarnings = R.id.rlViewEarnings;
    /**
     * Unlike the other ids, this one comes from the com.pickup.au.driver R class, the same class
     * used to find llBack in onCreate.
     */
    private final int iBack = com.pickup.au.driver.R.id.llBack;
    private final int iNegativeAction = R.id.btnNegativeAction;
    private final int iPositiveAction = R.id.rlPositiveAction;
    private final int iAddress = R.id.rlAddress;
    private final int iSlide = R.id.rlSlide;
    private final int iRelatedTasks = R.id.llRelatedTasks;
    private AddedImagesAdapter addImagesAdapter;
    private GoogleMap googleMap;
    private AppManager appManager;
    private Task currentTask;
    private ImageUtils imageUtils;
    private ProgressBar progressBar;
    private TextView tvOrderID, tvTaskStatusMinimized, tvTimeAndTypeMinimized, tvAddressMinimized, tvTaskStatus, tvTaskAddress, tvTaskTimeAndType,
            tvTaskId, tvName, tvDescription, tvNotesRequired, tvBarCodesRequired, tvImagesRequired, tvSignatureRequired, tvPositiveAction, tvCancelSignature, tvBackSignature, tvLoadingText, tvChangingStatus,
            tvPositiveSlider, tvNegativeSlider;
    private ImageView imgArrowRelatedTask, imgGoBack, imgSignature;
    private RelativeLayout rlShimmerSlider, rlSaveReset, rlPositiveAction, rlCall, rlMessage, rlVideoCall, rlAddressMinimized, rlSignatureImage, rlOrderID;
    private Button btnStartEndLoad, btnNegativeAction;
    private RecyclerView rvAddedImages;
    private LinearLayout llNotes, llImages, llBarcode, llViewRelatedTask, llCustomFields, llSlider;
    private boolean noZoom;
    private BottomSheetBehavior mBottomSheetBehavior;
    private View layoutMap, layoutEarning;
    private boolean isExpanded;
    private View vSignatureView, layoutActionButtons, layoutSlider, vTopColor;
    private SignaturePad spSignaturePad;
    private RelativeLayout rlAddSignature, rlUploadSignature, rlMoreOptions, rlAddNotes, rlAddImages, rlBarCode;
    private Bitmap signatureBitmap;
    private File acknowledgementImage;
    private String signatureInsertedId;
    private TextView tvRelatedTasks;
    private FrameLayout frameBottomSheet;
    private View vOverlay;
    private AlertDialog alertdialog = null;
    private ArrayList<AddImageItem> addImageItems;
    private FleetInfo fleetInfo;
    private FloatingActionButton fabNavigation, fabCurrentLocation;
    private boolean previewSeen;
    private boolean taskDeleted;
    private boolean reloadRelatedTask;
    private boolean reloadTasksList;
    /**
     * Created empty when declared so that the restore path in onCreate can clear and refill these
     * same list objects.
     */
    private ArrayList<Task> queuedTasks = new ArrayList<>();
    private ArrayList<Task> parentTasksList = new ArrayList<>();
    private boolean deletePaperDb = false;
    private boolean isTaskStatusChanged = false;
    private boolean isSetTaskLocation = false;
    private SeekBar slider;
    private String keyTimeToLoad = "";
    private String keyTravelTime = "total_distance_time";
    private boolean isFurnitureFlow = false;
    private String dumpingCost = null;
    private String baseFare = null;
    private long diffInMin = 0;
    private long totalFare;
    private String deliveryCost = null;
    private JobEarningsReport jobEarningsReport;
    private boolean isStatusChangeInProgress;
    /**
     * Both hold -1 after a restore that recorded no value, and 0 on a fresh launch, because
     * onCreate only assigns them in the restore branch.
     */
    private int customFieldPosition;
    private int barcodeRequestCode;
    private OtpDialog otpDialog;
    private int googleTime;
    private int appOptionalFieldBarcodePosition;

    /**
     * Sets on-screen labels to strings resolved at runtime through Restring instead of the static
     * layout text. It must run only after onCreate has assigned the tv*Required and tvLoadingText
     * fields, or those calls fail on null. Both tvCancel and tvBack get the same cancel_text
     * label.
     */
    private void setStrings() {
        ((TextView) findViewById(R.id.tvTotalEarnings)).setText(Restring.getString(this, R.string.more_details));
        ((TextView) findViewById(R.id.tvInvoiceLabel)).setText(Restring.getString(this, R.string.invoice));
        ((TextView) findViewById(com.pickup.au.driver.R.id.tvSignatureLabel)).setText(Restring.getString(this, R.string.signature));
        ((TextView) findViewById(R.id.tvBarCodes)).setText(Restring.getString(this, R.string.barcode));
        ((TextView) findViewById(R.id.tvImages)).setText(Restring.getString(this, R.string.images));
        ((TextView) findViewById(R.id.tvNotes)).setText(Restring.getString(this, R.string.notes));
        ((TextView) findViewById(R.id.tvHeader)).setText(Restring.getString(this, R.string.please_sign));
        ((TextView) findViewById(R.id.tvReset)).setText(Restring.getString(this, R.string.reset_text));
        ((TextView) findViewById(R.id.tvCancel)).setText(Restring.getString(this, R.string.cancel_text));
        ((TextView) findViewById(R.id.tvBack)).setText(Restring.getString(this, R.string.cancel_text));
        // These four use fields rather than findViewById, which is why setStrings is called last
        // in onCreate.
        tvImagesRequired.setText(Restring.getString(this, R.string.required));
        tvNotesRequired.setText(Restring.getString(this, R.string.required));
        tvBarCodesRequired.setText(Restring.getString(this, R.string.required));
        tvSignatureRequired.setText(Restring.getString(this, R.string.required));
        tvLoadingText.setText(Restring.getString(this, R.string.please_wait));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_task_details);
        // Cleared on every creation, so a status change still pending when the activity was
        // destroyed does not block the new instance.
        isStatusChangeInProgress = false;
        Log.e("Activity Name", TaskDetailsActivity.class.getName());
        // fleetInfo comes from the base activity first, and the saved-state branch below replaces
        // it with the restored copy.
        appManager = getAppManager();
        fleetInfo = getFleetInfo();

        // A null bundle means a fresh launch, so the task data has to come from the intent extras.
        if (savedInstanceState == null) {
            try {
                // On a fresh instance the field is still null, so the task is always read from the
                // extra keyed by the Task class name.
                if (currentTask == null)
                    currentTask = getIntent().getExtras().getParcelable(Task.class.getName());
                // A null list in the extras keeps the empty one made with the field, which the
                // status change and the saved state need.
                ArrayList<Task> tasksListParent = getIntent().getExtras().getParcelableArrayList("parent_tasks_list");
                if (tasksListParent != null) parentTasksList = tasksListParent;
            } catch (Exception e) {
                Log.i("currentTask", "==" + currentTask);
                e.printStackTrace();
                // If the extras cannot be read, the screen closes right away, and the return skips
                // all view binding and the map request that would otherwise work on a missing
                // task.
                finish();
                return;
            }
        } else {
            // Restoring from saved state uses the same keys as the intent for the task and parent
            // list, plus queued_tasks and the FleetInfo class name.
            currentTask = savedInstanceState.getParcelable(Task.class.getName());

            ArrayList<Task> tasksListParent = savedInstanceState.getParcelableArrayList("parent_tasks_list");
            // Clearing and refilling keeps the list objects created with the fields instead of
            // swapping in the bundle's lists.
            parentTasksList.clear();
            parentTasksList.addAll(tasksListParent);

            ArrayList<Task> tasksList = savedInstanceState.getParcelableArrayList("queued_tasks");
            queuedTasks.clear();
            queuedTasks.addAll(tasksList);

            fleetInfo = savedInstanceState.getParcelable(FleetInfo.class.getName());
            // A value of -1 marks that no custom-field position or barcode request code was
            // saved.
            customFieldPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
            barcodeRequestCode = savedInstanceState.getInt(BARCODE_REQUEST_CODE, -1);

        }
        // Runs on both the fresh and the restored path, before any view is bound.
        getRouteTime(currentTask);

        layoutEarning = findViewById(R.id.layoutEarning);
        isExpanded = true;
        vTopColor = findViewById(R.id.vTopColor);
        imgGoBack = findViewById(R.id.imgGoBack);
        frameBottomSheet = findViewById(R.id.frameBottomSheet);
        ImageView imgSlide = findViewById(R.id.imgSlide);
        View view = findViewById(R.id.content_task_details);
        // The behaviour is attached to the parent of content_task_details, so that parent must be
        // a FrameLayout or the cast fails.
        mBottomSheetBehavior = BottomSheetBehavior.from((FrameLayout) view.getParent());
        int displayHeight = this.getResources().getDisplayMetrics().heightPixels;
        // The sheet height is the screen height minus 92dp. For example, a 1920px screen at
        // density 3 turns 92dp into 276px, which gives a 1644px sheet and leaves a strip of map
        // visible above it.
        frameBottomSheet.getLayoutParams().height = (int) (displayHeight - Utils.dpToPx(this, 92f));
        // Needed so the changed layout height takes effect.
        frameBottomSheet.requestLayout();
        LinearLayout llBack = findViewById(com.pickup.au.driver.R.id.llBack);

        tvTaskId = findViewById(R.id.tvTaskId);
        rlShimmerSlider = findViewById(R.id.rlShimmerSlider);
        fabNavigation = findViewById(R.id.fabNavigation);
        // Both map buttons start hidden.
        fabNavigation.hide();
        fabCurrentLocation = findViewById(R.id.fabCurrentLocation);
        fabCurrentLocation.hide();
        llViewRelatedTask = findViewById(R.id.llRelatedTasks);
        tvRelatedTasks = findViewById(R.id.tvRelatedTasks);
        imgArrowRelatedTask = findViewById(R.id.imgArrowRelatedTask);
        tvTaskTimeAndType = findViewById(R.id.tvTimeAndType);
        tvTaskStatus = findViewById(R.id.tvTaskStatus);
        tvTaskAddress = findViewById(R.id.tvAddress);
        rlCall = findViewById(R.id.rlCall);
        tvName = findViewById(R.id.tvName);
        tvDescription = findViewById(R.id.tvDescription);
        rlMessage = findViewById(R.id.rlMessage);
        rlVideoCall = findViewById(R.id.rlVideoCall);
        btnStartEndLoad = findViewById(R.id.btnStartEndLoad);
        tvNotesRequired = findViewById(R.id.tvNotesRequired);
        llNotes = findViewById(R.id.llNotes);
        rlAddNotes = findViewById(R.id.rlAddNote);
        tvImagesRequired = findViewById(R.id.tvImagesRequired);
        llImages = findViewById(R.id.llImages);
        rvAddedImages = findViewById(R.id.rvImages);
        // Added images scroll in a single horizontal row.
        rvAddedImages.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        rlAddImages = findViewById(R.id.rlAddImages);
        tvBarCodesRequired = findViewById(R.id.tvBarCodesRequired);
        llBarcode = findViewById(R.id.llBarcode);
        rlBarCode = findViewById(R.id.rlBarCode);
        layoutMap = findViewById(R.id.layoutMap);
        vSignatureView = findViewById(R.id.layout_signature_pad);
        spSignaturePad = findViewById(R.id.spSignaturePad);
        // The pad's own saved state is never used (opening the pad sets or clears it), and saving
        // it while the pad has never been laid out (hidden) throws whenever the screen is left
        // or turned.
        spSignaturePad.setSaveEnabled(false);
        spSignaturePad.setOnSignedListener(this);
        tvSignatureRequired = findViewById(R.id.tvSignatureRequired);
        rlSignatureImage = findViewById(R.id.rlSignatureImage);
        imgSignature = findViewById(R.id.imgSignature);
        rlAddSignature = findViewById(R.id.rlAddSignature);
        rlSaveReset = findViewById(R.id.rlSaveReset);
        rlUploadSignature = findViewById(R.id.rlUploadSignature);
        TextView tvReset = findViewById(R.id.tvReset);
        tvCancelSignature = findViewById(R.id.tvCancel);
        tvBackSignature = findViewById(R.id.tvBack);
        tvOrderID = findViewById(R.id.tv_order_id);
        rlOrderID = findViewById(R.id.rlOrderID);
        // 170dp is how much of the sheet stays visible when it is collapsed.
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170f));
        if (mBottomSheetBehavior != null) {
            // State changes go to setUIonStateChange. While the sheet is dragged, onSlide turns
            // the arrow to follow it.
            mBottomSheetBehavior.setBottomSheetCallback(new BottomSheetBehavior.BottomSheetCallback() {
                @Override
                public void onStateChanged(View view, int newState) {
                    setUIonStateChange(newState);
                }


                @Override
                public void onSlide(View view, float slideOffset) {
                    // The slide offset is 0 when collapsed and 1 when expanded, so the arrow turns
                    // from 0 to -180 degrees, flipping it as the sheet opens.
                    imgSlide.setRotationX(-slideOffset * 180);
                }
            });
        }
        // The sheet opens fully expanded. The arrow is set to 180 straight away so it already
        // matches that state, which looks the same as the -180 that onSlide gives at full
        // expansion.
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        imgSlide.setRotationX(180);
        llCustomFields = findViewById(R.id.llCustomFields);
        layoutActionButtons = findViewById(R.id.layoutActionButtons);
        rlPositiveAction = findViewById(R.id.rlPositiveAction);
        tvPositiveAction = findViewById(R.id.tvPositiveAction);
        rlMoreOptions = findViewById(R.id.rlMoreOptions);
        vOverlay = findViewById(R.id.vOverlay);
        btnNegativeAction = findViewById(R.id.btnNegativeAction);
        tvLoadingText = findViewById(R.id.tvLoadingText);
        progressBar = findViewById(R.id.progressBar);
        layoutSlider = findViewById(R.id.layoutSlider);

        tvPositiveSlider = findViewById(R.id.tvPositiveSlider);
        tvNegativeSlider = findViewById(R.id.tvNegativeSlider);
        slider = findViewById(R.id.slider);
        // Slider progress and touch events go to this activity's SeekBar callbacks.
        slider.setOnSeekBarChangeListener(this);
        tvChangingStatus = findViewById(R.id.tvChangingStatus);
        llSlider = findViewById(R.id.llSlider);
        rlAddressMinimized = findViewById(R.id.rlAddressMinimized);
        tvAddressMinimized = findViewById(R.id.tvAddressMinimized);
        tvTimeAndTypeMinimized = findViewById(R.id.tvTimeAndTypeMinimized);
        tvTaskStatusMinimized = findViewById(R.id.tvTaskStatusMinimized);
        // One call registers this activity as the click handler for every actionable view,
        // including several that are looked up inline and not kept in fields.
        Utils.setOnClickListener(this, llBack, rlAddNotes, rlAddImages, rlBarCode, rlAddSignature, tvReset, tvBackSignature,
                tvCancelSignature, rlUploadSignature, rlSignatureImage, findViewById(R.id.rlViewInvoice), findViewById(R.id.rlViewEarnings),
                btnStartEndLoad, rlMoreOptions, rlPositiveAction, btnNegativeAction, vOverlay, findViewById(R.id.rlAddress), findViewById(R.id.rlSlide), llViewRelatedTask, fabNavigation, fabCurrentLocation, rlCall, rlMessage, rlVideoCall);

        // The minimized address row starts hidden because the sheet starts expanded.
        rlAddressMinimized.setVisibility(View.GONE);

        SupportMapFragment mapFragment = (SupportMapFragment) getSupportFragmentManager()
                .findFragmentById(R.id.google_map);
        // The map is delivered later through onMapReady, so googleMap stays null until then.
        mapFragment.getMapAsync(this);
        // render runs before setStrings, and setStrings comes after all view binding because it
        // writes to fields assigned above.
        render();
        setStrings();

    }


    /*
     * Set UI data through task object
     */
    private void render() {

        // Registers a listener on the task history so that images are redrawn when the history
        // list updates. Any exception, including one from a null history, is printed and rendering
        // continues.
        try {
            currentTask.getTask_history().setListener(new ResponsiveList.Listener() {
                @Override
                public void onUpdate(boolean isUpdated) {
                    setImages();
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
        }
        String customerName = Utils.assign(currentTask.getCustomerName());
        String jobAddress = Utils.assign(currentTask.getJobAddress());
        // The later visibility check treats a result of "-" as meaning there is no description.
        String jobDescription = Utils.assign(currentTask.getJob_description(), "", "-");

        String timeOfTask;
        String orderId = Utils.assign(currentTask.getOrder_id());
        final Constants.TaskType type = currentTask.getTaskType();

        // The order row appears only for a non-empty id, and the text is built as the localised
        // label, then " #", then the id.
        if (!Utils.isEmpty(orderId)) {
            rlOrderID.setVisibility(View.VISIBLE);
            tvOrderID.setText(getString(R.string.order_id));
            tvOrderID.append(" #");
            tvOrderID.append(orderId);
        } else {
            rlOrderID.setVisibility(View.GONE);
        }


        // Only delivery and pick-up tasks get the type label appended. For example, a time text
        // "10:30 AM" becomes "10:30 am - " followed by the type text; other types show just the
        // lower-cased time.
        if (type == Constants.TaskType.DELIVERY || type == Constants.TaskType.PICK_UP) {
            timeOfTask = currentTask.getTimeOfTask(this).toLowerCase() + " - " + currentTask.getTaskTypeText(this);
        } else {
            timeOfTask = currentTask.getTimeOfTask(this).toLowerCase();
        }
        tvTaskTimeAndType.setText(timeOfTask);
        tvTimeAndTypeMinimized.setText(timeOfTask);

        // The earnings panel needs a completed task plus one of these: report formula fields,
        // customer formula fields, rating/comments enabled, or a driver or customer total. Any
        // task that is not completed always hides it.
        if(currentTask.isCompleted()){
            if(jobEarningsReport != null && jobEarningsReport.hasFormulaFields())
                layoutEarning.setVisibility(View.VISIBLE);
            else if(jobEarningsReport != null && jobEarningsReport.hasCustomerFormulaFields())
                layoutEarning.setVisibility(View.VISIBLE);
            else if(currentTask.isRatingAndCommentEnable() || currentTask.getDriverJobTotal() != null || currentTask.getCustomerJobTotal() != null){
                layoutEarning.setVisibility(View.VISIBLE);
            }else
                layoutEarning.setVisibility(View.GONE);
        } else
            layoutEarning.setVisibility(View.GONE);

        String relatedTaskText;
        // Related type 3 in English builds the link text from a prefix, the app's own name for
        // tasks lower-cased in the app language's locale, and a plural suffix. Every other case
        // uses the string resource the task supplies.
        if (currentTask.getRelated_job_type() == Constants.RelatedTaskType.GOTO_RELATED.value && getAppManager().isEnglishLanguage(this)) {
            relatedTaskText = Restring.getString(this, R.string.go_to_related) +" " + getAppManager().callTaskas(this).toLowerCase(new Locale(appManager.getLanguage(this))) + Restring.getString(this, R.string.s_word);
        }
        else{
            relatedTaskText = Restring.getString(this,currentTask.getRelatedTaskText());
        }

        tvRelatedTasks.setText(relatedTaskText);
        // The link is hidden when the related type equals the SINGLE value. The arrow needs more
        // than two related jobs, so a count of 2 shows the link without the arrow.
        llViewRelatedTask.setVisibility(currentTask.getRelated_job_type() == Constants.RelatedTaskType.SINGLE.value ? View.GONE: View.VISIBLE);
        imgArrowRelatedTask.setVisibility(currentTask.getRelated_job_count() > 2 ? View.VISIBLE : View.GONE);

        // The regex removes line-feed characters so the address fits on one line in both the full
        // and minimised views.
        tvTaskAddress.setText(jobAddress.replaceAll("\\n", ""));
        tvAddressMinimized.setText(jobAddress.replaceAll("\\n", ""));
        tvTaskId.setText(currentTask.getJob_id());

        tvTaskStatus.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        // Text colour comes from the colour resource carried on the status enum, so each status
        // keeps a fixed colour.
        tvTaskStatus.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));

        tvTaskStatusMinimized.setText(Restring.getString(this, currentTask.getTaskStatusDescription()));
        tvTaskStatusMinimized.setTextColor(ContextCompat.getColor(this, currentTask.getTaskStatus().colorResourceId));



        tvName.setText(customerName);
        // An empty customer name is replaced by a placeholder rather than leaving the name view
        // blank.
        if (customerName.isEmpty())
            tvName.setText(Restring.getString(this, R.string.no_recipient_text));

        // The description block shows when there are reference images or a real description.
        // Images go into a horizontal list; with no images, only the text is set.
        boolean isVisible = currentTask.hasReferenceImages() || !jobDescription.equalsIgnoreCase("-");


        if (isVisible) {
            tvDescription.setText(jobDescription);

            if (currentTask.hasReferenceImages()) {
                RecyclerView rvReferenceImages = findViewById(R.id.rvRefrenceImages);
                rvReferenceImages.setVisibility(View.VISIBLE);
                rvReferenceImages.setLayoutManager(new LinearLayoutManager(this, RecyclerView.HORIZONTAL, false));
                rvReferenceImages.setAdapter(new RefrenceImagesAdapter(this, currentTask.getFields().getRef_images()));
            }
        } else {
            findViewById(R.id.rlDescription).setVisibility(View.GONE);
        }

        // Load/unload button: status 2 keeps it hidden. Otherwise status 0 picks the "start" label
        // and any other value picks "end". Pick-up tasks use load wording and all other types use
        // unload wording.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
            if (currentTask.getLoad_unload_status() == 2) {
                btnStartEndLoad.setVisibility(View.GONE);

            } else {

                btnStartEndLoad.setVisibility(View.GONE);

                if (currentTask.getLoad_unload_status() == 0) {
                    if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                        btnStartEndLoad.setText(R.string.start_load_text);
                    } else {
                        btnStartEndLoad.setText(R.string.start_unload_text);
                    }
                } else {
                    if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                        btnStartEndLoad.setText(R.string.end_load_text);
                    } else {
                        btnStartEndLoad.setText(R.string.end_unload_text);
                    }
                }
            }
        } else {
            btnStartEndLoad.setVisibility(View.GONE);
        }

        // The order matters. setAppOptionalFields runs after the notes, barcodes and images are
        // filled because it reads their counts. manageActionButtonsVisibility runs after
        // showSignature because it checks whether the signature view is visible.
        setContactDetailsVisibility();
        setNotesAndBarCodes();
        setImages();
        showCustomFields();
        setAppOptionalFields();
        showSignature();
        updateMap();
        manageActionButtonsVisibility();
        setImages();

        // Clears the loading state (progress, overlay, loading text) and hides the plain negative
        // button before the action labels are refreshed.
        Utils.setVisibility(View.GONE, progressBar, btnNegativeAction, vOverlay, tvLoadingText);
        tvPositiveAction.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
        btnNegativeAction.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));

        // A pick-up whose next positive step is SUCCESSFUL shows a "safely loaded" label on the
        // slider instead of the generic status text; the comparison is between resource ids.
        if(currentTask.getTaskType() == Constants.TaskType.PICK_UP
                && currentTask.getNextPositiveStatusText() == Constants.TaskStatus.SUCCESSFUL.activeResourceId){
            tvPositiveSlider.setText(Restring.getString(this, R.string.safely_loaded_text));
        }
        else{
            tvPositiveSlider.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
        }

        tvNegativeSlider.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));
        // Sets rlMoreOptions visibility, which the delayed preview below checks before doing
        // anything.
        manageNegativeButtonsVisibility(rlMoreOptions);

        // Waits one second, then shows the negative-action preview unless it was already seen on
        // this screen. The tick callback does nothing.
        new CountDownTimer(1000, 500) {
            @Override
            public void onTick(long millisUntilFinished) {

            }

            @Override
            public void onFinish() {
                if (!previewSeen) {
                    showNegativeButton();
                }
            }
        }.start();

        setImages();
        // Completed tasks hide navigation and disable the address row, so the address can no
        // longer be tapped.
        findViewById(R.id.rlNavigation).setVisibility(currentTask.isCompleted() ? View.GONE : View.VISIBLE);
        findViewById(R.id.rlAddress).setEnabled(!currentTask.isCompleted());
    }

    /**
     * Picks one of three action layouts. If there is no next status (value -1), both the button
     * and the slider are hidden. If the task uses sliders, they are shown and reset. Otherwise the
     * buttons are shown.
     */
    private void manageActionButtonsVisibility() {
        /*
        if there is no next positive status then hide the positive action and the slider
         */
        if (currentTask.getNextPositiveStatus().value == Constants.TaskStatus.NONE.value) {
            Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
        } else if (currentTask.hasSliders()) {
            // While the signature view is visible the slider is not forced on; its current
            // visibility is kept.
            if (vSignatureView.getVisibility() != View.VISIBLE)
                layoutSlider.setVisibility(View.VISIBLE);

            layoutActionButtons.setVisibility(View.GONE);
            rlPositiveAction.setVisibility(View.GONE);
            resetSliders();

        } else {
            rlPositiveAction.setVisibility(View.VISIBLE);
            layoutSlider.setVisibility(View.GONE);
            layoutActionButtons.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each optional section shows when the task has the field and is either in progress, or
     * completed with something captured. Example: mandatory notes, task in progress, zero notes,
     * so the section and its "required" marker both show; after one note is added, only the
     * section shows.
     */
    private void setAppOptionalFields() {

        boolean isNotesVisible = currentTask.hasNotes() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && llNotes.getChildCount() > 0));
        boolean isBarCodesVisible = currentTask.hasBarcode() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && llBarcode.getChildCount() > 0));

        // Unlike the other sections, images depend only on at least one captured image, whatever
        // the status.
        boolean isImagesVisible = currentTask.hasImages() && addImageItems.size() > 0;
        boolean isSignatureVisible = currentTask.hasSignature() && (currentTask.isInProgress() ||
                (currentTask.isCompleted() && signatureInsertedId != null));
        boolean isShowInvoicesVisible = currentTask.isSuccessful() && currentTask.hasInvoice(this);

        // The invoice section is only ever made visible here, for a successful task that has an
        // invoice; this method never hides it.
        if (isShowInvoicesVisible)
            findViewById(R.id.layoutInvoice).setVisibility(View.VISIBLE);

        if (isNotesVisible) {
            tvNotesRequired.setVisibility((currentTask.isInProgress() && llNotes.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("notes").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutNotes).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);

        if (isBarCodesVisible) {
            tvBarCodesRequired.setVisibility((currentTask.isInProgress() && llBarcode.getChildCount() == 0 &&
                    currentTask.getAppOptionalField("barcode").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);

        if (isImagesVisible) {
            tvImagesRequired.setVisibility((currentTask.isInProgress() && addImageItems.isEmpty() &&
                    currentTask.getAppOptionalField("images").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
        }else {
            // With no captured images, an ARRIVED task still shows the images section so images
            // can be added, but without the required marker.
            if(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED ){
                findViewById(R.id.layoutImages).setVisibility(View.VISIBLE);
                findViewById(R.id.tvImagesRequired).setVisibility(View.GONE);
            }
        }


        if (isSignatureVisible) {
            tvSignatureRequired.setVisibility((currentTask.isInProgress() && signatureInsertedId == null &&
                    currentTask.getAppOptionalField("signature").isMandatory()) ?
                    View.VISIBLE : View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.VISIBLE);
        } else
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);

        // Completed tasks never show required markers, whatever the mandatory flags say.
        if (currentTask.isCompleted()) {
            tvNotesRequired.setVisibility(View.GONE);
            tvBarCodesRequired.setVisibility(View.GONE);
            tvImagesRequired.setVisibility(View.GONE);
            tvSignatureRequired.setVisibility(View.GONE);
        }

        // Editability controls the add buttons, and the signature image is enabled only when the
        // task is not editable.
        final boolean isEditable = currentTask.isEditable();
        rlAddImages.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddNotes.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlAddSignature.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        rlBarCode.setVisibility(isEditable ? View.VISIBLE : View.GONE);
        imgSignature.setEnabled(!isEditable);
      // The add-images button is then decided by ARRIVED status alone, replacing the
      // editable-based value set just above.
      if(currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED){
          rlAddImages.setVisibility(View.VISIBLE);
      }else {
          rlAddImages.setVisibility(View.GONE);
      }
        // These two checks run last, so for non-editable tasks that are accepted, assigned,
        // acknowledged, or started on the way to arrival, they override any earlier choice to show
        // notes, barcode and signature.
        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED || currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED || currentTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }

        if (!isEditable && (currentTask.getTaskStatus() == Constants.TaskStatus.STARTED && (currentTask.getNextPositiveStatus() == Constants.TaskStatus.ARRIVED))) {
            findViewById(R.id.layoutNotes).setVisibility(View.GONE);
            findViewById(R.id.layoutBarcode).setVisibility(View.GONE);
            findViewById(R.id.layoutSignature).setVisibility(View.GONE);
        }
    }

    /**
     * Contact actions exist only while the task is accepted, started or arrived.
     */
    private void setContactDetailsVisibility() {
        boolean isCallAndMessageEnable = (currentTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.STARTED ||
                currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED);

        // Calling needs a non-empty phone number on top of an active status.
        boolean isPhoneNoPresent = isCallAndMessageEnable && !Utils.isEmpty(currentTask.getPhoneNumber());

        rlCall.setVisibility(isPhoneNoPresent ? View.VISIBLE : View.GONE);
        // Messaging shows when chat is enabled in the fleet info and the task's creator code is 4,
        // or when the number is unmasked and present.
        rlMessage.setVisibility(isCallAndMessageEnable &&
                ((getFleetInfo() != null && getFleetInfo().isFuguChatEnable() && currentTask.getCreated_by() == 4)
                        || (!currentTask.hasMasking() && isPhoneNoPresent)) ? View.VISIBLE : View.GONE);

        // Both rows are enabled only with a phone number, so a message row shown for chat alone
        // stays disabled.
        rlCall.setEnabled(isPhoneNoPresent);
        rlMessage.setEnabled(isPhoneNoPresent);


        // Video call needs an active status, non-null fleet info with video enabled, and the same
        // creator code of 4.
        rlVideoCall.setVisibility(!isCallAndMessageEnable || getFleetInfo() == null ? View.GONE :
                ((getFleetInfo().isVideoCallEnabled() && currentTask.getCreated_by() == 4)) ? View.VISIBLE :
                        View.GONE);

    }

    /**
     * Shows the negative-action preview at most ten times per install. A stored count of 9 still
     * shows it and saves 10, after which the check fails for good. Nothing happens unless the
     * more-options row is visible.
     */
    private void showNegativeButton() {
        if (rlMoreOptions.getVisibility() == View.VISIBLE) {

            // If user not has seen this UI last 10 time then UI will appear, otherwise not
            if (Prefs.with(this).getInt("cancel_count", 0) < 10) {

                // To manage negative UI
                manageNegativeActionUI();

                previewSeen = true;

                // Count how many times the negative UI preview has been shown
                int currentCount = Prefs.with(this).getInt("cancel_count", 0);
                Prefs.with(this).save("cancel_count", currentCount + 1);
                Log.e("CurrentCount", "" + currentCount);

                // To remove negative UI after 1.5 seconds
                new CountDownTimer(1500, 100) {
                    @Override
                    public void onTick(long millisUntilFinished) {

                    }

                    @Override
                    public void onFinish() {

                        // If negative view is already visible then handle same UI again
                        if (vOverlay.getVisibility() == View.VISIBLE)
                            manageNegativeActionUI();

                    }
                }.start();
            }
        }
    }


    /**
     * Sets up the slider for the task state. The given view is shown or hidden with the more
     * options: render passes rlMoreOptions, resetSliders tvNegativeSlider. When more options are
     * available, the slider starts at 50 with the two-way thumb and the label pushed right by
     * 40dp. Otherwise it starts at 5 with the single-direction thumb and a centred label.
     */
    private void manageNegativeButtonsVisibility(View optionsView) {

        // For assigned tasks, isDecline() true means more options are shown; in the branches
        // below, a true flag hides them instead.
        if (currentTask.getTaskStatus() == Constants.TaskStatus.ASSIGNED) {
            optionsView.setVisibility(currentTask.isDecline() ? View.VISIBLE : View.GONE);
            slider.setProgress(!currentTask.isDecline() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, !currentTask.isDecline() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isDecline() ? Utils.dpToPx(this, 40f) : 0, 0);
            tvPositiveSlider.setGravity(!currentTask.isDecline() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
            rlShimmerSlider.setPadding(0, 0, 0, 0);

        }else if (currentTask.isEditable()) {

            optionsView.setVisibility(!currentTask.isFailedOption() ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isFailedOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isFailedOption() ? R.drawable.ic_only_positive_thumb : R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isFailedOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isFailedOption() ? Gravity.CENTER : Gravity.END | Gravity.CENTER_VERTICAL);
            // The shimmer layer gets a 33dp start inset when only the positive direction remains,
            // and none otherwise.
            float startPaddingDp = currentTask.isFailedOption() ? 33 : 0;
            rlShimmerSlider.setPadding(Utils.dpToPx(this, startPaddingDp), 0, 0, 0);

        } else if(currentTask.isCompleted()){
            optionsView.setVisibility(View.GONE);
        }
        else {

            float startPaddingDp = currentTask.isCancelOption() ? 33 : 0;
            rlShimmerSlider.setPadding(Utils.dpToPx(this, startPaddingDp), 0, 0, 0);
            optionsView.setVisibility(!currentTask.isCancelOption()
                    ? View.VISIBLE : View.GONE);
            slider.setProgress(currentTask.isCancelOption() ? 5 : 50);
            slider.setThumb(ContextCompat.getDrawable(this, currentTask.isCancelOption() ? R.drawable.ic_only_positive_thumb :
                    R.mipmap.start_ride));
            tvPositiveSlider.setPadding(0, 0, currentTask.isCancelOption() ? 0 : Utils.dpToPx(this, 40f), 0);
            tvPositiveSlider.setGravity(currentTask.isCancelOption() ? Gravity.CENTER :
                    Gravity.END | Gravity.CENTER_VERTICAL);

        }
    }

    /**
     * Builds one view per visible custom field into llCustomFields. It clears the container first
     * so that calling render() again does not duplicate the views.
     */
    private void showCustomFields() {

        llCustomFields.removeAllViews();

        if (currentTask.hasCustomFields()) {
            ArrayList<CustomField> list = currentTask.getFields().getCustom_field();



            if(list.size()>0) {

                // Only the first field's template name is checked. A template "Furniture_Move"
                // (any case) sets the furniture flag, and any other name clears it.
                if (list.get(0).getTemplateName().equalsIgnoreCase("Furniture_Move")) {
                    isFurnitureFlow = true;
                    keyTimeToLoad = "totalTimeTaken";

                } else {
                    isFurnitureFlow = false;
                    keyTimeToLoad = "totalTimeTaken";
                }
            }
            for (CustomField customField : list) {
                Log.e(TAG,customField.toString());
                // Pricing values are captured by label even from fields that are not shown. The
                // waste weight takes the updated value; base fare and delivery charge take the raw
                // data.
                if (customField.getLabel().equalsIgnoreCase("weight_estimate_of_waste")){
                    dumpingCost = customField.getUpdatedValue();
                }
                if(customField.getLabel().equalsIgnoreCase("base_fare")){
                    baseFare = customField.getData();
                }
                if(customField.getLabel().equalsIgnoreCase("delivery_charge")){
                    deliveryCost = customField.getData();
                }

                if (customField.isShow()) {
                    View childView = null;
                    // The data type picks the view class. Checkbox views also receive the task
                    // status, and any unknown type adds no view and has its required flag turned
                    // off.
                    switch (customField.getData_type()) {
                        case "Telephone":
                        case "Text":
                        case "Number":
                        case "Email":
                        case "URL":
                        case "Barcode":
                            childView = new CustomFieldTextView(this).render(customField);
                            break;
                        case "Date":
                        case "Date-Today":
                        case "Date-Future":
                        case "Date-Past":
                        case "Date-Time":
                        case "Datetime-Future":
                        case "Datetime-Past":
                            childView = new CustomFieldCalendarView(this).render(customField);
                            break;
                        case "Checkbox":
                            childView = new CustomFieldCheckBox(this).render(customField, currentTask.getTaskStatus());
                            break;
                        case "Dropdown":
                            childView = new CustomFieldDropDownView(this).render(customField);
                            break;
                        case "Audio":
                            childView = new CustomFieldAudioView(this).render(customField);
                            break;
                        case "Document":
                            childView = new CustomFieldDocumentView(this).render(customField);
                            break;
                        case "Checklist":
                        case "Table":
                            childView = new CustomFieldCheckList(this).render(customField);
                            break;
                        case "Image":
                            childView = new CustomFieldImageView(this).render(customField);
                            break;
                        default:
                            customField.setRequired("0");// non mandatory
                            break;
                    }
                    // Only types that produced a view add a child, so unknown types leave no gap
                    // in the container.
                    if (childView != null)
                        llCustomFields.addView(childView);
                }
            }
        }
    }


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
                    params.setMargins(0, 0, Utils.dpToPx(this, 28), Utils.dpToPx(this, positiveTaskStatus == Constants.TaskStatus.NONE.value ? 72 : 142));
                    fabNavigation.setLayoutParams(params);

                    CoordinatorLayout.LayoutParams currentLocationParams = (CoordinatorLayout.LayoutParams) fabCurrentLocation.getLayoutParams();
                    currentLocationParams.setMargins(Utils.dpToPx(this, 28), 0, 0, Utils.dpToPx(this, positiveTaskStatus == Constants.TaskStatus.NONE.value ? 110 : 180));
                    fabCurrentLocation.setLayoutParams(currentLocationParams);

                    this.mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, positiveTaskStatus == Constants.TaskStatus.NONE.value ? 100 : 170));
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
                boolean isImagesVisible = taskStatus == Constants.TaskStatus.ARRIVED || taskStatus == Constants.TaskStatus.SUCCESSFUL
                        || taskStatus == Constants.TaskStatus.FAILED
                        || (taskStatus == Constants.TaskStatus.STARTED && !currentTask.hasArriveOption());

                Utils.setVisibility(isImagesVisible ? View.VISIBLE : View.GONE, llImages);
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
            LatLngBounds bounds = builder.build();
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
                    .zoom(13)// Sets the zoom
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

                    getAppManager().initializeFugu(this);
                    FuguConfig.getInstance().showPeerChat(currentTask.getJob_id(),
                            "driver" + Utils.toInt(getFleetInfo().getFleet_id()),
                            "cust" + currentTask.getOrder_id(), currentTask.getJob_id(), tags);

                } else {
                    Utils.openMessagingApplication(this, currentTask.getPhoneNumber());
                    getAppManager().logFirebaseEvent("task_detail_view_message");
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
                    Utils.snackBar(this, Restring.getString(this, R.string.no_location_found), Utils.SNACKBAR_ERROR);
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
            queuedTasks.add(gson.fromJson(gson.toJson(currentTask), Task.class));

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
            public void onTick(long millisUntilFinished) {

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

    /**
     * Shows the informational alert first, then fires the masked call request; both callbacks are
     * empty, so the reply never changes the screen.
     */
    private void callMe() {
        showAlert(Restring.getString(this, R.string.mask_call_message));
        CommonParams commonParams = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).makeMaskCall(Dependencies.getStringLocale(this), commonParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    private void showAlert(String message){
        // Dismissing the previous alert first keeps at most one alert open through this field;
        // replacing it without dismissing would leave the old dialog on screen with no reference
        // to close it.
        if(alertdialog != null)
            alertdialog.dismiss();
        alertdialog = new AlertDialog.Builder(this)
                .message(message)
                .button(R.string.ok_text)
                .listener(new AlertDialog.Listener() {
                    @Override
                    public void performPostAlertAction(int index, Bundle extra) {
                    }
                })
                .build();
        alertdialog.show();
    }

    private void manageNegativeActionUI(){
        // Both views end up in the opposite of the overlay's old state: overlay VISIBLE → overlay
        // and negative button both GONE, overlay GONE → both VISIBLE, so repeated calls toggle
        // them together.
        boolean isOverlayVisible = vOverlay.getVisibility() == View.VISIBLE;
        btnNegativeAction.setVisibility(isOverlayVisible ? View.GONE : View.VISIBLE);
        vOverlay.setVisibility(isOverlayVisible ? View.GONE : View.VISIBLE);
    }

    private void hideSignatureView(){
        // Reverses openSignaturePad: brings the map back, expands the sheet and restores the 170dp
        // peek height that the pad had shrunk to 30dp.
        layoutMap.setVisibility(View.VISIBLE);
        vSignatureView.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 170));
    }

    private void openSignaturePad(){
        // Hides the positive action and slider, then collapses the sheet to a 30dp peek so the pad
        // gets most of the screen.
        rlPositiveAction.setVisibility(View.GONE);
        layoutSlider.setVisibility(View.GONE);
        mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_COLLAPSED);
        vSignatureView.setVisibility(View.VISIBLE);
        layoutMap.setVisibility(View.GONE);
        mBottomSheetBehavior.setPeekHeight(Utils.dpToPx(this, 30));
        Log.i("signatureBitmap", "==" + signatureBitmap);
        // A kept bitmap is shown read-only (pad disabled). An incomplete task offers save/reset, a
        // completed one offers only the back control, and the upload control stays hidden in both
        // cases. With no bitmap the pad is cleared for a fresh signature.
        if(signatureBitmap != null){
            spSignaturePad.setSignatureBitmap(signatureBitmap);
            spSignaturePad.setEnabled(false);
            if(!currentTask.isCompleted()) {
                rlSaveReset.setVisibility(View.VISIBLE);
                tvBackSignature.setVisibility(View.GONE);
                rlUploadSignature.setVisibility(View.GONE);
            } else {
                rlSaveReset.setVisibility(View.GONE);
                tvBackSignature.setVisibility(View.VISIBLE);
                rlUploadSignature.setVisibility(View.GONE);
            }
        } else {
            clearSignaturePad();
        }
    }

    private void addNote(AddNoteItem item){
        View view = new AddNotesView(this).render(item);
        // A new note is refused while the existing edit field is empty or still enabled, meaning
        // not yet saved, so only one unsaved note exists at a time. findViewById returns the first
        // match in tree order, which is the row at index 0.
        if(llNotes.getChildCount()>0){
            EditText etCustomFieldValue = llNotes.findViewById(R.id.etCustomFieldValue);
            if(etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()){
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_note_value), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_INFO);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        // Empty (new) notes go to index 0, which keeps the editable row first, where the check
        // above looks; notes that already have text are appended at the end.
        if(item.getNote().isEmpty())
            llNotes.addView(view, 0);
        else
            llNotes.addView(view);
    }

    private void addBarcode(AddBarcodeItem item, boolean showNote) {
        AddBarcodeView baseView = new AddBarcodeView(this);
        View view = baseView.render(item);
        // Same one-unsaved-entry rule as addNote, but child 0 is read explicitly; new empty
        // barcodes are inserted at index 0 below, so child 0 is always the newest editable row.
        if (llBarcode.getChildCount() > 0) {
            View cardView = llBarcode.getChildAt(0);
            EditText etCustomFieldValue = cardView.findViewById(R.id.etCustomFieldValue);
            if (etCustomFieldValue.getText().toString().isEmpty() || etCustomFieldValue.isEnabled()) {
                Utils.snackBar(this, Restring.getString(this, R.string.please_enter_barcode_value), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_INFO);
                Utils.hideSoftKeyboard(this);
                return;
            }
        }
        if (item.getNote().isEmpty())
            llBarcode.addView(view,  0);
        else
            llBarcode.addView(view);
        // When showNote is set, the keyboard opens on the new row so the user can type the code
        // right away.
        if(showNote)
            Utils.showSoftKeyboard(this, view);
    }

    public Task getCurrentTask() {
        return currentTask;
    }

    /**
     * Replacing the task always calls render(), so the screen follows the new task without a
     * separate call.
     */
    public void setCurrentTask(Task currentTask) {
        this.currentTask = currentTask;
        render();
    }

    /**
     * Removes exactly the given row view; passing a view that is not a child of llNotes leaves the
     * list unchanged.
     */
    public void removeNotes(View view){
        llNotes.removeView(view);
    }

    private void selectImage(){
        if(imageUtils == null)
            imageUtils = new ImageUtils(this);
        // 514 and 515 are the camera and gallery codes handled by onActivityResult; its logging
        // names 514 as camera and 515 as gallery.
        imageUtils.pickImage(514, 515, ImageUtils.SOURCE_ANY);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.e(TAG, "onRequestPermissionsResult" + requestCode);
        // Code 72 goes wholly to OpenTokPermission and returns before any image handling.
        if(requestCode == 72){
            OpenTokPermission.getInstance().onRequestPermissionResult(this, requestCode, permissions, grantResults);
            return;
        }
        // Only the first grant result is checked. Codes 2 and 4 reopen the camera or gallery, and
        // 3 and 5 compress the image already captured. A grant for any other code does nothing,
        // and any denial shows the same snackbar.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            if(imageUtils == null){
                imageUtils = new ImageUtils(this);
                imageUtils.setCameraRequestCode(512);
                imageUtils.setGalleryRequestCode(513);
            }
            switch (requestCode) {
                case ImageUtils.REQUEST_CAMERA_PERMISSION:
                    imageUtils.startCamera();
                    break;
                case ImageUtils.REQUEST_GALLERY_PERMISSION:
                    imageUtils.openGallery();
                    break;
                case ImageUtils.REQUEST_READ_PERMISSION:
                    compressAndSaveImageBitmap();
                    break;
                case ImageUtils.REQUEST_READ_GALLERY_PERMISSION:
                    compressAndSaveImageBitmap();
                    break;
            }
        } else {
            Utils.snackBar(this, Restring.getString(this, R.string.permission_was_not_granted_text), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_INFO);
        }
    }

    private void compressAndSaveImageBitmap(){
        try {
            if(imageUtils == null)
                imageUtils = new ImageUtils(this);
            // A null path means the source could not be read; the snackbar is an error here but
            // information in the exception path below.
            String imagePath = imageUtils.compressImage();
            if(imagePath == null){
                Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_ERROR);
                return;
            }
            // With captions enabled the image goes to the caption editor and comes back as request
            // 538. Without captions it is sent straight away with an empty caption.
            if(currentTask.hasImagesCaption()){
                openAddCaptionsActivity(imagePath, 538);
            } else{
                sendImageToServer(imagePath,"");
            }
        } catch (Exception e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_INFO);
        }
    }

    /**
     * Reached from compressAndSaveImageBitmap only after hasImagesCaption() is true, and from
     * there only with request code 538, so it reads the images_caption field directly to decide
     * whether the editor must demand a caption.
     */
    public void openAddCaptionsActivity(String image,int requestCode){
        Bundle bundle = new Bundle();
        bundle.putString("image", image);
        bundle.putBoolean("required", currentTask.getAppOptionalField("images_caption").isMandatory());

        Intent imageCaptionIntent = new Intent(this, EditImageActivity.class);
        imageCaptionIntent.putExtras(bundle);
        startActivityForResult(imageCaptionIntent, requestCode);
    }

    private void sendImageToServer(final String image, String caption){
        // The item and its history entry are added before any network call; for example, with 2
        // images already listed, position becomes 2. The callbacks find both slots again from the
        // entry, since another image's rollback or a deletion meanwhile shifts the lists.
        addImageItems.add(new AddImageItem());
        final int position = addImageItems.size()-1;
        addImageItems.get(position).setImage(image);
        addImageItems.get(position).setCaption(caption);

        currentTask.getTask_history().add(addImageItems.get(position).toTaskHistory());
        final int historyPosition = currentTask.getTask_history().size()-1;
        final TaskHistory imageHistory = currentTask.getTask_history().get(historyPosition);

        // In caching mode the network is skipped entirely, and the image is recorded locally with
        // a generated id.
        if(getAppManager().isCachingRequired(this)){
            insertImageAndUpdateDb(position, historyPosition, image, caption);
            return;
        }

        // Marked as uploading before the request is queued, so the adapter can show progress until
        // a callback changes the event.
        addImageItems.get(position).setEvent(Constants.ActionEvent.UPLOADING);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "image_added")
                .add("job_id", currentTask.getJob_id())
                .add("extra_fields", caption)
                .addFile("image", new File(image))
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();

        RestClient.getApiInterface(this).addTaskDetails(Dependencies.getStringLocale(this), multipartParams.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                int historyPosition = currentTask.getTask_history().indexOf(imageHistory);
                int position = imagePosition(historyPosition);
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // The server's inserted id is stored first. The history entry is then rebuilt from
                // the updated item so that it carries that id and the uploaded state.
                addImageItems.get(position).setId(universalPojo.getInsertedID());
                addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());

                addImagesAdapter.notifyDataSetChanged();
                itemAdded("image_added");
                reloadRelatedTask = true;

                // Update the stored task if it exists
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
            }

            @Override
            public void failure(APIError error) {
                int historyPosition = currentTask.getTask_history().indexOf(imageHistory);
                int position = imagePosition(historyPosition);
                try {
                    // Some failure status codes mean the upload should be cached. The item is then
                    // shown as uploaded and queued through insertImageAndUpdateDb instead of being
                    // discarded.
                    if(TaskDetailsActivity.this.getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())){
                        addImageItems.get(position).setEvent(Constants.ActionEvent.SUCCESSFULLY_UPLOADED);
                        addImagesAdapter.notifyDataSetChanged();
                        insertImageAndUpdateDb(position, historyPosition, image, caption);
                    } else {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_upload_image), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_INFO);
                        // Rollback removes the item and history entry at the indices found above and
                        // reports image_deleted, undoing the optimistic additions made before the
                        // request.
                        addImageItems.remove(position);
                        addImagesAdapter.notifyDataSetChanged();
                        itemAdded("image_deleted");
                        currentTask.getTask_history().remove(historyPosition);
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
    }

    /**
     * The index in addImageItems of the image whose history entry is at historyPosition, as
     * setImages lists the "image_added" entries in history order.
     */
    private int imagePosition(int historyPosition) {
        int position = -1;
        for (int i = 0; i <= historyPosition; i++) {
            if ("image_added".equals(currentTask.getTask_history().get(i).getType())) position++;
        }
        return position;
    }

    private void insertImageAndUpdateDb(int position, int historyPosition, String image, String caption){
        // The local id is the current time in milliseconds as text, giving the entry an id before
        // the server supplies one.
        addImageItems.get(position).setId(System.currentTimeMillis() + "");
        currentTask.getTask_history().set(historyPosition, addImageItems.get(position).toTaskHistory());
        // The whole task is saved with the rebuilt history, and the image is then queued in Realm
        // with its job id, path and caption for a later upload.
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.insertImage(this, "", "image_added", currentTask.getJob_id(), image, "", caption);
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, Intent data) {
        Log.e(TAG, "onActivityResult");
        // Only RESULT_OK results are routed; any other result is dropped unless the request code
        // is 527.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case 514:
                    compressAndSaveImageBitmap();
                    getAppManager().logFirebaseEvent("task_detail_add_image_camera");
                    break;
                case 515:
                    try {
                        if(imageUtils == null)
                            imageUtils = new ImageUtils(this);
                        // A gallery pick is first copied from the content Uri into imageUtils's
                        // working file, because compressAndSaveImageBitmap compresses that file
                        // and not the Uri.
                        imageUtils.copyFileFromUri(data.getData());
                        compressAndSaveImageBitmap();
                        getAppManager().logFirebaseEvent("task_detail_add_image_gallery");
                    } catch (IOException e) {
                        e.printStackTrace();
                        Utils.snackBar(this, Restring.getString(this, R.string.problem_in_fetching_image), Utils.SNACKBAR_ERROR);
                    }
                    break;
                case 538:
                    // Result of the caption editor opened for task images; it carries the image
                    // path and the captions text the user entered.
                    sendImageToServer(data.getStringExtra("image"), data.getStringExtra("captions"));
                    break;
                case 512: {
                    // 512 and 513 are the codes set on the custom field image flow in
                    // onRequestPermissionsResult. These results are handled by that view's own
                    // imageUtils and are ignored when no such view exists.
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null)
                        customFieldImageView.compressAndSaveImageBitmap();
                    break;
                }
                case 513: {
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null) {
                        try {
                            customFieldImageView.imageUtils.copyFileFromUri(data.getData());
                            customFieldImageView.compressAndSaveImageBitmap();
                        } catch (IOException e) {
                            e.printStackTrace();
                            Utils.snackBar(this, Restring.getString(this, R.string.could_not_read_from_source_text) + " , " + Restring.getString(this, R.string.please_try_again_later), Utils.SNACKBAR_ERROR);
                        }
                    }
                    break;
                }
                case 546: {
                    String filePath = DocumentUtils.getFilePath(this, data.getData());
                    // Only these document types are accepted: PDF, CSV (both MIME spellings),
                    // Word, PowerPoint and Excel in their old and OOXML forms, and plain text. An
                    // empty path or an unknown type shows the unsupported-document alert.
                    if (Utils.isEmpty(filePath) || Utils.getMimeType(filePath) == null || (
                            !Utils.getMimeType(filePath).equals("application/pdf") &&
                                    !Utils.getMimeType(filePath).equals("text/csv") &&
                                    !Utils.getMimeType(filePath).equals("text/comma-separated-values") &&
                                    !Utils.getMimeType(filePath).equals("application/msword") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.wordprocessingml.document") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.ms-powerpoint") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.presentationml.presentation") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.ms-excel") &&
                                    !Utils.getMimeType(filePath).equals("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet") &&
                                    !Utils.getMimeType(filePath).equals("text/plain"))) {
                        new AlertDialog.Builder(this)
                                .message(Restring.getString(this, R.string.unsupported_documented_added))
                                .button(R.string.ok_text)
                                .listener(new AlertDialog.Listener() {
                                    @Override
                                    public void performPostAlertAction(int index, Bundle extra) {
                                    }
                                })
                                .build()
                                .show();
                    } else {
                        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();
                        if (customFieldDocumentView != null)
                            customFieldDocumentView.uploadCustomFieldDocument(filePath, data.getStringExtra("captions"));
                    }
                    break;
                }
                case 541: {
                    // Result of the caption editor opened for a custom field image, sent to that
                    // view with its caption.
                    CustomFieldImageView customFieldImageView = getCustomFieldImageView();
                    if (customFieldImageView != null) {
                        customFieldImageView.uploadCustomFieldImage(data.getStringExtra("image"), data.getStringExtra("captions"));
                    }
                    break;
                }
                case 517: {
                    CustomField customField = data.getParcelableExtra(CustomField.class.getName());
                    Log.e(TAG, "CustomField Received: " + customField.toString());
                    ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
                    // Fields are matched by label and only the first match is replaced. The new
                    // field takes over the old listener so the existing view reflects the edited
                    // value before the list slot is swapped.
                    for (int position = 0; position < customFieldArrayList.size(); position++) {
                        CustomField existingCustomField = customFieldArrayList.get(position);
                        if (existingCustomField.getLabel().equals(customField.getLabel())) {
                            try {
                                customField.setListener(existingCustomField.getListener());
                                customField.getListener().reflect(customField);
                                customFieldArrayList.set(position, customField);
                                Log.e(TAG, "CustomField Changed");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            break;
                        }
                    }
                    // The checklist view, if present, also gets the edited field, whether or not a
                    // label match was found above.
                    if (getCustomFieldChecklist() != null) {
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    return;
                }
                case 521: {
                    // Same label-matching replacement as 517, but with a guard for a missing
                    // extra; exceptions here are not caught.
                    CustomField customField = data.getParcelableExtra(CustomField.class.getName());
                    if (customField != null) {
                        Log.e(TAG, "CustomField Received: " + customField.toString());
                        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
                        for (int position = 0; position < customFieldArrayList.size(); position++) {
                            CustomField existingCustomField = customFieldArrayList.get(position);
                            if (existingCustomField.getLabel().equals(customField.getLabel())) {
                                customField.setListener(existingCustomField.getListener());
                                customField.getListener().reflect(customField);
                                customFieldArrayList.set(position, customField);
                                Log.e(TAG, "CustomField Changed");
                                break;
                            }
                        }
                    }
                    if (getCustomFieldChecklist() != null) {
                        getCustomFieldChecklist().updateCustomField(customField);
                    }
                    break;
                }
                case 531:
                    // The editor returns the whole updated task, which replaces the current one
                    // before the screen is re-rendered.
                    currentTask = data.getParcelableExtra(Task.class.getName());
                    render();
                    break;
                case 533:
                    Bundle invoiceExtras = data.getExtras();
                    if (invoiceExtras != null) {
                        // Order of precedence: open the next task if one is returned, otherwise
                        // leave the screen when the fleet still has an active task, otherwise
                        // re-render; with no extras nothing happens.
                        Task nextTask = invoiceExtras.getParcelable("next_task");
                        if (nextTask != null) {
                            openNextJob(nextTask);
                            return;
                        }

                        if (getFleetInfo() != null && getFleetInfo().isActiveTask()) {
                            performBackAction(false);
                            return;
                        }

                        render();
                    }
                    break;
                case 535:
                    Bundle earningsExtras = data.getExtras();
                    if(earningsExtras != null) {
                        // Same precedence as 533, but the parent task list is taken from the
                        // extras before the next-task decision.
                        parentTasksList = earningsExtras.getParcelableArrayList("parent_tasks_list");
                        Task nextTask = earningsExtras.getParcelable("next_task");
                        if(nextTask != null){
                            openNextJob(nextTask);
                        }else if(getFleetInfo() != null && getFleetInfo().isActiveTask()){
                            performBackAction(false);
                        } else{
                            render();
                        }
                    }
                    break;
                default: {
                    // Unmatched request codes are tried as ZXing scan results. parseActivityResult
                    // returns null for codes that are not the scanner's, and those codes are
                    // passed on to super. A cancelled scan has null contents and is ignored.
                    IntentResult scanningResult = IntentIntegrator.parseActivityResult(requestCode, resultCode, data);
                    if (scanningResult != null) {
                        //we have a result
                        if (scanningResult.getContents() != null) {
                            switch (barcodeRequestCode) {
                                case 523: {
                                    addBarcode(scanningResult.getContents());
                                    break;
                                }
                                case 525: {
                                    CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                                    if (customFieldTextView != null) {
                                        customFieldTextView.addBarcode(scanningResult.getContents());
                                    }
                                    break;
                                }
                            }
                        }
                    } else {
                        super.onActivityResult(requestCode, resultCode, data);
                    }
                    break;
                }
            }
        } else if (requestCode == 527) {
            if (Build.VERSION.SDK_INT >= 23) {
                Settings.canDrawOverlays(this);
            }
        }
    }

    private void addBarcode(String contents) {
        // The row at appOptionalFieldBarcodePosition is replaced in place by a row showing the
        // scanned code, so the list keeps its size and order.
        llBarcode.removeViewAt(appOptionalFieldBarcodePosition);
        AddBarcodeView addBarcodeView = new AddBarcodeView(this);
        AddBarcodeItem item = new AddBarcodeItem(contents);
        View view = addBarcodeView.render(item);
        llBarcode.addView(view, appOptionalFieldBarcodePosition);
        // The row's own item is saved, so the id the server gives reaches the row and a later
        // delete of the row names it.
        addBarcodeView.addNote(item);
    }

    /**
     * Removes exactly the given barcode row; passing a view that is not a child of llBarcode
     * leaves the list unchanged.
     */
    public void removeBarcode(View view){
        llBarcode.removeView(view);
    }

    public void openScanner() {
        getAppManager().logFirebaseEvent("barcode_add_scan");
        IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
        // Unlocking orientation lets the scanner follow the device rotation instead of a fixed
        // orientation.
        integrator.setOrientationLocked(false);
        integrator.initiateScan();
    }

    public void setBarcodeRequestCode(int barcodeRequestCode) {
        this.barcodeRequestCode = barcodeRequestCode;

    }

    public void setBarcodeView(View view) {
        this.appOptionalFieldBarcodePosition = llBarcode.indexOfChild(view);
    }

    /**
     * The first stroke on the pad hides the hint text and reveals the save/reset and upload
     * controls.
     */
    @Override
    public void onStartSigning() {
        tvBackSignature.setVisibility(View.GONE);
        rlSaveReset.setVisibility(View.VISIBLE);
        rlUploadSignature.setVisibility(View.VISIBLE);
    }

    /**
     * Resets the pad and restores the hint, but leaves rlUploadSignature visible. Any Throwable,
     * including errors from the pad, is reported with a snackbar instead of crashing the activity.
     */
    private void clearSignaturePad() {
        try {
            getAppManager().logFirebaseEvent("signature_reset");
            spSignaturePad.clear();
            spSignaturePad.setEnabled(true);
            rlSaveReset.setVisibility(View.GONE);
            tvBackSignature.setVisibility(View.VISIBLE);
        } catch (Throwable e) {
            e.printStackTrace();
            Utils.snackBar(this, Restring.getString(this, R.string.an_error_occured_while_clearing_signature), rlSaveReset, Utils.SNACKBAR_INFO);
        }
    }

    private void verifyAndSendUserSignature() {
        getAppManager().logFirebaseEvent("signature_done");
        try {
            // The file has to be written before either send path runs, because both read
            // acknowledgementImage. Write errors are only printed, and the send step below runs
            // either way.
            saveUserSignature();
        } catch (OutOfMemoryError | IOException e) {
            e.printStackTrace();
        }
        // For example, on a first save with the id null, this calls sendUserSignature. If the
        // server returns id 57, a later save takes the update path with id 57.
        if (signatureInsertedId != null && !signatureInsertedId.equalsIgnoreCase("")) {
            updateUserSignature();
        } else {
            sendUserSignature();
        }
    }

    /**
     * Replaces the existing signature entry. When caching is required, it records the change
     * locally under the current id and returns before any UI or network work.
     */
    private void updateUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            updateSignature("" + signatureInsertedId);
            RealmOperations.updateRealmDatabase(this, currentTask);
            RealmOperations.updateSignature(this, "signature_image_updated", currentTask.getJob_id(),
                    acknowledgementImage.getAbsolutePath(), signatureInsertedId);
            return;
        }
        // While the upload is in flight, this shows a placeholder, hides the pad and blocks taps
        // on the signature image.
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        hideSignatureView();
        rlSignatureImage.setClickable(false);
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_updated")
                .add("text", "")
                .add("job_id", currentTask.getJob_id())
                .add("id", signatureInsertedId)
                .addFile("image", acknowledgementImage)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).updateTaskDetail(Dependencies.getStringLocale(this), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // Adopts the id the server returns, which may differ from the one sent. It appends
                // an updated-type history entry and persists the task only if it is already
                // stored.
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                signatureInsertedId = universalPojo.getInsertedID();
                updateSignature(signatureInsertedId);
                itemAdded("signature_image_updated");
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
            }

            @Override
            public void failure(APIError error) {
                // Falls back to the same local recording as the offline branch above, but only for
                // status codes that getAppManager says require caching.
                if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                    updateSignature("" + signatureInsertedId);
                    RealmOperations.updateRealmDatabase(TaskDetailsActivity.this, currentTask);
                    RealmOperations.updateSignature(TaskDetailsActivity.this, "signature_image_updated",
                            currentTask.getJob_id(), acknowledgementImage.getAbsolutePath(), signatureInsertedId);
                }
                rlSignatureImage.setClickable(true);
                imgSignature.setBackground(null);
            }
        });
    }

    /**
     * Adds a new signature entry. When caching is required, it goes straight to insertSignature
     * and no request is made.
     */
    private void sendUserSignature() {
        if (getAppManager().isCachingRequired(this)) {
            insertSignature();
            return;
        }
        imgSignature.setBackground(ContextCompat.getDrawable(this, R.mipmap.image_placeholder));
        rlSignatureImage.setClickable(false);
        hideSignatureView();
        MultipartParams multipartParams = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("type", "signature_image_added")
                .add("job_id", currentTask.getJob_id())
                .add("text", "")
                .addFile("image", acknowledgementImage)
                .add("app_id", null)
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        RestClient.getApiInterface(this).addTaskDetails(Dependencies.getStringLocale(this), multipartParams.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, false, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                UniversalPojo universalPojo = commonResponse.toResponseModel(UniversalPojo.class);
                // Storing this id makes the next save from the pad go through updateUserSignature.
                signatureInsertedId = universalPojo.getInsertedID();
                Log.e("Signature Inserted Id", "" + signatureInsertedId);
                addSignature(signatureInsertedId);
                itemAdded("signature_image_added");
                RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                reloadRelatedTask = true;
            }

            @Override
            public void failure(APIError error) {
                // Failures that need caching are saved locally as an add with an empty id.
                if (getAppManager().isCachingRequired(TaskDetailsActivity.this, error.getStatusCode())) {
                    insertSignature();
                }
                // Taps on the signature image are allowed again so the user can retry after a
                // failure.
                rlSignatureImage.setClickable(true);
                imgSignature.setBackground(null);
            }
        });
    }

    /**
     * Offline add. Keeping the id empty means the next save is again treated as an add, and the
     * Realm record is stored with an empty id as well.
     */
    private void insertSignature() {
        signatureInsertedId = "";
        addSignature("" + signatureInsertedId);
        RealmOperations.updateRealmDatabase(this, currentTask);
        RealmOperations.updateSignature(this, "signature_image_added", currentTask.getJob_id(),
                acknowledgementImage.getAbsolutePath(), "");
    }

    /**
     * Appends an added-type history entry whose description is the local file path, then swaps the
     * pad for the saved image.
     */
    private void addSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_added");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    /**
     * Same as addSignature but with the updated type. Earlier entries are not removed, so each
     * save adds one more history entry.
     */
    private void updateSignature(String id) {
        TaskHistory taskHistory = new TaskHistory();
        taskHistory.setId(id);
        taskHistory.setType("signature_image_updated");
        taskHistory.setDescription(acknowledgementImage.getAbsolutePath());
        currentTask.getTask_history().add(taskHistory);
        hideSignatureView();
        showSignature(acknowledgementImage.getAbsolutePath());
    }

    private void saveUserSignature() throws OutOfMemoryError, IOException {
        // The file name is fixed, so every save overwrites the previous signature on disk.
        acknowledgementImage = new File(getFilesDir(), "task_signature.png");
        Bitmap blackSignatureBitmap = getBlackSignatureBitmap();
        if (blackSignatureBitmap == null) {
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.unable_to_capture_signature), Utils.SNACKBAR_ERROR);
            return;
        }
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        // PNG is lossless, so Bitmap.compress ignores the quality value 0 here.
        blackSignatureBitmap.compress(Bitmap.CompressFormat.PNG, 0, byteArrayOutputStream);
        try (FileOutputStream fileOutputStream = new FileOutputStream(acknowledgementImage)) {
            fileOutputStream.write(byteArrayOutputStream.toByteArray());
            fileOutputStream.flush();
        }
    }

    /**
     * Builds an ARGB_8888 bitmap the same size as the pad's transparent bitmap, fills it with
     * color_signature_bg and draws the strokes on top at (0, 0). Transparent areas therefore
     * become the background color in the saved PNG.
     */
    private Bitmap getBlackSignatureBitmap() {
        Bitmap transparentSignatureBitmap = spSignaturePad.getTransparentSignatureBitmap();
        Bitmap bmOverlay = Bitmap.createBitmap(transparentSignatureBitmap.getWidth(), transparentSignatureBitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bmOverlay);
        canvas.drawColor(ContextCompat.getColor(TaskDetailsActivity.this, R.color.color_signature_bg));
        canvas.drawBitmap(transparentSignatureBitmap, 0, 0, null);
        return bmOverlay;
    }

    /**
     * Does nothing for a null path. Otherwise it hides the add button and shows the image
     * container, which stays unclickable until loading succeeds and is then clickable only when
     * the task is editable.
     */
    private void showSignature(String image) {
        Log.e(TAG, "loadImage: " + image);
        if (image == null) {
            return;
        }
        rlAddSignature.setVisibility(View.GONE);
        rlSignatureImage.setClickable(false);
        rlSignatureImage.setVisibility(View.VISIBLE);
        if (image.startsWith("http://") || image.startsWith("https://")) {
            // NO_CACHE matters because each save reuses the same file path, so a cached bitmap
            // would show the previous signature.
            Picasso.get().load(image).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder).into(imgSignature, new Callback() {
                @Override
                public void onSuccess() {
                    rlSignatureImage.setClickable(currentTask.isEditable());
                    Log.e(TAG, "Image Load Success");
                    imgSignature.setBackground(null);
                    // The image is downloaded a second time, independently of Picasso, on its own
                    // thread because Android forbids network I/O on the main thread. The result is
                    // written to signatureBitmap from that thread.
                    new Thread(new Runnable() {
                        public void run() {
                            try {
                                URL url = new URL(image);
                                signatureBitmap = BitmapFactory.decodeStream(url.openConnection().getInputStream());
                            } catch (Exception e) {
                                e.printStackTrace();
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        }
                    }).start();
                }

                @Override
                public void onError(Exception e) {
                    Log.e(TAG, "Image Load Error");
                }
            });
        } else {
            Log.e("Local Image", image);
            File file = new File(image);
            if (file.exists()) {
                // Adopting the displayed file means a later re-upload sends this image.
                acknowledgementImage = file;
                Picasso.get().load(file).memoryPolicy(MemoryPolicy.NO_CACHE).placeholder(R.mipmap.image_placeholder).into(imgSignature, new Callback() {
                    @Override
                    public void onSuccess() {
                        imgSignature.setBackground(null);
                        rlSignatureImage.setClickable(currentTask.isEditable());
                    }

                    @Override
                    public void onError(Exception e) {

                    }
                });
                BitmapFactory.Options bmOptions = new BitmapFactory.Options();
                bmOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                try {
                    // Decodes synchronously on the calling thread with ARGB_8888. An
                    // OutOfMemoryError leaves signatureBitmap unchanged.
                    signatureBitmap = BitmapFactory.decodeFile(image, bmOptions);
                } catch (Exception e) {
                    e.printStackTrace();
                } catch (OutOfMemoryError e) {
                    e.fillInStackTrace();
                }
            }
        }
    }

    public void setCustomFieldPosition(int position) {
        this.customFieldPosition = position;
    }


    /**
     * The positive button starts a ZXing scan, just like openScanner. The negative button opens
     * manual entry only when barcodeRequestCode is 525; with any other code, it only logs the
     * event.
     */
    public void scanBarcodePopup(String message) {
        getAppManager().logFirebaseEvent("barcode_add");
        new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.scan)
                .negativeButton(R.string.manually)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogAction, Bundle extras) {
                        getAppManager().logFirebaseEvent("barcode_add_scan");
                        IntentIntegrator integrator = new IntentIntegrator(TaskDetailsActivity.this);
                        integrator.setOrientationLocked(false);
                        integrator.initiateScan();
                    }

                    @Override
                    public void performNegativeAction(int dialogAction, Bundle extras) {
                        getAppManager().logFirebaseEvent("barcode_add_manual");
                        if (barcodeRequestCode == 525) {
                            Utils.showSoftKeyboard(TaskDetailsActivity.this);
                            CustomFieldTextView customFieldTextView = getCustomFieldBarcode();
                            // getCustomFieldBarcode may return null, in which case nothing happens
                            // beyond showing the keyboard.
                            if (customFieldTextView != null) {
                                customFieldTextView.addBarcodeManually();
                            }
                        }
                    }
                }).build().show();
    }


    /**
     * Does nothing when getCustomFieldImageView returns null.
     */
    public void deleteCustomFieldImage(int photoId) {
        CustomFieldImageView customFieldImageView = getCustomFieldImageView();
        if (customFieldImageView == null) return;
        customFieldImageView.deleteImage(photoId);
    }

    /**
     * Does nothing when getCustomFieldDocumentView returns null.
     */
    public void deleteCustomFieldDocument(int documentId) {
        CustomFieldDocumentView customFieldDocumentView = getCustomFieldDocumentView();
        if (customFieldDocumentView == null) return;
        customFieldDocumentView.deleteDocument(documentId);
    }

    /**
     * Shorthand that passes positive false, an empty reason and no location error.
     */
    private void changeJobLoadUnloadTime(boolean arrive, Task task) {
        changeJobLoadUnloadTime(arrive, task, false, "", false);
    }

    /**
     * Sends exactly one timing flag, chosen from currentTask's type and status. For PICK_UP,
     * status 0 sends is_load_start_time and any other status sends is_load_end_time. Other task
     * types send the matching unload flags.
     */
    private void changeJobLoadUnloadTime(final boolean arrive, final Task task, final boolean positive, String reason, final boolean errorInLocationUpdate) {
        CommonParams.Builder builder = new CommonParams.Builder();
        builder.add("access_token", Dependencies.getAccessToken(this));
        builder.add("job_id", currentTask.getJob_id());
        if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
            if (currentTask.getLoad_unload_status() == 0) {
                builder.add("is_load_start_time", "1");
            } else {
                builder.add("is_load_end_time", "1");
            }
        } else {
            if (currentTask.getLoad_unload_status() == 0) {
                builder.add("is_unload_start_time", "1");
            } else {
                builder.add("is_unload_end_time", "1");
            }
        }
        RestClient.getApiInterface(this).changeJobLoadTime(Dependencies.getStringLocale(this), builder.build().getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse commonResponse) {
                // load/unload status: 0 = not started, 1 = started, 2 = completed
                if (currentTask.getLoad_unload_status() == 0) {
                    // For example, a status of 1 sent the end flag, so the task moves to 2. With
                    // arrive false, the status change then goes ahead.
                    currentTask.setLoad_unload_status(1);
                } else {
                    currentTask.setLoad_unload_status(2);
                }
                // For an arrival the screen is only redrawn. The status change runs only once
                // loading or unloading has completed.
                if (arrive) {
                    render();
                } else if (currentTask.getLoad_unload_status() == 2) {
                    changeTaskStatus(positive, reason, errorInLocationUpdate);
                }
            }

            // The status is left unchanged, so the next call sends the same flag again.
            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * Stops any playback first. A positive action needs checkTaskForCompletion to pass, while a
     * negative action always proceeds. If the task's "confirm" optional field is shown, the user
     * is asked before the status changes.
     */
    private void resolveAction(boolean positive) {
        stopPlayer();
        logFirebaseEvent(positive);
        if (positive ? checkTaskForCompletion() : true) {
            AppOptionalField appOptionalField = currentTask.getAppOptionalField("confirm");
            if (appOptionalField != null && appOptionalField.isShow()) {
                askUserToChangeTaskStatus(positive);
            } else {
                performChangeTaskStatusAction(positive);
            }
        }
    }

    private void logFirebaseEvent(boolean positive) {
        // The event records the label of the next status in the chosen direction and whether the
        // task uses sliders.
        int resourceId = positive ? currentTask.getNextPositiveStatus().passiveResourceId : currentTask.getNextNegativeStatus().passiveResourceId;
        Bundle bundle = new Bundle();
        bundle.putString("status", Restring.getString(this, resourceId));
        bundle.putBoolean("is_slider_enable",currentTask.hasSliders());
        getAppManager().logFirebaseEvent("task_detail_view_task_status", bundle);
    }

    /**
     * Returns true when the next positive step may go ahead. Only a move to SUCCESSFUL is checked;
     * any other next status passes at once.
     */
    private boolean checkTaskForCompletion() {
        int status = this.currentTask.getNextPositiveStatus().value;
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return true;
        }
        boolean isSignAdded = this.signatureInsertedId != null;
        int imageCount = 0;
        int textCount = 0;
        int barcodeCount = 0;
        // Counts notes, barcodes and images from the task history instead of the on-screen views.
        // Added and updated events count alike, and other event types are ignored.
        ArrayList<TaskHistory> histories = currentTask.getTask_history();
        for (int i = 0; i < histories.size(); i++) {
            String type = histories.get(i).getType();
            switch (type) {
                case "text_added":
                case "text_updated":
                    textCount += 1;
                    break;
                case "barcode_added":
                case "barcode_updated":
                    barcodeCount += 1;
                    break;
                case "image_added":
                    imageCount += 1;
                    break;
            }
        }
        boolean isNotesFilled = true;
        boolean isBarcodeFilled = true;
        boolean isImagesFilled = true;
        boolean isSignatureFilled = true;
        boolean isCustomFieldsFilled = true;
        ArrayList<String> reason = null;

        // Pending uploads are checked before mandatory fields, so the user sees only the first
        // matching upload message (images, then audio, then document). The sliders are reset so
        // the swipe can be tried again.
        if (isImageUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_images_text), Utils.SNACKBAR_INFO);
            resetSliders();
            return false;
        } else if (isAudioUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_audio_text), Utils.SNACKBAR_INFO);
            resetSliders();
            return false;
        } else if (isDocumentUploading()) {
            Utils.snackBar(this, Restring.getString(this, R.string.please_wait_while_uploading_document_text), Utils.SNACKBAR_INFO);
            resetSliders();
            return false;
        }


        // A field fails only when the task has it as an app optional field, it is mandatory, and
        // its count is zero. Example: mandatory notes with no text_added or text_updated history
        // gives isNotesFilled false.
        if (currentTask.hasAppOptionalField("notes") && currentTask.getAppOptionalField("notes").isMandatory() && textCount <= 0) {
            isNotesFilled = false;
        }
        if (currentTask.hasAppOptionalField("barcode") && currentTask.getAppOptionalField("barcode").isMandatory() && barcodeCount <= 0) {
            isBarcodeFilled = false;
        }
        if (currentTask.hasAppOptionalField("images") && currentTask.getAppOptionalField("images").isMandatory() && imageCount <= 0) {
            isImagesFilled = false;
        }
        if (currentTask.hasAppOptionalField("signature") && currentTask.getAppOptionalField("signature").isMandatory() && !isSignAdded) {
            isSignatureFilled = false;
        }
        // reason is created only here, and isCustomFieldsFilled can only turn false inside this
        // block, so reason is never null when the dialog reads it later.
        if (currentTask.hasCustomFields()) {
            reason = new ArrayList<>();
            for (CustomField field : currentTask.getFields().getCustom_field()) {
                if (field.isInComplete()) {
                    String subReason = "";
                    Constants.ActionEvent event = field.getStatus();
                    // Adds the field's current action state, such as an upload in progress, to its
                    // line in the dialog. NONE and SUCCESSFUL add nothing.
                    if (event != null && event != Constants.ActionEvent.NONE && event != Constants.ActionEvent.SUCCESSFUL) {
                        subReason += " (" + event.getMessage(this) + "...)";
                    }
                    reason.add(field.getLabelName(this) + " " + subReason);
                    isCustomFieldsFilled = false;
                }
                // One field can add two reasons: one for being incomplete and one for an invalid
                // value.
                if (field.needsUpdate()) {
                    // The value checked is picked from the updated value, then fleet data, then
                    // the original data, as Utils.assign decides. getUpdatableCustomFields picks
                    // the value the same way.
                    String data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                    try {
                        switch (field.getData_type()) {
                            case "Email":
                                // An empty optional value is skipped. An empty mandatory value is
                                // passed to the validator and fails if the validator rejects it.
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isEmailValid(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_email) + ")");
                                }
                                break;
                            case "Telephone":
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isValidPhoneNumber(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_phone_number) + ")");
                                }
                                break;
                            case "URL":
                                if ((!data.isEmpty() || field.isMandatory()) && !Utils.isUrlValid(data)) {
                                    isCustomFieldsFilled = false;
                                    reason.add(field.getLabelName(this) + "(" + Restring.getString(this, R.string.invalid_url) + ")");
                                }
                                break;
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }
            }
        }
        // failedCount is the number of failing categories; any value above zero blocks
        // completion. Example: missing notes plus a missing signature gives failedCount = 2 and
        // two entries in the dialog.
        int failedCount = 0;
        if (!isNotesFilled) {
            failedCount++;
        }
        if (!isBarcodeFilled) {
            failedCount++;
        }
        if (!isImagesFilled) {
            failedCount++;
        }
        if (!isSignatureFilled) {
            failedCount++;
        }
        if (!isCustomFieldsFilled) {
            failedCount++;
        }
        if (failedCount > 0) {
            final TaskMandatoryFieldsDialog.Builder dialog = new TaskMandatoryFieldsDialog.Builder(this);
            dialog.message(Restring.getString(this, R.string.fields_mandatory_text));
            if (!isNotesFilled) {
                dialog.add(Restring.getString(this, R.string.add_notes), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isBarcodeFilled) {
                dialog.add(Restring.getString(this, R.string.add_barcode), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isImagesFilled) {
                dialog.add(Restring.getString(this, R.string.add_images), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isSignatureFilled) {
                dialog.add(Restring.getString(this, R.string.add_signature), null, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            if (!isCustomFieldsFilled) {
                // Only the custom fields entry carries sub-items: one line per failing field,
                // shown with a '-' bullet.
                dialog.add(Restring.getString(this, R.string.custom_fields_text), reason.toArray(new String[reason.size()]), new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                    }
                });
            }
            // Expands the bottom sheet before the dialog appears.
            mBottomSheetBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            TaskMandatoryFieldsDialog alertDialog = dialog.itemBullet('*').subItemBullet('-').listener(new TaskMandatoryFieldsDialog.Listener() {
                @Override
                public void performPostAlertAction(Bundle bundle) {
                    // Resets the sliders after the dialog closes so the swipe can be tried again.
                    resetSliders();
                }
            }).build();
            alertDialog.show();
            return false;
        }
        return true;
    }

    /**
     * True if any image item is still in the UPLOADING state. An empty list gives false.
     */
    private boolean isImageUploading() {
        for (AddImageItem item : addImageItems) {
            if (item.getEvent() == Constants.ActionEvent.UPLOADING) {
                return true;
            }
        }
        return false;
    }

    /**
     * The getter is called twice; a null view means there is no audio field, which counts as not
     * uploading.
     */
    private boolean isAudioUploading() {
        return getCustomFieldAudioView() != null && getCustomFieldAudioView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    private boolean isDocumentUploading() {
        return getCustomFieldDocumentView() != null && getCustomFieldDocumentView().getStatus() == Constants.ActionEvent.UPLOADING;
    }

    /**
     * The user's answer decides what happens: confirming goes on to the status change in the
     * chosen direction, and cancelling only resets the sliders.
     */
    private void askUserToChangeTaskStatus(final boolean isPositive) {
        ConfirmationDialog alertDialog = new ConfirmationDialog.Builder(this)
                .listener(new ConfirmationDialog.Listener() {
                    @Override
                    public void performPositiveAction(int action, Bundle bundle) {
                        performChangeTaskStatusAction(isPositive);
                    }

                    @Override
                    public void performNegativeAction(int action, Bundle bundle) {
                        resetSliders();
                    }
                }).build();
        alertDialog.show();
    }

    /**
     * A reason is required only for a negative change whose target is CANCELED or FAILED. Every
     * other change goes straight on with a null reason.
     */
    private void performChangeTaskStatusAction(boolean isPositive) {
        boolean addReasonRequired = false;
        if (!isPositive) {
            addReasonRequired = checkTaskForFailure();
        }
        if (addReasonRequired) {
            addReasonDialog();
        } else {
            sendLocationAndChangeTaskStatus(isPositive, null);
        }
    }

    /**
     * The reason dialog cannot be cancelled by touching outside or pressing back, so it ends only
     * through Submit or Discard. Both log an analytics event with the name of the failure status.
     */
    private void addReasonDialog() {
        final androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(Restring.getString(this, R.string.add_a_reason_text));
        LayoutInflater inflater = LayoutInflater.from(this);
        // Inflated against the decor view only for layout parameters; the view is not attached
        // there.
        View dialogLayout = inflater.inflate(R.layout.text_inpu_password, ((ViewGroup) getWindow().getDecorView().getRootView()), false);
        final EditText input = dialogLayout.findViewById(R.id.input);
        input.setHint(Restring.getString(this, R.string.add_a_reason_text));
        builder.setView(dialogLayout);
        Utils.showSoftKeyboard(this);
        builder.setPositiveButton(Restring.getString(this, R.string.submit), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

            }
        });
        builder.setNegativeButton(Restring.getString(this, R.string.discard_text), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                Bundle bundle = new Bundle();
                bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                getAppManager().logFirebaseEvent("task_failed_reason_cancelled", bundle);
                dialog.cancel();
                resetSliders();
            }
        });
        final androidx.appcompat.app.AlertDialog dialog = builder.create();
        dialog.show();
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);
        // The positive button's listener is replaced after show(), because AlertDialog creates its
        // buttons only then. This keeps the dialog open when the input is empty. The listener
        // passed to setPositiveButton is never used.
        Button positiveButton = dialog.getButton(androidx.appcompat.app.AlertDialog.BUTTON_POSITIVE);
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Input is trimmed, so text made only of spaces is rejected with an inline error.
                String data = input.getText().toString().trim();
                if (data.isEmpty()) {
                    input.setError(Restring.getString(TaskDetailsActivity.this, R.string.please_add_text_to_proceed_text));
                } else {
                    Utils.hideSoftKeyboard(TaskDetailsActivity.this, input);
                    Bundle bundle = new Bundle();
                    bundle.putString("status", Restring.getString(TaskDetailsActivity.this, currentTask.getNextNegativeStatus().passiveResourceId));
                    getAppManager().logFirebaseEvent("task_failed_reason_submitted", bundle);
                    // A non-empty reason is always sent with a negative change.
                    sendLocationAndChangeTaskStatus(false, data);
                    dialog.dismiss();
                }
            }
        });
    }

    /**
     * If the last location upload is more than 5000 ms old, the change is handed to
     * PathUploadReceiver.retrievePaths with the direction and reason, and loading is shown.
     * Otherwise the status is changed at once with errorInLocationUpdate false. Example: last
     * upload 3000 ms ago goes straight to performChangeTaskStatus.
     */
    private void sendLocationAndChangeTaskStatus(boolean isPositive, String reason) {
        long lastUpdated = PathUploadReceiver.getLastLocationUpdated(this);
        isTaskStatusChanged = true;
        if (System.currentTimeMillis() - lastUpdated > 5000L) {
            showLoading(true);
            // Clears the "hit_in_progress" preference before path retrieval starts.
            Prefs.with(this).save("hit_in_progress", false);
            PathUploadReceiver.retrievePaths(this, isPositive, reason);
        } else {
            performChangeTaskStatus(isPositive, reason, false);
        }
    }

    /**
     * Loading hides both action controls and shows the progress views. Turning loading off brings
     * the buttons back through manageActionButtonsVisibility instead of simply showing them.
     */
    private void showLoading(boolean isLoading) {
        if (isLoading) {
            rlPositiveAction.setVisibility(View.GONE);
            btnNegativeAction.setVisibility(View.GONE);
            tvLoadingText.setVisibility(View.VISIBLE);
            progressBar.setVisibility(View.VISIBLE);
        } else {
            manageActionButtonsVisibility();
            tvLoadingText.setVisibility(View.GONE);
            progressBar.setVisibility(View.GONE);
        }
    }

    /**
     * True only when the next negative status is CANCELED or FAILED.
     */
    private boolean checkTaskForFailure() {
        int status = currentTask.getNextNegativeStatus().value;
        return status == Constants.TaskStatus.CANCELED.value || status == Constants.TaskStatus.FAILED.value;
    }

    /**
     * Caches the fleet info on first use. If AppManager returns null, nothing is cached and the
     * next call asks again.
     */
    private FleetInfo getFleetInfo() {
        if (fleetInfo == null) {
            fleetInfo = AppManager.getInstance().getFleetInfo();
        }
        return fleetInfo;
    }

    /**
     * An OTP is needed only when the target is STARTED, the fleet has customer OTP turned on, and
     * the task's OTP is not yet verified. In every other case the status changes directly.
     */
    public void performChangeTaskStatus(final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        int status = isPositive ? currentTask.getNextPositiveStatus().value : currentTask.getNextNegativeStatus().value;
        if (status == Constants.TaskStatus.STARTED.value && getFleetInfo() != null && getFleetInfo().isCustomerOtpEnabled()
                && currentTask.isOtpNotVerified()) {
            // The dialog work is posted to the UI thread, so this method may be called from a
            // background thread. When the device is offline, a snackbar is shown and loading and
            // the sliders are reset, as when the dialog is cancelled.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (!NetworkUtils.isDeviceOnline(TaskDetailsActivity.this)) {
                        Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.not_connected_to_internet_text));
                        showLoading(false);
                        resetSliders();
                    } else {
                        otpDialog = new OtpDialog.Builder(TaskDetailsActivity.this).listener(new OtpDialog.Listener() {
                            @Override
                            public void performPositiveAction(int action, Bundle bundle) {
                                // The OTP typed in the dialog arrives in the bundle under
                                // "message". The direction, reason and location flag are kept so
                                // the change can go on after verification.
                                checkOtp(bundle.getString("message"), isPositive, reason, errorInLocationUpdate);
                            }

                            @Override
                            public void performNegativeAction(int action, Bundle bundle) {
                                // Cancelling the OTP dialog turns loading off and resets the
                                // sliders, so no status change is made.
                                showLoading(false);
                                resetSliders();
                            }
                        }).build();
                        otpDialog.show();
                    }
                }
            });
        } else {
            changeTaskStatus(isPositive, reason, errorInLocationUpdate);
        }
    }

    //Verify Otp from server
    private void checkOtp(String otp, final boolean isPositive, final String reason, final boolean errorInLocationUpdate) {
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .add("otp", otp)
                .build();
        Call<CommonResponse> response = RestClient.getApiInterface(this).verifyTaskOtp(Dependencies.getStringLocale(this), params.getMap());
        // On success the task is marked with setOtpGenerated(0), the dialog is hidden, and the
        // status change goes on. On failure only the entered OTP is cleared, leaving the dialog
        // open for another try.
        response.enqueue(new ResponseResolver<CommonResponse>(this, false, false) {
            @Override
            public void success(CommonResponse commonResponse) {
                currentTask.setOtpGenerated(0);
                if (otpDialog != null) {
                    otpDialog.hide();
                }
                changeTaskStatus(isPositive, reason, errorInLocationUpdate);
            }

            @Override
            public void failure(APIError error) {
                if (otpDialog != null) {
                    otpDialog.clearOtp();
                }
            }
        });
    }

    /**
     * Returns true when the change is handled offline or through the pending queue instead of the
     * direct API call. Returns false when caching is off, or when the device is online with
     * nothing pending.
     */
    private boolean isCachingRequired(int status, boolean isPositive, String reason, Task currentTask) {
        if (getAppManager().isCachingEnable(this)) {
            if (!NetworkUtils.isDeviceOnline(this)) {
                isStatusChangeInProgress = false;
                // Offline, accepting or starting a delivery whose pickup task exists and is not
                // completed is stopped. The screen is re-rendered and the user is pointed to the
                // pickup, with nothing queued.
                if (this.currentTask.hasPickup()) {
                    if (status == Constants.TaskStatus.ACCEPTED.value || status == Constants.TaskStatus.STARTED.value) {
                        Task task = getPickupTask(this.currentTask.getPickupJobId());
                        if (task != null && !task.isCompleted()) {
                            render();
                            askUserToGoToPickup(task);
                            return true;
                        }
                    }
                }
                // Offline, an ACCEPTED change also moves the linked delivery task: it is written
                // to Realm and a pending action is queued for it before the current task.
                if (this.currentTask.hasDelivery()) {
                    if (status == Constants.TaskStatus.ACCEPTED.value) {

                        Task deliveryTask = getDeliveryTask(currentTask.getDelivery_job_id());
                        deliveryTask.setJob_status("" + status);
                        //update database for delivery task.
                        RealmOperations.updateRealmDatabase(this, deliveryTask);
                        RealmOperations.insertPendingAction(this, deliveryTask.getJob_id(), "" + getUpdatableCustomFields(status), status, reason);
                    }
                }
                updateTask(status, isPositive);
                //update database
                RealmOperations.updateRealmDatabase(this, currentTask);
                // The custom field array is joined to a String; when getUpdatableCustomFields
                // returns null, the stored text is "null".
                RealmOperations.insertPendingAction(this, currentTask.getJob_id(), "" + getUpdatableCustomFields(status), status, reason);
                return true;
            } else if (RealmOperations.isPending(this)) {
                isStatusChangeInProgress = false;
                RealmOperations.syncPendingTask(this, isPositive, reason);
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the custom field payload only for a move to SUCCESSFUL. Each field that needs an
     * update becomes an object with custom_field_label and data. Null means there is nothing to
     * send.
     */
    private JSONArray getUpdatableCustomFields(int status) {
        Log.e(TAG, "getUpdatableCustomFields");
        if (status != Constants.TaskStatus.SUCCESSFUL.value) {
            return null;
        }
        JSONArray result = new JSONArray();
        JSONObject object;
        if (currentTask.hasCustomFields()) {
            for (CustomField field : currentTask.getFields().getCustom_field()) {
                if (field.needsUpdate()) {
                    try {
                        String label = field.getLabel();
                        String data = Utils.assign(field.getUpdatedValue(), Utils.assign(field.getFleet_data(), field.getData()));
                        object = new JSONObject();
                        object.put("custom_field_label", label);
                        object.put("data", data);
                        // Writes the resolved value back into fleet_data, so the local task
                        // already holds what is being sent.
                        field.setFleet_data(data);
                        result.put(object);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        Log.e(TAG, "getUpdatableCustomFields: Pending Custom Fields: " + result);
        if (result.length() != 0) {
            return result;
        }
        return null;
    }

    /**
     * Switches the screen to the task with the given job id. A queued task is used first;
     * otherwise, with caching required, the Realm copy is used; otherwise the task is fetched from
     * the server.
     */
    private void getTaskById(String taskId) {
        Log.e(TAG, "getTaskById: " + taskId);
        Task task = null;
        for (Task queuedTask : queuedTasks) {
            // Utils.assign is applied to both ids before comparing them.
            if (Utils.assign(queuedTask.getJob_id()).equals(Utils.assign(taskId))) {
                task = queuedTask;
                break;
            }
        }
        Gson gson = new Gson();
        if (task != null) {
            //Store previous task in queue
            String taskData = gson.toJson(currentTask);
            Task previousTask = gson.fromJson(taskData, Task.class);
            queuedTasks.add(previousTask);
            //Set new task to current active task
            currentTask = task;
            //Remove current task from task queue;
            queuedTasks.remove(task);
            render();
        } else {
            if (getAppManager().isCachingRequired(this)) {
                Realm realm = RealmOperations.getRealmInstance(this);
                RealmResults<RealmTask> realmResults = realm.where(RealmTask.class).equalTo("taskId", taskId).findAll();
                // With caching required and no Realm row for this id, only a snackbar is shown and
                // no server request is made.
                if (realmResults == null || realmResults.size() <= 0) {
                    Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Utils.SNACKBAR_ERROR);
                    return;
                } else {
                    try {
                        JSONObject taskObject = new JSONObject(realmResults.get(0).getTask());
                        Log.i("realm task", "==" + realmResults.get(0).getTask());
                        // The Realm copy replaces the current task without queueing the previous
                        // one, unlike the other two paths.
                        currentTask = gson.fromJson(taskObject.toString(), new TypeToken<Task>() {
                        }.getType());
                        render();
                    } catch (Exception ec) {
                        ec.printStackTrace();
                    }
                    return;
                }

            }
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_id", taskId)
                    .build();
            // The request uses two true flags on ResponseResolver, where checkOtp passes false,
            // false.
            RestClient.getApiInterface(this).viewTaskViaId(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    Task[] tasks = commonResponse.toResponseModel(Task[].class);
                    // The previous task is queued only when the server returns at least one task,
                    // and the first one becomes current. render() runs on every success, even when
                    // the result is empty.
                    if (tasks != null && tasks.length > 0) {
                        try {
                            String taskData = gson.toJson(currentTask);
                            Task previousTask = gson.fromJson(taskData, Task.class);
                            queuedTasks.add(previousTask);
                        } catch (Exception ec) {
                            ec.printStackTrace();
                        }
                        currentTask = tasks[0];
                    }
                    render();
                }

                // A failed fetch leaves the current task and the queue unchanged.
                @Override
                public void failure(APIError error) {
                }
            });
        }
    }

    /**
     * Fetches the task by id and replaces currentTask with the first element returned. An empty
     * array leaves the screen unchanged, and failures are ignored.
     */
    private void getTaskFromServer(String jobId) {
        Log.e(TAG, "getTaskFromServer: " + jobId);
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", jobId)
                .build();
        RestClient.getApiInterface(this).viewTaskViaId(Dependencies.getStringLocale(this), params.getMap())
                .enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
                    @Override
                    public void success(CommonResponse response) {
                        Task[] tasks = response.toResponseModel(Task[].class);
                        if (tasks.length > 0) {
                            currentTask = tasks[0];
                            // In active-task mode a completed task is not shown again; the screen
                            // closes instead.
                            if (getAppManager().getFleetInfo() != null && getAppManager().getFleetInfo().isActiveTask() && currentTask.isCompleted()) {
                                performBackAction(false);
                            } else
                                render();
                        }
                    }

                    @Override
                    public void failure(APIError error) {

                    }
                });
    }

    /**
     * Replaces the first entry whose job_id equals the current task's with currentTask, so edits
     * made here reach the caller's list. The loop reads a copy and writes to the original, and no
     * match leaves the list untouched. parentTasksList must be non-null.
     */
    private void updateCurrentTask() {
        if (!parentTasksList.isEmpty()) {
            ArrayList<Task> tasks = new ArrayList<>();
            tasks.addAll(parentTasksList);
            int size = tasks.size();
            for (int i = 0; i < size; i++) {
                {
                    if (tasks.get(i).getJob_id().equals(currentTask.getJob_id())) {
                        parentTasksList.set(i, currentTask);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Applies a status change locally after it has been decided. It writes the code as a string,
     * appends a "state_changed" history entry with a localized description and a UTC timestamp,
     * reports the last location and syncs the list. It then either leaves the screen (negative) or
     * chooses what comes next (positive).
     */
    private void updateTask(final int statusCode, final boolean isPositive) {
        currentTask.setJob_status(statusCode + "");
        TaskHistory newTaskHistory = new TaskHistory();
        newTaskHistory.setType("state_changed");
        newTaskHistory.setDescription(Restring.getString(TaskDetailsActivity.this, currentTask.getTaskStatusDescription()) + " " + Restring.getString(this, R.string.at_text));
        // The time is formatted as an ISO-like string first and then passed through convertToUTC
        // for the stored value.
        String creationDate = DateUtils.getInstance().getFormattedDate(new Date(), "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        newTaskHistory.setCreation_datetime(DateUtils.getInstance().convertToUTC(creationDate));
        AppManager.getInstance().updateTaskStatus(LocationUtils.getLastLatLng(this));
        currentTask.getTask_history().add(newTaskHistory);
        updateCurrentTask();
        // First task in the list that is not completed yet
        Task nextTask = null;
        // A next task is looked for only when the list isn't filtered, the current task is
        // completed and the list is non-empty; it is the first uncompleted task in list order.
        if (getIntent().getExtras() != null && !getIntent().getExtras().getBoolean("is_filter_available") && currentTask.isCompleted() && parentTasksList != null && !parentTasksList.isEmpty()) {
            Iterator<Task> iterator = parentTasksList.iterator();
            while (iterator.hasNext()) {
                Task task = iterator.next();
                if (!task.isCompleted()) {
                    nextTask = task;
                    break;
                }
            }
        }
        // A negative change makes the caller reload all of its data.
        if (!isPositive) {
            taskDeleted = true;
        }
        // A linked pickup/delivery pair changes together, so the caller must reload its list.
        if ((currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.hasDelivery()) ||
                (currentTask.getTaskType() == Constants.TaskType.DELIVERY && currentTask.hasPickup())) {
            reloadTasksList = true;
        }
        if (isPositive) {
            if (nextTask != null) {
                // On-demand fleets without customer OTP move an accepted or acknowledged non-taxi
                // next task forward straight away; every other case goes through the normal choice
                // of next screen.
                if (!getFleetInfo().isCustomerOtpEnabled() && !nextTask.isTaxiTask() && getFleetInfo().isOnDemand() && (nextTask.getTaskStatus() == Constants.TaskStatus.ACCEPTED
                        || nextTask.getTaskStatus() == Constants.TaskStatus.ACKNOWLEDGED)) {
                    changeTaskStatus(nextTask);
                } else {
                    checkNextOption(nextTask);
                }
            } else {
                checkNextOption(null);
            }
        } else {
            performBackAction(true);
        }
    }

    /**
     * The order of checks sets priority: earnings screen, invoice, next job, leaving when
     * completed without a delivery, load/unload timing when arrived with load_unload_status 0,
     * otherwise re-render. nextJob is forwarded so those screens can hand it back.
     */
    private void checkNextOption(Task nextJob) {
        if (isOpenEarningScreen())
            openEarningsActivity(true, nextJob);
        else if (isInvoiceAvailable())
            showInvoice(false, nextJob);
        else if (nextJob != null) {
            openNextJob(nextJob);
        } else if (currentTask.isCompleted() && !currentTask.hasDelivery()) {
            performBackAction(true);
        } else if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED && currentTask.getLoad_unload_status() == 0) {
            // nextJob is always null on this branch, because the non-null case was taken above.
            changeJobLoadUnloadTime(true, nextJob);
        } else
            render();
    }

    /**
     * An invoice is only considered after a successful status.
     */
    private boolean isInvoiceAvailable() {
        return (currentTask.isSuccessful() && currentTask.hasInvoice(this));
    }

    /**
     * True for a successful task whose earnings report has driver or customer formula fields; in
     * that case the report's total is also copied into the task when the task already has a driver
     * total. Otherwise it falls back to the rating-and-comment flag, and it is false for any
     * unsuccessful task.
     */
    private boolean isOpenEarningScreen() {
        if (currentTask.isSuccessful()) {
            if (jobEarningsReport != null && (jobEarningsReport.hasFormulaFields() || jobEarningsReport.hasCustomerFormulaFields())) {
                if (currentTask.getDriverJobTotal() != null) {
                    currentTask.setDriver_job_total(jobEarningsReport.getTotal_fields());
                }
                return true;
            }
            return currentTask.isRatingAndCommentEnable();
        }
        return false;
    }

    /**
     * Switches to the next job inside the same activity rather than starting a new one.
     */
    private void openNextJob(Task nextJob) {
        currentTask = nextJob;
        render();
    }


    /**
     * Loads the Realm record with this taskId, reads its stored JSON string and maps it to a Task
     * with Gson. Any exception while reading or parsing returns null.
     */
    private Task getPickupTask(String taskId) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).
                where(RealmTask.class).equalTo("taskId", taskId).findAll();
        String jsonString;
        try {
            // Parsing into a JSONObject first means a string that is not a JSON object fails
            // before Gson sees it.
            JSONObject dataObject = new JSONObject(realmTasks.get(0).getTask());

            Log.i("realm task", "==" + realmTasks.get(0).getTask());
            jsonString = dataObject.toString();

            Type taskType = new TypeToken<Task>() {
            }.getType();

            return new Gson().fromJson(jsonString, taskType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Same lookup and parsing as getPickupTask, with null returned on any exception.
     */
    private Task getDeliveryTask(String taskId) {
        RealmResults<RealmTask> realmTasks = RealmOperations.getRealmInstance(this).
                where(RealmTask.class).equalTo("taskId", taskId).findAll();
        String jsonString;
        try {
            JSONObject dataObject = new JSONObject(realmTasks.get(0).getTask());

            Log.i("realm task", "==" + realmTasks.get(0).getTask());
            jsonString = dataObject.toString();

            Type taskType = new TypeToken<Task>() {
            }.getType();

            return new Gson().fromJson(jsonString, taskType);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }


    /**
     * Offers to switch to the pickup task; cancelling clears the loader and puts the slider back.
     */
    private void askUserToGoToPickup(Task pickupTask) {
        String message = Restring.getString(this, R.string.pickup_not_completed) + " " + Restring.getString(this, R.string.first_text);
        OptionsDialog optionsDialog = new OptionsDialog.Builder(this)
                .message(message)
                .positiveButton(R.string.go_to_pickup_text)
                .negativeButton(R.string.cancel_text)
                .listener(new OptionsDialog.Listener() {
                    @Override
                    public void performPositiveAction(int dialogId, Bundle bundle) {
                        currentTask = pickupTask;
                        render();
                    }

                    @Override
                    public void performNegativeAction(int dialogId, Bundle bundle) {
                        showLoading(false);
                        resetSliders();
                    }
                })
                .build();
        optionsDialog.show();
    }

    /**
     * Builds the result for the calling screen and closes, in a fixed order. It refuses while a
     * status change runs, ensures the list holds at least the current task and hides the keyboard.
     * A visible signature view is only closed, so one back press dismisses it without leaving. It
     * then syncs the list, puts the flags in the result and finishes.
     */
    private void performBackAction(boolean isFinished) {
        if (isStatusChangeInProgress) {
            Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.please_wait_text));
            return;
        }
        if (parentTasksList == null || parentTasksList.isEmpty()) {
            parentTasksList = new ArrayList<>();
            parentTasksList.add(currentTask);
        }
        Utils.hideSoftKeyboard(this);
        // Returns early, so no result is set in this case.
        if (vSignatureView.getVisibility() == View.VISIBLE) {
            hideSignatureView();
            return;
        }
        updateCurrentTask();
        boolean isTaskCompleted = false;
        // isTaskCompleted is true if any task in the list is completed, not only the current one.
        // The list is synced first, so the current task counts as it is now.
        if (!parentTasksList.isEmpty()) {
            for (Task task : parentTasksList) {
                if (task.isCompleted()) {
                    isTaskCompleted = true;
                    break;
                }
            }
        }
        Bundle bundle = new Bundle();
        bundle.putParcelableArrayList("parent_tasks_list", parentTasksList);
        bundle.putBoolean("reload_tasks_list", reloadTasksList);
        bundle.putBoolean("update_all_data", taskDeleted);
        bundle.putBoolean("is_task_status_changed", isTaskStatusChanged);
        bundle.putBoolean("is_task_completed", isTaskCompleted);
        Intent intentResult = new Intent();
        intentResult.putExtras(bundle);
        setResult(RESULT_OK, intentResult);
        // In active-task mode a completed task exits through Transition.exit; otherwise isFinished
        // chooses between finishing with the shared-element transition and a plain finish.
        if (getFleetInfo() != null && getFleetInfo().isActiveTask() && currentTask.isCompleted())
            Transition.exit(this);
        else {
            if (isFinished) {
                supportFinishAfterTransition();
            } else {
                finish();
            }
        }
    }

    @Override
    public void onTaskStatusChanged(int flag, Bundle bundle) {
        reloadTasksList = true;
        if (bundle == null) {
            return;
        }
        AppNotification notification = bundle.getParcelable(AppNotification.class.getName());
        // The notification's job id is an int, so the string id is converted before comparing.
        if (notification != null && notification.getJob_id() == Utils.toInt(currentTask.getJob_id())) {
            if (getAppManager().getActivity() instanceof SubTaskActivity) {
                ((SubTaskActivity) getAppManager().getActivity()).performBackAction();
            } else if (getAppManager().getActivity() instanceof CheckListActivity) {
                ((CheckListActivity) getAppManager().getActivity()).performBackAction();
            }
            if (notification.getFlag() == Constants.NotificationFlags.JOB_DELETED) {
                taskDeleted = true;
                Utils.snackBar(TaskDetailsActivity.this, Restring.getString(this, R.string.this_job_has_been_deleted), Utils.SNACKBAR_ERROR);
                // Only onFinish matters; the one-second ticks do nothing, so this acts as a
                // three-second delay.
                new CountDownTimer(3000, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                    }

                    @Override
                    public void onFinish() {
                        getAppManager().dismissNotificationDialog();
                        performBackAction(true);
                    }
                }.start();
            } else {
                getTaskFromServer(currentTask.getJob_id());
            }
        } else {
            reloadRelatedTask = true;
        }
    }

    @Override
    protected void onPause() {
        getAppManager().pause(this);
        super.onPause();
        stopPlayer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        getAppManager().registerTaskNotificationListener(this);
    }

    /**
     * Requests the tasks linked through pickup_delivery_relationship and switches to the first one
     * whose job_id differs from the current task. If all match, the current task is simply
     * re-rendered. A parse error shows a message instead.
     */
    private void getRelatedTask() {
        final CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("pickup_delivery_relationship", currentTask.getPickupDeliveryRelationship())
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getRelatedTask(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true, true) {
            @Override
            public void success(CommonResponse response) {
                try {
                    Task[] tasks = response.toResponseModel(Task[].class);
                    ArrayList<Task> relatedTasksList = new ArrayList<>(Arrays.asList(tasks));
                    for (Task task : relatedTasksList) {
                        if (!currentTask.getJob_id().equals(task.getJob_id())) {
                            currentTask = task;
                            break;
                        }
                    }
                    render();
                } catch (Exception e) {
                    e.printStackTrace();
                    Utils.snackBar(TaskDetailsActivity.this, Restring.getString(TaskDetailsActivity.this, R.string.failed_to_parse_response), getWindow().getDecorView().findViewById(android.R.id.content), Utils.SNACKBAR_ERROR);
                }
            }

            @Override
            public void failure(APIError error) {

            }
        });
    }

    /**
     * This function is used to get path from LatLang's.
     */
    private synchronized void getPath(String result) {
        try {
            JSONObject data = new JSONObject(result);
            // getString throws when "status" is absent, which sends the whole parse to the catch
            // block.
            data.getString("status");

            JSONArray routeArray = data.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(encodedString);
            PolylineOptions polylineOptions = new PolylineOptions()
                    .width(8)
                    .color(ContextCompat.getColor(TaskDetailsActivity.this, R.color.accent));
            // Each consecutive pair is added, so interior points appear twice: A, B, C become A,
            // B, B, C. A list of zero or one points adds nothing.
            for (int i = 0; i < list.size() - 1; i++) {
                LatLng src = list.get(i);
                LatLng dest = list.get(i + 1);
                polylineOptions.add(new LatLng(src.latitude, src.longitude),
                        new LatLng(dest.latitude, dest.longitude));
            }
            googleMap.addPolyline(polylineOptions);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Keeps the "required" labels in step with field edits. Any add or update hides the matching
     * label. A delete shows it again, if that field is mandatory, only once the container is
     * empty; images are judged by llImages being GONE rather than by child count. Unknown codes
     * are ignored.
     */
    public void itemAdded(String code) {
        switch (code) {
            case "barcode_added":
            case "barcode_updated":
                this.tvBarCodesRequired.setVisibility(View.GONE);
                break;
            case "barcode_deleted":
                if (llBarcode.getChildCount() == 0) {
                    this.tvBarCodesRequired.setVisibility(currentTask.getAppOptionalField("barcode").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            case "text_added":
            case "text_updated":
                this.tvNotesRequired.setVisibility(View.GONE);
                break;
            case "text_deleted":
                if (llNotes.getChildCount() == 0) {
                    this.tvNotesRequired.setVisibility(currentTask.getAppOptionalField("notes").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
            case "signature_image_added":
            case "signature_image_updated":
                this.tvSignatureRequired.setVisibility(View.GONE);
                break;

            case "image_added":
            case "image_updated":
                this.tvImagesRequired.setVisibility(View.GONE);
                break;

            case "image_deleted":
                if (llImages.getVisibility() == View.GONE) {
                    this.tvImagesRequired.setVisibility(currentTask.getAppOptionalField("images").isMandatory() ? View.VISIBLE : View.GONE);
                }
                break;
        }
    }

    /**
     * This method is used to center the map to its current position/
     */
    private void moveToCurrentPosition() {
        if (googleMap != null) {
            LatLng currentLatLang = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            CameraPosition cameraPosition = new CameraPosition.Builder()
                    .target(currentLatLang)
                    .zoom(13).tilt(41.25f)
                    .build();
            googleMap.animateCamera(CameraUpdateFactory.newCameraPosition(cameraPosition));
        }
    }

    /**
     * Gives live feedback while sliding, in two modes. With a negative action, 50 is the centre:
     * moving right shows the positive status in the success colour with alpha (v-50)/100*2, so 75
     * gives 0.5 and 100 gives 1.0, and moving left mirrors this, so 25 gives 0.5. At exactly 50
     * the label is left unchanged.
     */
    private void onSlide(int value) {
        llSlider.setVisibility(View.GONE);
        if (currentTask.isNegativeButtonEnable()) {
            if (value > 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));
                tvChangingStatus.setAlpha(((float) (value - 50) / (100)) * 2);
            } else if (value < 50) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setText(Restring.getString(this, currentTask.getNextNegativeStatusText()));
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.FAILED.colorResourceId));
                tvChangingStatus.setAlpha(Math.abs(((float) (value - 50) / (100)) * 2));
            }
        } else {
            // Without a negative action the label alpha is v/100, so 60 gives 0.6, and a pickup
            // whose next positive status is SUCCESSFUL says "safely loaded" instead.
            if (value > 5) {
                tvChangingStatus.setVisibility(View.VISIBLE);
                tvChangingStatus.setBackgroundColor(ContextCompat.getColor(this, Constants.TaskStatus.SUCCESSFUL.colorResourceId));
                if (currentTask.getTaskType() == Constants.TaskType.PICK_UP && currentTask.getNextPositiveStatusText() == Constants.TaskStatus.SUCCESSFUL.activeResourceId)
                    tvChangingStatus.setText(Restring.getString(this, R.string.safely_loaded_text));
                else
                    tvChangingStatus.setText(Restring.getString(this, currentTask.getNextPositiveStatusText()));

                tvChangingStatus.setAlpha(((float) value / (100)));
            } else {
                // Values of 5 or less are pushed back to 5, so the thumb cannot rest at the left
                // edge in this mode.
                slider.setProgress(5);
            }
        }
    }

    /**
     * Only the snapped end values act; the centre or any other value restores the slider.
     */
    private void onSlideCompleted(int value) {
        switch (value) {
            case 100:
                performSlidePositiveAction();
                break;
            case 0:
                performSlideNegativeAction();
                break;
            default:
                resetSliders();
                break;
        }
    }

    /**
     * Hides the slider and shows a "changing" label before resolving the positive action.
     */
    private void performSlidePositiveAction() {
        tvChangingStatus.setText(Restring.getString(this, R.string.changing));
        slider.setVisibility(View.GONE);
        resolveAction(true);
    }

    /**
     * A left swipe does nothing but reset when the task has no negative action.
     */
    private void performSlideNegativeAction() {
        if (currentTask.isNegativeButtonEnable()) {
            tvChangingStatus.setText(Restring.getString(this, R.string.changing));
            slider.setVisibility(View.GONE);
            resolveAction(false);
        } else {
            resetSliders();
        }
    }

    /**
     * Restores the slider after a cancelled or finished action. The null check covers calls made
     * before the views are bound. The status label is hidden and the slider container shown 50 ms
     * later, posted on the current thread's looper.
     */
    private void resetSliders() {
        if (slider == null) {
            return;
        }
        manageNegativeButtonsVisibility(tvNegativeSlider);
        slider.setVisibility(View.VISIBLE);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                tvChangingStatus.setVisibility(View.INVISIBLE);
                Utils.setVisibility(View.VISIBLE, llSlider);
            }
        }, 50);
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        onSlide(seekBar.getProgress());
    }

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

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        {
            if (getCustomFieldAudioView() != null) {
                getCustomFieldAudioView().stopAudioPlayer(true);
            }

        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * This method is used to set the route duration in minutes.
     */
    private void setGoogleDistance(String result) {
        try {
            JSONObject jsonObject = new JSONObject(result);
            JSONArray jsonArray = jsonObject.getJSONArray("routes");
            JSONObject object = jsonArray.getJSONObject(0);
            JSONArray legs = object.getJSONArray("legs");
            JSONObject duration = legs.getJSONObject(0);
            JSONObject durationObject = duration.getJSONObject("duration");
            googleTime = durationObject.getInt("value") / 60;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * To get invoice data and open invoice web viw activity.
     *
     * @param nextJob The task model which have to return in onActivityResult.
     */
    private void showInvoice(final boolean showLoading, final Task nextJob) {
        tvChangingStatus.setText(Restring.getString(this, R.string.getting_invoice));
        slider.setVisibility(View.GONE);
        CommonParams params = new CommonParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("job_id", currentTask.getJob_id())
                .build();
        RestClient.getApiInterface(this).getExtras(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, showLoading, true) {
            @Override
            public void success(CommonResponse response) {
                Extras extras = response.toResponseModel(Extras.class);
                if (extras.getInvoice_html() != null) {
                    currentTask.getFields().setExtras(extras);
                    openInvoiceActivity(nextJob);
                } else {
                    // Clears the invoice on the existing extras, which assumes getExtras() is
                    // already non-null.
                    currentTask.getFields().getExtras().setInvoice("");
                    if (!currentTask.hasDelivery()) {
                        performBackAction(true);
                    } else {
                        render();
                    }
                }
            }

            @Override
            public void failure(APIError error) {
                render();
            }
        });
    }

    /**
     * to open Invoice activity.
     *
     * @param nextJob task object to have return to the onActivityResult.
     */
    private void openInvoiceActivity(Task nextJob) {
        if (!NetworkUtils.isDeviceOnline(this)) {
            Utils.snackBar(this, Restring.getString(this, R.string.not_connected_to_internet_text), Utils.SNACKBAR_ERROR);
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putParcelable(Extras.class.getName(), currentTask.getFields().getExtras());
        bundle.putParcelable("next_task", nextJob);
        Transition.transitForResult(this, InvoiceWebView.class, 533, bundle);
    }



    @SuppressWarnings("ConstantConditions")
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Task and FleetInfo are stored under their class names, lists under literal keys and ints
        // under the key constants. Any restore has to read these same keys.
        outState.putParcelable(Task.class.getName(), currentTask);
        outState.putParcelableArrayList("queued_tasks", queuedTasks);
        outState.putParcelableArrayList("parent_tasks_list", parentTasksList);
        outState.putInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, customFieldPosition);
        outState.putInt(BARCODE_REQUEST_CODE, barcodeRequestCode);
        outState.putParcelable(FleetInfo.class.getName(), getFleetInfo());
        // Called after the values are added, so the framework saves view state into the same
        // bundle.
        super.onSaveInstanceState(outState);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        try {
            View v = getCurrentFocus();
            // Only focused EditText views on UP or MOVE events are checked. Every other touch is
            // dispatched unchanged.
            if (v != null && (ev.getAction() == MotionEvent.ACTION_UP || ev.getAction() == MotionEvent.ACTION_MOVE) && v instanceof EditText) {
                int[] coordinates = new int[2];
                v.getLocationOnScreen(coordinates);
                // Converts the raw screen point into the same parent coordinates as
                // getLeft/getTop. For example, a view at screen x 100 with left 20 and a touch at
                // raw x 90 gives 90+20-100=10, which is below left 20 and so outside.
                float x = ev.getRawX() + v.getLeft() - coordinates[0];
                float y = ev.getRawY() + v.getTop() - coordinates[1];
                // Focus is cleared on every such touch, inside or outside the field. Only the
                // keyboard hiding depends on the bounds check.
                findViewById(android.R.id.content).setFocusableInTouchMode(true);
                findViewById(android.R.id.content).clearFocus();
                if (x < v.getLeft() || x > v.getRight() || y < v.getTop() || y > v.getBottom()) {
                    Utils.hideSoftKeyboard(this);
                }
            }
            return super.dispatchTouchEvent(ev);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            return false;
        }
    }

    // Required by SignaturePad.OnSignedListener; clearing the pad needs no action here.
    @Override
    public void onClear() {

    }



    // Required by SignaturePad.OnSignedListener; nothing happens when a signature is completed.
    @Override
    public void onSigned() {

    }



    // Required by SeekBar.OnSeekBarChangeListener; starting a drag needs no action.
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }


    // Returns the view at customFieldPosition only if it is a CustomFieldAudioView. It
    // returns null when the task has no fields, the list is empty, the position is past the end,
    // or the view is another type.
    private CustomFieldAudioView getCustomFieldAudioView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldPosition).getView();
            }
            return (object instanceof CustomFieldAudioView) ? (CustomFieldAudioView) object : null;
        } else {
            return null;
        }
    }

    
    // Same lookup as the audio one, typed to CustomFieldCheckList, and also null-tolerant about
    // getFields().
    private CustomFieldCheckList getCustomFieldChecklist() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldPosition).getView();
            }
            return (object instanceof CustomFieldCheckList) ? (CustomFieldCheckList) object : null;
        } else {
            return null;
        }
    }

    // Same lookup typed to CustomFieldImageView. Unlike the audio lookup, it calls getFields()
    // directly, so the task must have a fields object.
    private CustomFieldImageView getCustomFieldImageView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldPosition).getView();
            }
            return (object instanceof CustomFieldImageView) ? (CustomFieldImageView) object : null;
        } else {
            return null;
        }
    }

    // Same null-tolerant lookup typed to CustomFieldDocumentView.
    private CustomFieldDocumentView getCustomFieldDocumentView() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields() != null ? currentTask.getFields().getCustom_field() : null;
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldPosition).getView();
            }
            return (object instanceof CustomFieldDocumentView) ? (CustomFieldDocumentView) object : null;
        } else {
            return null;
        }
    }

    // Same lookup typed to CustomFieldTextView for barcode results. Like the image lookup, it
    // requires getFields() to be non-null.
    private CustomFieldTextView getCustomFieldBarcode() {
        ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
        if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
            Object object = null;
            if (customFieldPosition < customFieldArrayList.size()) {
                object = customFieldArrayList.get(customFieldPosition).getView();
            }
            return (object instanceof CustomFieldTextView) ? (CustomFieldTextView) object : null;
        } else {
            return null;
        }
    }

    // Walks every custom field rather than the saved position, and stops each audio view that is
    // currently playing. It does nothing when there are no fields.
    public void stopPlayer(){
        if(currentTask.getFields() != null){
            ArrayList<CustomField> customFieldArrayList = currentTask.getFields().getCustom_field();
            if (customFieldArrayList != null && !customFieldArrayList.isEmpty()) {
                for (CustomField customField : customFieldArrayList){
                    Object resultView = customField.getView();
                    if(resultView instanceof CustomFieldAudioView){
                        if (((CustomFieldAudioView)resultView).getAudioPlayer().isAudioPlaying()){
                            ((CustomFieldAudioView)resultView).stopAudioPlayer(true);
                        }
                    }
                }
            }
        }
    }

    // Records the new status on the task and updates any stored Realm copy. It then swaps the task
    // into parentTasksList by job id and hands control to checkNextOption.
    private void afterTaskStatusChanged(int status, Task task) {
        task.setJob_status(String.valueOf(status));
        RealmOperations.updateTaskIfExist(this, task);
        // Only the first matching job id is replaced.
        for (int i = 0; i < parentTasksList.size(); i++) {
            if (parentTasksList.get(i).getJob_id().equals(task.getJob_id())) {
                parentTasksList.set(i, task);
                break;
            }
        }
        Log.e(TAG, "Task Status :: " + task.getTaskStatus());
        checkNextOption(task);
    }

    // When the app manager says caching is required, it stores the task and queues a pending
    // action with the intended status. It returns true so the caller skips the network request.
    private boolean isTaskCachingRequired(int status, Task task) {
        if (getAppManager().isCachingRequired(this)) {
            RealmOperations.updateRealmDatabase(this, task);
            RealmOperations.insertPendingAction(this, task.getJob_id(), "", status, "");
            return true;
        }
        return false;
    }

    private void requestPermissions() {
        // Opens the call screen straight away when permissions are already held. Otherwise it asks
        // for them with a localized explanation.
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

    private void openOpenTok(boolean isOngoingCall) {
        Intent intent = new Intent(this, OpenTokActivity.class);
        // The user id is turned into a String by concatenation, so a numeric id arrives as text.
        intent.putExtra("user_id", "" + getFleetInfo().getUser_id());

        intent.putExtra("name", currentTask.getCustomerName());
        intent.putExtra("job_id", currentTask.getJob_id());
        intent.putExtra("is_ongoing", isOngoingCall);
        startActivity(intent);
    }

    private void getRouteTime(Task task) {
        // No route lookup is made when the job address equals the pickup address, ignoring case.
        // googleTime then keeps its current value.
        if (task.getJobAddress().equalsIgnoreCase(task.getJob_pickup_address())) return;
        // getDistance is true, so the result goes to setGoogleDistance instead of being drawn on
        // the map.
        new GetRouteTask(task.getPickupLatLong(), task.getJobAddressLatLong(), true).execute();
    }

    // Moves a given task to STARTED. With caching required, the change is only applied locally.
    // Otherwise it is sent to the server, and on failure it is cached if caching has become
    // required, or else the flow simply continues to checkNextOption.
    private void changeTaskStatus(final Task nextTask) {
        final int intendedStatus = Constants.TaskStatus.STARTED.value;
        if (isTaskCachingRequired(intendedStatus, nextTask)) {
            Log.e(TAG, "Cache Required:: true");
            afterTaskStatusChanged(intendedStatus, nextTask);
        } else {
            long difference = 0;
            // The timer is keyed by currentTask's job id, not nextTask's. On the first call it is
            // written and difference stays 0. On a later call it becomes whole minutes, for
            // example 125000 ms gives 2.
            if (Paper.book().exist(currentTask.getJob_id())) {
                // the stored start time is written as a long timestamp
                long time = Paper.book().read(currentTask.getJob_id(), 0L);
                difference = getDifference(time, new Date().getTime());
                difference = difference / 60000;
            } else {
                Paper.book().write(currentTask.getJob_id(), new Date().getTime());
            }
            // Pickup tasks also push the elapsed minutes into the matching custom field before the
            // request is built.
            if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                updateTimeToLoad();
            }
            // reason and custom_fields are sent empty for this automatic start.
            CommonParams params = new CommonParams.Builder()
                    .add("access_token", Dependencies.getAccessToken(this))
                    .add("job_status", intendedStatus)
                    .add("job_id", nextTask.getJob_id())
                    .add("reason", "")
                    .add(keyTimeToLoad, difference)
                    .add(keyTravelTime, googleTime)
                    .add("totalFare", totalFare)
                    .add("custom_fields", "")
                    .add("lat", LocationUtils.getLATITUDE(this))
                    .add("version", "v2")
                    .add("lng", LocationUtils.getLONGITUDE(this))
                    .build();

            RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this, true) {
                @Override
                public void success(CommonResponse commonResponse) {
                    afterTaskStatusChanged(intendedStatus, nextTask);
                }

                @Override
                public void failure(APIError error) {
                    // A failed request is retried through the caching path. If caching is still
                    // not required, the task keeps its old status but the flow continues.
                    if (isTaskCachingRequired(intendedStatus, nextTask)) {
                        afterTaskStatusChanged(intendedStatus, nextTask);
                    } else {
                        checkNextOption(nextTask);
                    }
                }
            });
        }
    }

    // Main status change for currentTask: isPositive picks the next positive or negative status,
    // and reason travels with the request. errorInLocationUpdate diverts to a Proceed/Retry dialog
    // instead of sending anything.
    private void changeTaskStatus(final boolean isPositive, final String reason, boolean errorInLocationUpdate) {
        // Loading or unloading that has started is ended first; its reply makes this change (see
        // changeJobLoadUnloadTime).
        if (this.currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED && this.currentTask.getLoad_unload_status() == 1) {
            changeJobLoadUnloadTime(false, this.currentTask, isPositive, reason, errorInLocationUpdate);
            return;
        }
        if (isStatusChangeInProgress) return;
        // The first change for a job stores a timestamp. A later one computes diffInMin; for
        // example, stored 10:00:00 and now 10:07:30 gives 450000 ms, which is 7 minutes.
        if (currentTask != null && Paper.book().exist(currentTask.getJob_id())) {
            long time = Paper.book().read(currentTask.getJob_id());
            diffInMin = getDifference(time, new Date().getTime());
            diffInMin = diffInMin / 60000;
            if (currentTask.getTaskStatus() == Constants.TaskStatus.ARRIVED) {
                deletePaperDb = true;
            }
        } else {
            if (currentTask != null) {
                Paper.book().write(currentTask.getJob_id(), new Date().getTime());
            }
        }
        isStatusChangeInProgress = true;
        if (!errorInLocationUpdate) {
            // value of the chosen next status. The negative branch is what a decline or failure
            // path takes.
            final int intendedStatus = (isPositive ? currentTask.getNextPositiveStatus() : currentTask.getNextNegativeStatus()).value;
            // -1 means the task has no next status in that direction. Loading, sliders, the action
            // views and the in-progress flag are reset here, and nothing is sent.
            if (intendedStatus == Constants.TaskStatus.NONE.value) {
                showLoading(false);
                resetSliders();
                isStatusChangeInProgress = false;
                Utils.setVisibility(View.GONE, rlPositiveAction, layoutSlider);
                return;
            }
            // When isCachingRequired returns true, no request is made here and only the on-demand
            // auto-accept check below runs.
            if (!isCachingRequired(intendedStatus, isPositive, reason, this.currentTask)) {
                if (currentTask.getTaskType() == Constants.TaskType.PICK_UP) {
                    updateTimeToLoad();
                }
                // Unlike the start-only variant, custom_fields carries the fields that must go up
                // with this status, and reason is the caller's text.
                CommonParams params = new CommonParams.Builder()
                        .add("access_token", Dependencies.getAccessToken(this))
                        .add("job_status", intendedStatus)
                        .add("job_id", this.currentTask.getJob_id())
                        .add("reason", reason)
                        .add(keyTimeToLoad, diffInMin)
                        .add(keyTravelTime, googleTime)
                        .add("totalFare", totalFare)
                        .add("custom_fields", getUpdatableCustomFields(intendedStatus))
                        .add("lat", LocationUtils.getLATITUDE(this))
                        .add("version", "v2")
                        .add("lng", LocationUtils.getLONGITUDE(this))
                        .build();
                RestClient.getApiInterface(this).changeJobStatus(Dependencies.getStringLocale(this), params.getMap()).enqueue(new ResponseResolver<CommonResponse>(this) {
                    @Override
                    public void success(final CommonResponse commonResponse) {
                        // Cleared first so any follow-up change started from this callback is not
                        // blocked by the guard.
                        isStatusChangeInProgress = false;
                        if (deletePaperDb) {
                            Paper.book().delete(currentTask.getJob_id());
                        }
                        // The server refuses this step because a linked pickup is not done, and
                        // returns that pickup's job id. Without an id nothing more happens.
                        // Otherwise the dialog offers to open the pickup or to reset the sliders.
                        if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.PICK_UP_INCOMPLETE) {
                            final String jobId = commonResponse.toResponseModel(UniversalPojo.class).getJob_id();
                            if (jobId == null) return;
                            String pickUpNotCompletedMessage = "";
                            String firstText = Restring.getString(TaskDetailsActivity.this, R.string.pickup_not_completed);
                            String secondText = Restring.getString(TaskDetailsActivity.this, R.string.first_text);
                            pickUpNotCompletedMessage += firstText + " " + secondText;

                            OptionsDialog optionsDialog = new OptionsDialog.Builder(TaskDetailsActivity.this)
                                    .message(pickUpNotCompletedMessage)
                                    .positiveButton(R.string.go_to_pickup_text)
                                    .negativeButton(R.string.cancel_text)
                                    .listener(new OptionsDialog.Listener() {
                                        @Override
                                        public void performPositiveAction(int requestCode, Bundle data) {
                                            getTaskById(jobId);
                                        }

                                        @Override
                                        public void performNegativeAction(int requestCode, Bundle data) {
                                            showLoading(false);
                                            resetSliders();
                                        }
                                    })
                                    .build();
                            optionsDialog.show();

                        } else {
                            // A deleted task ends the flow: the server message is shown,
                            // taskDeleted is set and the screen closes without updating local
                            // state.
                            if (Codes.StatusCode.get(commonResponse.getStatus()) == Codes.StatusCode.TASK_DELETED) {
                                Utils.snackBar(TaskDetailsActivity.this, commonResponse.getMessage(), Utils.SNACKBAR_ERROR);
                                taskDeleted = true;
                                performBackAction(true);
                                return;
                            }
                            if (intendedStatus == Constants.TaskStatus.SUCCESSFUL.value) {
                                jobEarningsReport = commonResponse.toResponseModel(JobEarningsReport.class);
                            }
                            // Accepting or declining applies to every parent task, and each one is
                            // queued with the new status.
                            if (intendedStatus == Constants.TaskStatus.ACCEPTED.value || intendedStatus == Constants.TaskStatus.DECLINED.value) {
                                for (Task task : parentTasksList) {
                                    task.setJob_status("" + intendedStatus);
                                    queuedTasks.add(task);
                                }
                            }
                            if (parentTasksList.size() == 2) {
                                reloadRelatedTask = true;
                            }
                            currentTask.setJob_status("" + intendedStatus);
                            RealmOperations.updateTaskIfExist(TaskDetailsActivity.this, currentTask);
                            // On-demand fleets, for a non-taxi task opened when not already in
                            // progress, chain straight into the next positive change after
                            // ACCEPTED. updateTask is skipped for this step.
                            if (getFleetInfo() != null && getFleetInfo().isOnDemand() && !currentTask.isTaxiTask()) {
                                Bundle bundle = getIntent().getExtras();
                                if (bundle != null && !bundle.getBoolean("is_task_in_progress", false) && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                                    performChangeTaskStatus(true, "", false);
                                    return;
                                }
                            }
                            updateTask(intendedStatus, isPositive);
                        }
                    }

                    @Override
                    public void failure(final APIError error) {
                        // The flag is cleared and the screen re-rendered on the UI thread, so the
                        // sliders reflect the unchanged status.
                        isStatusChangeInProgress = false;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                render();
                            }
                        });

                        switch (Codes.StatusCode.get(error.getStatusCode())) {
                            case NETWORK_ERROR:
                                // On a network error with caching enabled, the screen is updated
                                // as though the change succeeded. Otherwise only the error message
                                // is shown.
                                if (getAppManager().isCachingEnable(TaskDetailsActivity.this)) {
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            updateTask(intendedStatus, isPositive);
                                        }
                                    });
                                } else
                                    Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Utils.SNACKBAR_ERROR);
                                break;
                            default:
                                Utils.snackBar(TaskDetailsActivity.this, error.getMessage(), Utils.SNACKBAR_ERROR);
                        }
                    }
                });
            } else {
                // Cached path: the same on-demand auto-advance after ACCEPTED applies, without the
                // taxi check.
                if (getFleetInfo() != null && getFleetInfo().isOnDemand()) {
                    Bundle bundle = getIntent().getExtras();
                    if (bundle != null && !bundle.getBoolean("is_task_in_progress", false) && intendedStatus == Constants.TaskStatus.ACCEPTED.value) {
                        performChangeTaskStatus(true, "", false);
                    }
                }
            }
        } else {
            isStatusChangeInProgress = false;
            // The English word for task in the message is replaced with the name the app manager
            // uses for tasks.
            String message = Restring.getString(this, R.string.task_without_location).replace(getString(R.string.task_en), getAppManager().callTaskas(this));
            final OptionsDialog optionsDialogOnDemand = new OptionsDialog.Builder(this)
                    .message(message)
                    .positiveButton(Restring.getString(this, R.string.proceed))
                    .negativeButton(Restring.getString(this, R.string.retry_text))
                    .listener(new OptionsDialog.Listener() {
                        @Override
                        public void performPositiveAction(int requestCode, Bundle data) {
                            // Proceed re-runs the change with errorInLocationUpdate false, so it
                            // is sent without a fresh location update.
                            changeTaskStatus(isPositive, reason, false);
                        }

                        @Override
                        public void performNegativeAction(int requestCode, Bundle data) {
                            // Retry tries the location update again before changing the status.
                            sendLocationAndChangeTaskStatus(isPositive, reason);
                        }
                    })
                    .build();
            optionsDialogOnDemand.show();
            // Each location failure is logged as an api_failure analytics event naming the
            // location endpoint.
            Bundle bundle = new Bundle();
            bundle.putString("api", "update_fleet_location");
            getAppManager().logFirebaseEvent("api_failure", bundle);
        }
    }

    // Only pushes the elapsed minutes to the custom field labelled keyTimeToLoad. totalFare itself
    // is not changed here.
    public void updateTimeToLoad() {
        updateElapsedTimeField(keyTimeToLoad);// time to load and unload

    }

    // Finds the custom field whose label matches case-insensitively; the last match wins because
    // the loop does not stop. It always sends diffInMin and sends nothing when no label matches.
    // It requires getFields() to be non-null.
    private void updateElapsedTimeField(String label) {
        CustomField customField = null;
        ArrayList<CustomField> customFields = currentTask.getFields().getCustom_field();
        for (CustomField field : customFields) {
            if (field.getLabel().equalsIgnoreCase(label)) {
                customField = field;
            }
        }
        if (customField != null) {
            updateCustomFields(customField, "" + diffInMin);
        }

    }

    private void updateCustomFields(CustomField customField, String data) {
        // The local field data is set before the request, so it keeps the new value even if the
        // upload fails.
        customField.setData(data);
        MultipartParams params = new MultipartParams.Builder()
                .add("access_token", Dependencies.getAccessToken(this))
                .add("custom_field_label", customField.getLabel())
                .add("data", data)
                .add("job_id", currentTask.getJob_id())
                .add("lat", LocationUtils.getLATITUDE(this))
                .add("lng", LocationUtils.getLONGITUDE(this))
                .build();
        Call<CommonResponse> call = RestClient.getApiInterface(this).updateCustomFields(Dependencies.getStringLocale(this), params.getMap());
        call.enqueue(new ResponseResolver<CommonResponse>(this, true, true) {

            @Override
            public void success(CommonResponse commonResponse) {
                // On success the sent value becomes both the fleet data and the updated value.
                customField.setFleet_data(customField.getData());
                customField.setUpdatedValue(customField.getData());
                // The field is flagged as needing an update only when the value sent was empty.
                customField.setNeedsUpdate(data.isEmpty());
            }

            // Failures are ignored: no retry and no message.
            @Override
            public void failure(APIError error) {

            }
        });
    }

    // Plain end minus start in milliseconds. It is negative if the clock moved back between the
    // two readings.
    private long getDifference(long start, long end) {
        return end - start;
    }

    // Fetches directions JSON between two points off the main thread. The result either feeds
    // travel time through setGoogleDistance or is drawn as a path before the map camera moves.
    private class GetRouteTask extends AsyncTask<Void, Void, String> {
        String url;
        LatLng source;
        LatLng destination;
        boolean getDistance;

        GetRouteTask(LatLng source, LatLng destination, boolean getDistance) {
            this.source = source;
            this.destination = destination;
            // The URL is built in the constructor, on the calling thread, before execute() is
            // called.
            url = MapUtils.makeDirectionUrl(TaskDetailsActivity.this, source, destination);
            this.getDistance = getDistance;
        }

        @Override
        protected void onPreExecute() {
        }

        @Override
        protected String doInBackground(Void... params) {
            HttpRequester httpRequester = new HttpRequester();
            return httpRequester.getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            // In distance mode the result is passed on even when null. In map mode only a non-null
            // result is drawn, but the camera always moves.
            if (getDistance) setGoogleDistance(result);
            else {
                if (result != null) {
                    Log.e(TAG, "Directions url:" + url);
                    Log.e(TAG, "Directions url:" + url);
                    getPath(result);
                }
                moveMapCameraPosition(true);
            }
        }

    }
}
