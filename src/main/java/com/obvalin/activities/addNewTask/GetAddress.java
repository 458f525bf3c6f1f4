/*
 * Lets the user choose an address by moving a map or by picking a place search result, and returns
 * the chosen coordinates and address text to the caller. onCreate reads the starting position and
 * address from the extras, and onMapReady centres the map there. A MapStateListener then reacts to
 * the user's gestures: a touch clears the address, and a settle reverse-geocodes the camera target
 * through the SetAddress background task. The static currentLatLng and the isFromPlaceAutoComplete
 * flag are shared by these callbacks. The flag makes the settle that follows a programmatic camera
 * move skip exactly one lookup.
 */
package com.obvalin.activities.addNewTask;

import android.Manifest;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.obvalin.R;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Restring;
import com.obvalin.location.LocationUtils;
import com.obvalin.mapfiles.LocationDialogs;
import com.obvalin.mapfiles.MapStateListener;
import com.obvalin.mapfiles.TouchableMapFragment;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.Map;
import com.obvalin.model.subtask.Location;
import com.obvalin.structure.BaseActivity;
import com.obvalin.utility.Log;
import com.obvalin.utility.Transition;
import com.obvalin.utility.Utils;
import com.obvalin.utility.placeapi.PlaceSearchActivity;

public class GetAddress extends BaseActivity implements View.OnClickListener, OnMapReadyCallback {

