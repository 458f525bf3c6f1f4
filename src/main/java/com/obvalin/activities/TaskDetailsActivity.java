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
    private int customFieldImageViewPosition;
    private int barcodeRequestCode;
    private OtpDialog otpDialog;
    private int googleTime;
    private int appOtionalFieldBarCodePosition;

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
                parentTasksList = getIntent().getExtras().getParcelableArrayList("parent_tasks_list");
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
            // A value of -1 marks that no custom-field image position or barcode request code was
            // saved.
            customFieldImageViewPosition = savedInstanceState.getInt(CUSTOM_FIELD_IMAGE_VIEW_POSITION, -1);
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
                public void onStateChanged(View view, int i) {
                    setUIonStateChange(i);
                }


                @Override
                public void onSlide(View view, float v) {
                    // The slide offset is 0 when collapsed and 1 when expanded, so the arrow turns
                    // from 0 to -180 degrees, flipping it as the sheet opens.
                    imgSlide.setRotationX(-v * 180);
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

}
