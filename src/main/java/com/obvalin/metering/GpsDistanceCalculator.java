/*
 * Accumulates a trip's travelled distance from location fixes and persists the running total and
 * last position. A singleton built by getInstance owns a location fetcher: start connects it, and
 * each fix reaches the shared callback, which filters by time setting, location mode, mock flag,
 * accuracy, zero coordinates and a 50 m minimum jump. drawLocationChanged then checks speed and
 * passes the hop to addLatLngPathToDistance. Hops under 200 m are added straight to totalDistance
 * and stored as path rows. Longer hops are stored as flagged rows and settled later by an
 * asynchronous directions request, using either the route length or the straight-line fallback.
 * saveData keeps preferences and the database in step, and stop resets everything to the -1
 * sentinel.
 */
package com.obvalin.metering;

import android.content.Context;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Handler;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.PolylineOptions;
import com.obvalin.appdata.AppManager;
import com.obvalin.appdata.Config;
import com.obvalin.appdata.Constants;
import com.obvalin.appdata.Dependencies;
import com.obvalin.location.LocationUtils;
import com.obvalin.metering.datastructure.LatLngPair;
import com.obvalin.metering.interfaces.GPSLocationUpdate;
import com.obvalin.metering.utils.HttpRequester;
import com.obvalin.metering.utils.MapUtils;
import com.obvalin.model.FileData;
import com.obvalin.plugin.FileWriterTask;
import com.obvalin.utility.Log;
import com.obvalin.utility.NetworkUtils;
import com.obvalin.utility.Prefs;
import com.obvalin.utility.Utils;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class GpsDistanceCalculator {
    /**
     * Hops shorter than this many metres are summed as straight lines, and longer ones go through
     * a directions request. It also sets the total cap in updateTotalDistance: 2 * 200 * 500 + 1 =
     * 200001 m.
     */
    private static final double MAX_DISPLACEMENT_THRESHOLD = 200;
    /**
     * A fix must report accuracy strictly below this many metres to count.
     */
    private static final double MAX_ACCURACY = 25;
    /**
     * Compared with getSpeed, which measures from lastGoodLocationTime, the last accepted hop or
     * reset, not from the previous raw fix.
     */
    private static final double MAX_SPEED_THRESHOLD = 39; // in metres per second (approx 140km/h)
    private static final String TAG = GpsDistanceCalculator.class.getSimpleName();
    /**
     * Static and created only when null, so the callback stays bound to the instance that first
     * built it.
     */
    static GPSLocationUpdate gpsLocationUpdate;
    private static GpsDistanceCalculator instance;
    /**
     * Set only by the constructor, so it is 0 until the first instance exists, and later
     * getInstance calls do not refresh it.
     */
    private static long LOCATION_REFRESH_INTERVAL;
    /**
     * Wall-clock time of the last accepted hop or reset. It is the base time for every speed
     * check.
     */
    static long lastGoodLocationTime;
    private Context context;
    /**
     * -1 is a sentinel for a trip that has not begun. drawLocationChanged turns it into 0 on the
     * first usable fix.
     */
    private double totalDistance; // in metres
    /**
     * Previous accepted fix. It is null after construction and after stop, and then the persisted
     * lat/lng is used instead.
     */
    private Location lastGPSLocation;
    /**
     * Hops already counted, so that a repeated hop is not added to the total twice.
     */
    private ArrayList<LatLngPair> deltaLatLngPairs;
    /**
     * Directions requests still in flight. callGoogleDirectionsAPI uses it to skip requests that
     * overlap a pending one.
     */
    private ArrayList<DirectionsAsyncTask> directionsAsyncTasks;
    private FusedLocationFetcherBackgroundHigh gpsForegroundLocationFetcher;

    private GpsDistanceCalculator(Context context, double totalDistance, long timeOfLastGoodLocation, double distanceFromHaversine) {
        Log.e(TAG, "GpsDistanceCalculator constructor");
        // The location mode gives the frequency in seconds, so a value of 5 becomes 5000 ms for
        // the fetcher.
        LOCATION_REFRESH_INTERVAL = (AppManager.getInstance().getLocationMode(context).getLocationRefreshFrequency()) * 1000;
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        this.context = context;
        this.totalDistance = totalDistance;
        this.lastGPSLocation = null;
        lastGoodLocationTime = timeOfLastGoodLocation;
        this.deltaLatLngPairs = new ArrayList<LatLngPair>();
        this.directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        disconnectGPSListener();
        gpsForegroundLocationFetcher = null;
        initializeGPSForegroundLocationFetcher(context);
        Log.e("GpsDistanceCalculator constructor", "=totalDistance=" + totalDistance);
    }

    /**
     * Creates the singleton only once. Every call then overwrites context, totalDistance and
     * lastGoodLocationTime with its arguments, so callers must pass the values they restored. The
     * refresh interval and the fetcher stay as the first call built them.
     */
    public static GpsDistanceCalculator getInstance(Context context, double totalDistance, long timeOfLastGoodLocation, double distanceFromHaversine) {
        Log.e(TAG, "getInstance");
        Log.e(TAG, "LOCATION_REFRESH_INTERVAL = " + LOCATION_REFRESH_INTERVAL);
        if (GpsDistanceCalculator.instance == null)
            GpsDistanceCalculator.instance = new GpsDistanceCalculator(context, totalDistance, timeOfLastGoodLocation, distanceFromHaversine);
        GpsDistanceCalculator.instance.context = context;
        GpsDistanceCalculator.instance.totalDistance = totalDistance;
        GpsDistanceCalculator.lastGoodLocationTime = timeOfLastGoodLocation;
        return GpsDistanceCalculator.instance;
    }

    /**
     * Both values are saved as strings. A saved 0,0 is read by drawLocationChanged and the logging
     * code as having no previous point.
     */
    private static synchronized void saveLatLngToSP(Context context, double latitude, double longitude) {
        Log.e(TAG, "saveLatLngToSP");
        Prefs.with(context).save("location_lat", "" + latitude);
        Prefs.with(context).save("location_lng", "" + longitude);
    }

    private static synchronized LatLng getSavedLatLngFromSP(Context context) {
        Log.e(TAG, "getSavedLatLngFromSP");
        // A missing key parses as "0", giving 0,0, which callers read as no saved position.
        return (new LatLng(Double.parseDouble(Prefs.with(context).getString("location_lat", "0")), Double.parseDouble(Prefs.with(context).getString("location_lng", "0"))));
    }

    private static synchronized void saveTotalDistanceToSP(Context context, double totalDistance) {
        Log.e(TAG, "saveTotalDistanceToSP");
        Prefs.with(context).save("total_distance", "" + totalDistance);
        DatabaseMM.getInstance(context).updateTotalDistance(totalDistance);
    }

    /**
     * Returns the larger of the preference value and the database value. For example, prefs 1200.5
     * and DB 1180 give 1200.5. A missing preference defaults to -1, so a non-negative DB total
     * wins.
     */
    static synchronized double getTotalDistanceFromSP(Context context) {
        Log.e(TAG, "getTotalDistanceFromSP");
        double spUpdateTotalDistance = Double.parseDouble(Prefs.with(context).getString("total_distance", "-1"));
        double dbUpdateTotalDistance = DatabaseMM.getInstance(context).getTotalDistance();
        return (spUpdateTotalDistance >= dbUpdateTotalDistance) ? spUpdateTotalDistance : dbUpdateTotalDistance;
    }

    static synchronized double getTotalHaversineDistanceFromSP(Context context) {
        Log.e(TAG, "getTotalHaversineDistanceFromSP");
        // -1 when the key has never been written.
        return (Double.parseDouble(Prefs.with(context).getString("total_haversine_distance", "-1")));
    }

    static synchronized void saveLastLocationTimeToSP(Context context, long locationTime) {
        Log.e(TAG, "saveLastLocationTimeToSP");
        Prefs.with(context).save("location_time", "" + locationTime);
    }

    static synchronized long getLastLocationTimeFromSP(Context context) {
        Log.e(TAG, "getLastLocationTimeFromSP");
        // A missing key yields the current time, so elapsed-time checks start from zero.
        return Long.parseLong(Prefs.with(context).getString("location_time", System.currentTimeMillis() + ""));
    }

    static synchronized void saveTrackingToSP(Context context, int tracking) {
        Log.e(TAG, "saveTrackingToSP");
        Prefs.with(context).save("tracking", tracking);

    }

    /**
     * Any exception while reading counts as not tracking, and the key is rewritten as 0 so later
     * reads find an int.
     */
    private static synchronized int getTrackingFromSP(Context context) {
        Log.e(TAG, "getTrackingFromSP");
        try{
            return Prefs.with(context).getInt("tracking", 0);
        }catch (Exception e){
            e.printStackTrace();
            saveTrackingToSP(context, 0);
            return 0;
        }
    }

    /**
     * A stored 1 means active, and any other stored value means inactive. Only when the key is
     * absent does it look at the older metering state in the DB or the "meteringstate" preference.
     * If either is "on", it writes tracking = 1 so later calls take the fast path.
     */
    private static synchronized boolean isMeteringStateActive(final Context context) {
        Log.e(TAG, "isMeteringStateActive");
        int tracking = getTrackingFromSP(context);
        if (1 == tracking) {
            return true;
        } else {
            if (Prefs.with(context).contains("tracking"))
                return false;
            else {
                String meteringStateDB = DatabaseMM.getInstance(context).getMeteringState();
                String meteringStatePref = Prefs.with(context).getString("meteringstate", "off");
                if ("on".equalsIgnoreCase(meteringStateDB) || "on".equalsIgnoreCase(meteringStatePref)) {
                    saveTrackingToSP(context, 1);
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * When metering is already active, for example after the process restarts mid-trip, the
     * persisted total and time are kept. Otherwise they are reset for a fresh trip: total -1, time
     * now, counter 0.
     */
    public void start() {
        Log.e(TAG, "start");
        if (!isMeteringStateActive(context)) {
            saveTrackingToSP(context, 1);
            saveTotalDistanceToSP(context, -1);
            saveLastLocationTimeToSP(context, System.currentTimeMillis());
            Prefs.with(context).save("GpsGsmDistanceCount", 0);
        }
        connectGPSListener(context);
        Log.e("GpsDistanceCalculator start", "=totalDistance=" + totalDistance);
    }

    /**
     * Persists the current position, total and time through saveData. Nothing is written while no
     * fix has been accepted.
     */
    void saveState() {
        Log.e(TAG, "saveState");
        saveData(context, lastGPSLocation, lastGoodLocationTime);
    }

    /**
     * Uses the static instance fields directly. Saving 0,0 makes the next trip's first fix a
     * starting point rather than a hop, and total -1 makes drawLocationChanged reset to 0.
     */
    public void stop() {
        Log.e(TAG, "stop");
        disconnectGPSListener();
        saveLatLngToSP(context, 0, 0);
        saveTotalDistanceToSP(context, -1);
        saveLastLocationTimeToSP(context, System.currentTimeMillis());
        saveTrackingToSP(context, 0);
        instance.totalDistance = -1;
        lastGoodLocationTime = System.currentTimeMillis();
        instance.lastGPSLocation = null;
        Log.e("stop instance=", "=" + (instance));
    }

    private void initializeGPSForegroundLocationFetcher(Context context) {
        Log.e(TAG, "initializeGPSForegroundLocationFetcher");
        // The fetcher is created once per instance. Later calls reuse the same object after it is
        // destroyed and reconnected.
        if (gpsForegroundLocationFetcher == null) {
            gpsForegroundLocationFetcher = new FusedLocationFetcherBackgroundHigh(context, LOCATION_REFRESH_INTERVAL);
        }
        initializeGpsLocationUpdate();
    }

    private void initializeGpsLocationUpdate() {
        Log.e(TAG, "initializeFusedLocationUpdate");
        if (gpsLocationUpdate == null)
            gpsLocationUpdate = new GPSLocationUpdate() {
                @Override
                public void onGPSLocationChanged(Location location) {
                    // Every raw fix is saved, including mock or inaccurate ones, before any
                    // filtering.
                    LocationUtils.saveLocation(context, location);
                    try {
                        boolean isMockLocation = LocationUtils.isMockLocation(context, location);
                        if (isMockLocation) {
                            AppManager.getInstance().showMockLocationDialog();
                        } else {
                            AppManager.getInstance().dismissMockLocationDialog();
                        }
                        // These early returns leave the method entirely, so neither the distance
                        // logic nor logLocationReceive runs for the fix.
                        if(!AppManager.getInstance().isTimeAutomatic(context))
                            return;

                        if(AppManager.getInstance().getLocationMode(context)==Constants.LocationMode.FOREGROUND_MODE)
                            return;

                        // Sent for every fix that gets this far, before the mock and accuracy
                        // filter.
                        sendLocationViaUDP(location);
                        if (!isMockLocation && location.getAccuracy() < MAX_ACCURACY) {
                            MeteringAlarmReceiver.cancelNotification(context);
                            if (lastGPSLocation != null) {
                                double displacement = MapUtils.distanceInMeters(lastGPSLocation, location);
                                // A move of 50 m or less from the last accepted fix is ignored
                                // without reconnecting, and lastGPSLocation stays put. Small steps
                                // therefore add up: fixes 30 m apart are skipped once, and the
                                // next one at 60 m is processed.
                                if (displacement > 50) {
                                    // A fix with exactly zero latitude or longitude is never
                                    // processed.
                                    if (Utils.compareDouble(location.getLatitude(), 0) != 0 && Utils.compareDouble(location.getLongitude(), 0) != 0)
                                        drawLocationChanged(location);
                                }
                            } else if (Utils.compareDouble(location.getLatitude(), 0) != 0 && Utils.compareDouble(location.getLongitude(), 0) != 0)
                                drawLocationChanged(location);
                        } else {
                            // A mock or inaccurate fix restarts the fetcher after a 5 s pause
                            // instead of being counted.
                            reconnectGPSHandler();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // Runs after the try, so the log line is written even if processing threw.
                    logLocationReceive(context, location);
                }

                @Override
                public void refreshLocationFetchers(Context context) {
                    reconnectGPSHandler();
                }
            };
    }

    /**
     * Uses one short-lived thread per fix, fire and forget. Any failure is only printed, and the
     * socket is closed in finally whether or not the send worked.
     */
    private void sendLocationViaUDP(final Location location) {
        if(!AppManager.getInstance().isUdpEnable(context))
            return;
        new Thread(){
            @Override
            public void run() {
                DatagramSocket clientSocket = null;
                try{
                    JSONObject packet = new JSONObject();
                    packet.put("lat",location.getLatitude());
                    packet.put("lng",location.getLongitude());
                    packet.put("tm_stmp",System.currentTimeMillis());
                    packet.put("acc",location.getAccuracy());
                    packet.put("alt",location.getAltitude());
                    packet.put("spd",location.getSpeed());
                    packet.put("mock",LocationUtils.isMockLocation(context,location));
                    packet.put("gps",LocationUtils.isGPSEnabled(context));
                    packet.put("net",LocationUtils.isNetworkEnabled(context));
                    packet.put("bat_lvl",Utils.getBatteryLevel(context));
                    packet.put("d_acc",1);

                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("device_type",Dependencies.getDeviceType(context));
                    jsonObject.put("fleet_id",Dependencies.getFleetId(context));
                    jsonObject.put("flag",0);
                    jsonObject.put("data",packet);
                    String message = jsonObject.toString();

                    clientSocket = new DatagramSocket();
                    // Change service address here
                    InetAddress IPAddress = InetAddress.getByName("udp.tracking-service.example");
                    byte[] sendData = message.getBytes();
                    DatagramPacket sendPacket = new DatagramPacket(sendData, message.length(), IPAddress, 8015);
                    clientSocket.send(sendPacket);
                }catch (Exception e){
                    e.printStackTrace();
                }finally {
                    if(clientSocket != null){
                        clientSocket.close();
                    }
                }
            }
        }.start();
    }

    /**
     * Debug builds only. The speed shown uses the same clock base as drawLocationChanged, so it
     * matches the value used for filtering.
     */
    private void logLocationReceive(Context context, Location location) {
        if (Config.isRelease())
            return;

        long curTime = System.currentTimeMillis();
        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH);
        Date date = new Date(curTime);
        LatLng latLngCurrent = new LatLng(location.getLatitude(), location.getLongitude());
        LatLng latlngLast = (lastGPSLocation != null) ? new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude()) : getSavedLatLngFromSP(context);

        String content = "Location receive at:" + simpleDateFormat.format(date) + " with Accuracy:" + location.getAccuracy() + " Speed: " + getSpeed(latlngLast, latLngCurrent) + "mps Distance: " + MapUtils.distanceInMeters(lastGPSLocation, location) + "\n";
        FileData data = new FileData();
        data.content = content;
        data.name = "log_location_recieve";
        data.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(data);
    }

    private void logLocationInsert() {
        if (Config.isRelease())
            return;
        long curTime = System.currentTimeMillis();
        String content = "Location insert at:" + new SimpleDateFormat("HH:mm:ss", Locale.ENGLISH).format(new Date(curTime)) + "\n";
        FileData data = new FileData();
        data.content = content;
        data.name = "log_location_insert";
        data.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(data);
    }

    /**
     * Elapsed seconds are truncated by integer division. For example, 300 m over 12.7 s gives 300
     * / 12 = 25 m/s. Under one second the speed is 0, which always passes the threshold.
     */
    private double getSpeed(LatLng latlngLast, LatLng latLngCurrent) {
        double speed;
        long timeTaken = (System.currentTimeMillis() - lastGoodLocationTime) / 1000;
        double displacement = MapUtils.distanceInMeters(latlngLast, latLngCurrent);
        if (timeTaken > 0) {
            speed = displacement / timeTaken;
        } else {
            speed = 0;
        }
        return speed;
    }

    private void logFilteredLatLng(double latitude, double longitude) {
        if (Config.isRelease())
            return;
        String content = "" + latitude + "," + longitude + "\n";
        FileData data = new FileData();
        data.content = content;
        data.name = "log_filtered_latlng";
        data.type = Constants.FileType.LOG_FILE;
        new FileWriterTask().execute(data);
    }

    /**
     * Destroys and then reconnects the same fetcher. If connect throws, the error is only printed
     * and no updates arrive until the next reconnect.
     */
    private void connectGPSListener(Context context) {
        Log.e(TAG, "connectGPSListener");
        disconnectGPSListener();
        try {
            initializeGPSForegroundLocationFetcher(context);
            gpsForegroundLocationFetcher.connect();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void disconnectGPSListener() {
        Log.e(TAG, "disconnectGPSListener");
        try {
            if (gpsForegroundLocationFetcher != null)
                gpsForegroundLocationFetcher.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Synchronized with the other distance methods so that fixes and directions results update
     * totalDistance and lastGPSLocation one at a time.
     */
    private synchronized void drawLocationChanged(Location location) {
        Log.e(TAG, "drawLocationChanged");
        try {
            LatLng latLngCurrent = new LatLng(location.getLatitude(), location.getLongitude()), latlngLast = null;
            // The sentinel marks a fresh trip: the total starts at 0, any old baseline is dropped,
            // and the speed clock restarts.
            if (Utils.compareDouble(totalDistance, -1) == 0) {
                totalDistance = 0;
                lastGPSLocation = null;
                lastGoodLocationTime = System.currentTimeMillis();
            }
            // The baseline is the last accepted fix, or else the persisted point, which is 0,0
            // after stop or on first use.
            latlngLast = (lastGPSLocation != null) ? new LatLng(lastGPSLocation.getLatitude(), lastGPSLocation.getLongitude()) : getSavedLatLngFromSP(context);
            double speed = getSpeed(latlngLast, latLngCurrent);
            // Example: last good time 10 s ago and a 500 m hop give 50 m/s, which is over 39, so
            // the fix is dropped, the fetcher restarts, and the baseline is kept.
            if (speed <= MAX_SPEED_THRESHOLD) {
                // A 0,0 baseline means there is no previous point. This fix only becomes the
                // starting point and restarts the speed clock, without adding distance.
                if (Utils.compareDouble(latlngLast.latitude, 0) != 0 && Utils.compareDouble(latlngLast.longitude, 0) != 0)
                    addLatLngPathToDistance(latlngLast, latLngCurrent, location, speed);
                else {
                    lastGoodLocationTime = System.currentTimeMillis();
                    saveData(context, lastGPSLocation, lastGoodLocationTime);
                }
                // Once past the speed check, the fix becomes the new baseline whether or not any
                // distance was added.
                lastGPSLocation = location;
                LocationUtils.saveGoodLocation(context,location);
            } else {
                reconnectGPSHandler();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
     * one. The fetcher stays off for 5 s before reconnecting.
     */
    private void reconnectGPSHandler() {
        Log.e(TAG, "reconnectGPSHandler");
        disconnectGPSListener();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                connectGPSListener(context);
            }
        }, 5000);
    }

    /**
     * The accuracy, altitude and bearing written with each row come from lastGPSLocation. That
     * field still holds the previous fix here, because drawLocationChanged updates it only after
     * this returns.
     */
    private synchronized void addLatLngPathToDistance(LatLng latLngSrc, LatLng latLngDest, Location currentLocation, double speed) {
        Log.e(TAG, "addLatLngPathToDistance");
        try {
            double displacement = MapUtils.distanceInMeters(latLngSrc, latLngDest);
            // Every hop reports its destination to the task status, whatever its length.
            AppManager.getInstance().updateTaskStatus(latLngDest);

            boolean isMockLocation = LocationUtils.isMockLocation(context, currentLocation);
            boolean isInternetEnabled = NetworkUtils.isDeviceOnline(context);
            boolean isGPSEnabled = LocationUtils.isGPSEnabled(context);
            int batteryLevel = Utils.getBatteryLevel(context);

            if (Utils.compareDouble(displacement, MAX_DISPLACEMENT_THRESHOLD) == -1) {
                // The row is inserted only if the hop was really added, so duplicate or capped
                // hops leave no path row.
                boolean pathAdded = updateTotalDistance(latLngSrc, latLngDest, displacement);
                if (pathAdded) {
                    DatabaseMM databaseMM = DatabaseMM.getInstance(context);
                    // The parent id is -1 and the two flags are 0, the same flags that
                    // updateCurrentPathItemSectionIncompleteAndGooglePath clears for long hops.
                    databaseMM.insertCurrentPathItem(-1, latLngSrc.latitude, latLngSrc.longitude, latLngDest.latitude, latLngDest.longitude, displacement, 0, 0, System.currentTimeMillis(), isMockLocation ? 1 : 0, (lastGPSLocation != null && lastGPSLocation.hasAccuracy()) ? lastGPSLocation.getAccuracy() : -1, isGPSEnabled ? 1 : 0, speed, (lastGPSLocation != null && lastGPSLocation.hasAltitude()) ? lastGPSLocation.getAltitude() : -1, isInternetEnabled ? 1 : 0, batteryLevel, lastGPSLocation != null && lastGPSLocation.hasBearing() ? lastGPSLocation.getBearing() : 0);
                    PathUploadReceiver.retrievePaths(context, false,null);
                    logLocationInsert();
                    logFilteredLatLng(latLngSrc.latitude, latLngSrc.longitude);
                }
            } else {
                // For a long hop, the row is inserted first with both flags set to 1 and no
                // distance added yet. Its rowID lets the directions result attach route segments
                // to it and clear the flags.
                DatabaseMM databaseMM = DatabaseMM.getInstance(context);
                long rowID = databaseMM.insertCurrentPathItem(-1, latLngSrc.latitude, latLngSrc.longitude, latLngDest.latitude, latLngDest.longitude, displacement, 1, 1, System.currentTimeMillis(), isMockLocation ? 1 : 0, (lastGPSLocation != null && lastGPSLocation.hasAccuracy()) ? lastGPSLocation.getAccuracy() : -1, isGPSEnabled ? 1 : 0, speed, (lastGPSLocation != null && lastGPSLocation.hasAltitude()) ? lastGPSLocation.getAltitude() : -1, isInternetEnabled ? 1 : 0, batteryLevel, lastGPSLocation != null && lastGPSLocation.hasBearing() ? lastGPSLocation.getBearing() : 0);
                callGoogleDirectionsAPI(latLngSrc, latLngDest, displacement, currentLocation, rowID);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Accepts only distances strictly between 0 and 20001 m, skips hops already in
     * deltaLatLngPairs, and stops adding once the total reaches 200001 m. For example, a total of
     * 1000 and a 120 m hop give 1120, restart the speed clock and persist the new total.
     */
    private synchronized boolean updateTotalDistance(LatLng latLngSrc, LatLng latLngDest, double displacementDuringPath) {
        Log.e(TAG, "updateTotalDistance");
        boolean pathAdded = false;
        if(displacementDuringPath>0 && displacementDuringPath<20001) {
            LatLngPair latLngPair = new LatLngPair(latLngSrc, latLngDest, displacementDuringPath);
            if (deltaLatLngPairs == null)
                deltaLatLngPairs = new ArrayList<LatLngPair>();
            if (!deltaLatLngPairs.contains(latLngPair) && totalDistance < 2 * MAX_DISPLACEMENT_THRESHOLD * 500 + 1) {
                totalDistance += displacementDuringPath;
                deltaLatLngPairs.add(latLngPair);
                pathAdded = true;
                lastGoodLocationTime = System.currentTimeMillis();
                saveData(context, lastGPSLocation, lastGoodLocationTime);
            }
        }
        return pathAdded;
    }

    /**
     * contains relies on DirectionsAsyncTask.equals, which matches on a shared source or a shared
     * destination. A request overlapping a pending one is therefore not sent, and its row keeps
     * the flags it was inserted with.
     */
    private synchronized void callGoogleDirectionsAPI(LatLng latLngSrc, LatLng latLngDest, double displacement, Location currentLocation, long rowID) {
        Log.e(TAG, "callGoogleDirectionsAPI");
        if (directionsAsyncTasks == null)
            directionsAsyncTasks = new ArrayList<DirectionsAsyncTask>();
        DirectionsAsyncTask directionsAsyncTask = new DirectionsAsyncTask(latLngSrc, latLngDest, displacement, currentLocation, rowID);
        if (!directionsAsyncTasks.contains(directionsAsyncTask)) {
            directionsAsyncTasks.add(directionsAsyncTask);
            directionsAsyncTask.execute();
        }
    }

    private synchronized void updateGAPIDistance(String result, double displacementToCompare, LatLng thisLatLngSrc, LatLng thisLatLngDest, long rowID) {
        Log.e(TAG, "updateGAPIDistance");
        // Starts at MAX_VALUE so that a non-OK status fails the ratio check below and falls back
        // to the straight-line distance.
        double distanceOfPath = Double.MAX_VALUE;
        try {
            JSONObject jsonObject = new JSONObject(result);
            if ("OK".equalsIgnoreCase(jsonObject.getString("status"))) {
                JSONArray routeArray = jsonObject.getJSONArray("routes");
                JSONObject routes = routeArray.getJSONObject(0);
                JSONArray legs = routes.getJSONArray("legs");
                JSONObject leg = legs.getJSONObject(0);
                JSONObject legDistance = leg.getJSONObject("distance");
                distanceOfPath = legDistance.getDouble("value");
            }

            Log.e(TAG, "distanceOfPath:" + distanceOfPath);
            Log.e(TAG, "displacementToCompare:" + displacementToCompare);
            Log.e(TAG, "comaprisoin:" + Utils.compareDouble(distanceOfPath, (1.5 * displacementToCompare)));

            // A route longer than 1.5 times the straight line is rejected through the catch block.
            // With 400 m straight, a 650 m route is over 600, so 400 is added. A 550 m route is
            // accepted and 550 is added.
            if (Utils.compareDouble(distanceOfPath, (1.5 * displacementToCompare)) > 0)
                throw new Exception();

            // If the route distance was not added because of a duplicate or the cap, no segment
            // rows are written and the parent row keeps its flags.
            boolean pathAdded = updateTotalDistance(thisLatLngSrc, thisLatLngDest, distanceOfPath);
            if (!pathAdded)
                return;

            JSONArray routeArray = jsonObject.getJSONArray("routes");
            JSONObject routes = routeArray.getJSONObject(0);
            JSONObject overviewPolylines = routes.getJSONObject("overview_polyline");
            String encodedString = overviewPolylines.getString("points");
            // The decoded route points are saved as child rows under rowID, one per consecutive
            // pair, with fixed values in place of per-fix readings.
            List<LatLng> list = MapUtils.decodeDirectionsPolyline(encodedString);
            PolylineOptions polylineOptions = new PolylineOptions();
            // Stops at size - 1 because each step pairs point i with point i + 1. A list with
            // fewer than two points inserts nothing but still marks the row complete.
            for (int i = 0; i < list.size() - 1; i++) {
                LatLng src = list.get(i);
                LatLng dest = list.get(i + 1);
                polylineOptions.add(new LatLng(src.latitude, src.longitude), new LatLng(dest.latitude, dest.longitude));

                boolean isInternetEnabled = NetworkUtils.isDeviceOnline(context);
                boolean isGPSEnabled = LocationUtils.isGPSEnabled(context);
                int batteryLevel = Utils.getBatteryLevel(context);
                DatabaseMM databaseMM = DatabaseMM.getInstance(context);
                databaseMM.insertCurrentPathItem(rowID, src.latitude, src.longitude, dest.latitude, dest.longitude, MapUtils.distanceInMeters(src, dest), 0, 0, System.currentTimeMillis(), 0, 10, isGPSEnabled ? 1 : 0, 14, 10, isInternetEnabled ? 1 : 0, batteryLevel, (lastGPSLocation != null && lastGPSLocation.hasBearing()) ? lastGPSLocation.getBearing() : 0);
                logFilteredLatLng(src.latitude, src.longitude);

            }
            // Marks the parent row's section complete only after all its segments are inserted.
            DatabaseMM.getInstance(context).updateCurrentPathItemSectionIncomplete(rowID, 0);
            PathUploadReceiver.retrievePaths(context, false,null);
            logLocationInsert();
        } catch (Exception e) {
            e.printStackTrace();
            boolean pathAdded = updateTotalDistance(thisLatLngSrc, thisLatLngDest, displacementToCompare);
            if (pathAdded) {
                DatabaseMM databaseMM = DatabaseMM.getInstance(context);
                databaseMM.updateCurrentPathItemSectionIncompleteAndGooglePath(rowID, 0, 0);
                PathUploadReceiver.retrievePaths(context, false, null);
            }
        }
    }

    /**
     * Does nothing without a fix. If the persisted total is larger than the in-memory one, the
     * in-memory total adopts it and nothing is written. For example, 800 in memory and 950 stored
     * give 950. Otherwise the in-memory total is saved.
     */
    private void saveData(Context context, Location location, long lastLocationTime) {
        Log.e(TAG, "saveData");
        if (location != null) {
            saveLatLngToSP(context, location.getLatitude(), location.getLongitude());
            double updateTotalDistanceDB = GpsDistanceCalculator.getTotalDistanceFromSP(context);
            if (totalDistance < updateTotalDistanceDB)
                totalDistance = updateTotalDistanceDB;
            else
                saveTotalDistanceToSP(context, totalDistance);
            GpsDistanceCalculator.saveLastLocationTimeToSP(context, lastLocationTime);
        }
    }

    /**
     * A single directions lookup for one long hop. The URL is built on the calling thread, the
     * fetch runs in the background, and the result is applied on the main thread.
     */
    private class DirectionsAsyncTask extends AsyncTask<Void, Void, String> {

        LatLng source;
        LatLng destination;
        double displacementToCompare;
        String url;
        Location currentLocation;
        long rowID;

        DirectionsAsyncTask(LatLng source, LatLng destination, double displacementToCompare, Location currentLocation, long rowID) {
            Log.e(TAG, "DirectionsAsycTask");
            this.source = source;
            this.destination = destination;
            url = MapUtils.makeDirectionUrl(context, source, destination);
            this.displacementToCompare = displacementToCompare;
            this.currentLocation = currentLocation;
            this.rowID = rowID;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(Void... params) {
            // Returns the raw response text, and a null result is handled in onPostExecute.
            return new HttpRequester().getJSONFromUrl(url);
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                Log.e(TAG, "Directions url:" + url);
                Log.e(TAG, "Directions url:" + url);
                updateGAPIDistance(result, displacementToCompare, source, destination, rowID);
            } else {
                PathUploadReceiver.retrievePaths(context, false,null);
            }
            // Removed whether or not it succeeded, so a later hop with the same endpoints can be
            // requested again.
            directionsAsyncTasks.remove(this);
        }

        @Override
        public boolean equals(Object other) {
            try {
                DirectionsAsyncTask otherDirAsynctask = (DirectionsAsyncTask) other;
                if(Utils.compareDouble(otherDirAsynctask.source.latitude,this.source.latitude) == 0 && Utils.compareDouble(otherDirAsynctask.source.longitude,this.source.longitude) == 0
                        || Utils.compareDouble(otherDirAsynctask.destination.latitude,this.destination.latitude) == 0 && Utils.compareDouble(otherDirAsynctask.destination.longitude,this.destination.longitude) == 0)
                    return true;

            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
    }
}