    /**
     * Static, so the value outlives a single activity instance; it is the point both reverse
     * geocoding and the returned result read.
     */
    public static LatLng currentLatLng;
    private GoogleMap map;
    private TextView tvAddress;
    /**
     * Starts true so that a settle arriving before any touch or search is consumed once instead of
     * starting a lookup; moveMap and onMapSettled keep it in step afterwards.
     */
    private boolean isFromPlaceAutoComplete = true;
    private Button btnPickThisLocation;
    private String TAG = GetAddress.class.getName();


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.content_main);
        btnPickThisLocation = findViewById(R.id.btnPickThisLocation);
        btnPickThisLocation.setOnClickListener(this);
        tvAddress = findViewById(R.id.tvAddress);

        tvAddress.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                startSearchAddressActivity();
            }
        });
        findViewById(com.pickup.au.driver.R.id.llBack).setOnClickListener(this);
        TextView title = findViewById(R.id.title);

        // Every extra is optional: without a bundle, neither the title nor the address is set here,
        // and the start position stays the last one, or is the device position on a first launch.
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            String addressType = bundle.getString("address_type");
            if (!Utils.isEmpty(addressType)) {
                switch (addressType) {
                    case "pickup":
                        title.setText(Restring.getString(GetAddress.this, R.string.pickup_address));
                        break;
                    case "delivery":
                        title.setText(Restring.getString(GetAddress.this, R.string.delivery_address));
                        break;
                    default:
                        title.setText(Restring.getString(GetAddress.this, R.string.address));
                        break;
                }
            }
            // Bundle.getDouble returns 0.0 for a missing key, so absent coordinates and an
            // explicit 0,0 both fall back to LocationUtils.LATITUDE/LONGITUDE.
            if (bundle.getDouble("obvalin_latitude") == 0.0 && bundle.getDouble("obvalin_longitude") == 0.0)
                currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
            else
                currentLatLng = new LatLng(bundle.getDouble("obvalin_latitude"), bundle.getDouble("obvalin_longitude"));
            tvAddress.setText(Utils.assign(bundle.getString("address")));
            // With no address supplied, one is looked up from currentLatLng in the background;
            // otherwise the supplied text is kept and only the button state is refreshed.
            if (tvAddress.getText().toString().isEmpty())
                new SetAddress().execute();
            else
                managePickLocationVisibility();

        } else if (currentLatLng == null) {
            currentLatLng = new LatLng(LocationUtils.LATITUDE, LocationUtils.LONGITUDE);
        }

        checkLocationRequirements();
        initializeMap();
        setStrings();
    }

    private void setStrings() {
        btnPickThisLocation.setText(Restring.getString(this, R.string.pick_this_location));
    }

    private void initializeMap() {
        SupportMapFragment mapFragment = ((SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map));
        // The map arrives later in onMapReady, so map stays null until then.
        mapFragment.getMapAsync(this);
    }

    private void checkLocationRequirements() {
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        // A nonzero result means Play Services is not usable, so its error alert is shown;
        // otherwise the location settings prompt is shown.
        if (status != ConnectionResult.SUCCESS) {
            Log.e("Google Play Service", "=" + status);
            new LocationDialogs().showGooglePlayErrorAlert(this);

        } else {
            new LocationDialogs().showLocationSettingsAlert(this);

        }
    }


    public void startSearchAddressActivity() {
        Map map = AppManager.getInstance().getFleetInfo().getMap();
        // Search needs a non-empty Google key in the fleet map settings; request code 550 is
        // matched again in onActivityResult.
        if (map != null && !Utils.isEmpty(map.getGoogleKey())) {
            Transition.transitForResult(this, PlaceSearchActivity.class, 550, null);
        } else {
            Utils.snackBar(this, getString(R.string.google_map_key_is_empty));
        }
    }

    private void managePickLocationVisibility() {
        if (tvAddress.getText() != null && !tvAddress.getText().equals("")) {
            btnPickThisLocation.setVisibility(View.VISIBLE);
        } else {
            btnPickThisLocation.setVisibility(View.GONE);
        }
    }

    /**
     * May be called from a non-UI context, so the view and camera updates are posted to the UI
     * thread.
     */
    private void moveMap(final LatLng searchLatLng, final String address) {


        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (searchLatLng != null) {
                    // A non-empty address marks this as a search result, so the settle caused by
                    // the animation below skips reverse geocoding and keeps the searched text.
                    isFromPlaceAutoComplete = !Utils.isEmpty(address);
                    if (isFromPlaceAutoComplete) {
                        tvAddress.setText(address);
                        managePickLocationVisibility();
                    }
                    map.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(searchLatLng.latitude, searchLatLng.longitude)));

                }
            }
        });
    }

    private boolean checkLocationPermissions() {
        String[] permissions = new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};
        return AppManager.getInstance().askUserToGrantPermission(this, permissions, Restring.getString(this, R.string.please_grant_permission_location_text), 1);
    }


    @Override
    public void onBackPressed() {
        performBackAction();
    }

    /**
     * Always returns RESULT_CANCELED with an empty extras bundle, for both the back key and the
     * back view.
     */
    private void performBackAction() {
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        intent.putExtras(bundle);
        setResult(RESULT_CANCELED, intent);
        Transition.exit(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.btnPickThisLocation) {
            Intent intent = new Intent();
            Bundle bundle = new Bundle();
            // The caller receives the latest currentLatLng and the text currently shown, under the
            // keys selected_latlng and selected_address.
            bundle.putParcelable("selected_latlng", currentLatLng);
            bundle.putString("selected_address", tvAddress.getText().toString());
            intent.putExtras(bundle);
            setResult(RESULT_OK, intent);
            Transition.exit(this);

        } else if (id == com.pickup.au.driver.R.id.llBack) {
            performBackAction();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 550) {
            if (resultCode == RESULT_OK) {
                // The button stays hidden until moveMap fills in the new address; a result missing
                // either the address or the Location parcel leaves the map where it was.
                btnPickThisLocation.setVisibility(View.GONE);
                Bundle bundle = data.getExtras();
                if (null != bundle) {
                    String address = bundle.getString("address");
                    Location location = bundle.getParcelable(Location.class.getName());
                    if (null != location && !Utils.isEmpty(address)) {
                        currentLatLng = location.getLatLng();
                        moveMap(currentLatLng, address);
                        Log.e(TAG, "address :: " + address);
                    }
                }
            }
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onMapReady(GoogleMap map) {
        this.map = map;
        TouchableMapFragment touchableMapFragment = (TouchableMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        if (null != this.map) {
            // Zoom is locked at the level set below, so only panning changes the picked point.
            this.map.getUiSettings().setZoomGesturesEnabled(false);
            this.map.getUiSettings().setZoomControlsEnabled(false);
            // The my-location layer is enabled only after the permission request reports success,
            // and the catch covers the permission being withdrawn meanwhile.
            if (checkLocationPermissions()) {
                try {
                    this.map.setMyLocationEnabled(true);
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
            }
            this.map.getUiSettings().setTiltGesturesEnabled(false);
            this.map.getUiSettings().setMyLocationButtonEnabled(true);
            this.map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
            // Opens at zoom level 17 on the start point chosen in onCreate, so currentLatLng must
            // be set before the map is ready.
            this.map.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLatLng, 17.0F));
            this.map.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
                @Override
                public void onMapClick(LatLng latLng) {
                    Log.e("latLng", "=" + latLng);

                }
            });
            this.map.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {
                @Override
                public boolean onMarkerClick(Marker marker) {
                    // Returning true consumes marker taps, which suppresses the map's default
                    // marker behaviour.
                    return true;
                }
            });

            new MapStateListener(this.map, touchableMapFragment, this) {
                @Override
                public void onMapTouched() {
                    // Any drag clears the old address and hides the pick button until a new
                    // address arrives for the new position.
                    tvAddress.setText("");
                    isFromPlaceAutoComplete = false;
                    Log.e(TAG, "On Map Touched");
                    managePickLocationVisibility();
                }

                @Override
                public void onMapReleased() {
                    Log.e("Map released", "===");
                }

                @Override
                public void onMapUnsettled() {
                    Log.e("Map unsettled", "===");
                }

                @Override
                public void onMapSettled() {
                    // One settle is skipped after a search or initial move; each later settle
                    // takes the camera centre as the new point and starts a fresh lookup.
                    if (isFromPlaceAutoComplete)
                        isFromPlaceAutoComplete = false;
                    else {
                        currentLatLng = GetAddress.this.map.getCameraPosition().target;
                        new SetAddress().execute();
                    }
                }
            };
        }
    }


    /**
     * Each instance is single use, so callers create a new one for every lookup.
     */
    private class SetAddress extends AsyncTask<String, Void, String> {

        /** The point this lookup is for. */
        private LatLng latLng;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Log.i("doInBackground", "doInBackground");
            // Reads currentLatLng when the background work runs, not when the task was created.
            latLng = currentLatLng;
            return MapUtils.getGAPIAddress(GetAddress.this, latLng);
        }

        @Override
        protected void onPostExecute(String resultAddress) {
            // Runs on the UI thread, so the geocoded text and button visibility can be updated
            // here; an address for a point the map has since left is dropped.
            if (latLng != currentLatLng) return;
            tvAddress.setText(resultAddress);
            managePickLocationVisibility();
        }
    }

}
