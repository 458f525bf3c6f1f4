/* Stand-in for Google Maps GoogleMap (com.google.android.gms.maps): Google Play services, which draws the real map, is absent here. This map draws nothing but its style's base colour, and keeps its markers, polylines, style, settings and camera, really moves the camera on moveCamera/animateCamera and calls the camera listeners and callbacks on the main thread; a drag on the map view pans the camera and a tap is a map click. */
package com.google.android.gms.maps;

import android.content.res.Resources;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MapStyleOptions;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

    public static final int MAP_TYPE_NONE = 0;
    public static final int MAP_TYPE_NORMAL = 1;
    public static final int MAP_TYPE_SATELLITE = 2;
    public static final int MAP_TYPE_TERRAIN = 3;
    public static final int MAP_TYPE_HYBRID = 4;

    public interface CancelableCallback {
        void onFinish();

        void onCancel();
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnCameraMoveStartedListener {
        int REASON_GESTURE = 1;
        int REASON_API_ANIMATION = 2;
        int REASON_DEVELOPER_ANIMATION = 3;

        void onCameraMoveStarted(int reason);
    }

    public interface OnCameraMoveListener {
        void onCameraMove();
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    /** @deprecated as in the library; use the move/idle listeners. */
    @Deprecated
    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    private final SupportMapFragment fragment;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final UiSettings uiSettings = new UiSettings();
    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private CameraPosition cameraPosition = new CameraPosition(new LatLng(0, 0), CameraUpdateFactory.MIN_ZOOM, 0f, 0f);
    private MapStyleOptions mapStyle;
    private int mapType = MAP_TYPE_NORMAL;
    private boolean myLocationEnabled;
    private boolean trafficEnabled;
    private int nextId;

    private OnMapClickListener onMapClickListener;
    private OnMarkerClickListener onMarkerClickListener;
    private OnCameraMoveStartedListener onCameraMoveStartedListener;
    private OnCameraMoveListener onCameraMoveListener;
    private OnCameraIdleListener onCameraIdleListener;
    private OnCameraChangeListener onCameraChangeListener;

    /** The running camera move; a newer move replaces (and cancels) it. */
    private Object currentMove;
    private CancelableCallback pendingCallback;
    private boolean gestureMoved;

    GoogleMap(SupportMapFragment fragment) {
        this.fragment = fragment;
    }

    public final UiSettings getUiSettings() {
        return uiSettings;
    }

    public final CameraPosition getCameraPosition() {
        return cameraPosition;
    }

    public final void moveCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update) {
        changeCamera(update, null);
    }

    public final void animateCamera(CameraUpdate update, CancelableCallback callback) {
        changeCamera(update, callback);
    }

    /**
     * The camera takes its new position at once; the listeners and the callback follow on the
     * main thread. A move that starts before an earlier one has finished cancels the earlier
     * callback.
     */
    private void changeCamera(CameraUpdate update, final CancelableCallback callback) {
        CancelableCallback superseded = pendingCallback;
        pendingCallback = null;
        if (superseded != null) {
            superseded.onCancel();
        }
        cameraPosition = update.apply(cameraPosition, mapWidth(), mapHeight(), density());
        final Object move = new Object();
        currentMove = move;
        pendingCallback = callback;
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (onCameraMoveStartedListener != null) {
                    onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_DEVELOPER_ANIMATION);
                }
                if (onCameraMoveListener != null) {
                    onCameraMoveListener.onCameraMove();
                }
                if (currentMove != move) {
                    return;
                }
                if (onCameraChangeListener != null) {
                    onCameraChangeListener.onCameraChange(cameraPosition);
                }
                if (callback != null && pendingCallback == callback) {
                    pendingCallback = null;
                    callback.onFinish();
                }
                if (currentMove == move && onCameraIdleListener != null) {
                    onCameraIdleListener.onCameraIdle();
                }
            }
        });
    }

    /** A finger went down on the map view. */
    void onGestureStart() {
        gestureMoved = false;
    }

    /**
     * The finger moved by (dx, dy) pixels: the map follows it, i.e. the camera moves the other
     * way, as a drag does on the real map.
     */
    void onGestureScroll(float dx, float dy) {
        CancelableCallback superseded = pendingCallback;
        pendingCallback = null;
        currentMove = null;
        if (superseded != null) {
            superseded.onCancel();
        }
        if (!gestureMoved) {
            gestureMoved = true;
            if (onCameraMoveStartedListener != null) {
                onCameraMoveStartedListener.onCameraMoveStarted(OnCameraMoveStartedListener.REASON_GESTURE);
            }
        }
        cameraPosition = CameraUpdateFactory.scrollBy(-dx, -dy).apply(cameraPosition, mapWidth(), mapHeight(), density());
        if (onCameraMoveListener != null) {
            onCameraMoveListener.onCameraMove();
        }
    }

    /**
     * The finger was lifted at (x, y): a drag ends with the camera idle, a tap without movement
     * is a click on the point under the finger.
     */
    void onGestureEnd(float x, float y) {
        if (gestureMoved) {
            gestureMoved = false;
            if (onCameraChangeListener != null) {
                onCameraChangeListener.onCameraChange(cameraPosition);
            }
            if (onCameraIdleListener != null) {
                onCameraIdleListener.onCameraIdle();
            }
        } else if (onMapClickListener != null) {
            CameraPosition atPoint = CameraUpdateFactory.scrollBy(x - mapWidth() / 2f, y - mapHeight() / 2f)
                    .apply(cameraPosition, mapWidth(), mapHeight(), density());
            onMapClickListener.onMapClick(atPoint.target);
        }
    }

    public final Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker("m" + (nextId++), options, new Marker.Owner() {
            @Override
            public void onMarkerRemoved(Marker marker) {
                markers.remove(marker);
            }
        });
        markers.add(marker);
        return marker;
    }

    public final Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline("pl" + (nextId++), options, new Polyline.Owner() {
            @Override
            public void onPolylineRemoved(Polyline polyline) {
                polylines.remove(polyline);
            }
        });
        polylines.add(polyline);
        return polyline;
    }

    /** Removes every marker and polyline. */
    public final void clear() {
        markers.clear();
        polylines.clear();
    }

    /**
     * Sets the style, or the default style for null. The map's plain view takes the style's base
     * geometry colour (what text over the map is coloured for), or none for the default style.
     *
     * @return false when the style JSON cannot be parsed (the style is then left unchanged)
     */
    public final boolean setMapStyle(MapStyleOptions style) {
        Integer base = null;
        if (style != null) {
            try {
                JSONArray rules = new JSONArray(style.getJson());
                for (int i = 0; i < rules.length(); i++) {
                    JSONObject rule = rules.getJSONObject(i);
                    if (rule.has("featureType") || !"geometry".equals(rule.optString("elementType"))) continue;
                    JSONArray stylers = rule.optJSONArray("stylers");
                    for (int j = 0; stylers != null && j < stylers.length(); j++) {
                        if (stylers.getJSONObject(j).has("color")) base = Color.parseColor(stylers.getJSONObject(j).getString("color"));
                    }
                }
            } catch (JSONException | IllegalArgumentException e) {
                android.util.Log.e("GoogleMap", "Failed to parse map style: " + e.getMessage());
                return false;
            }
        }
        mapStyle = style;
        if (mapView() != null) {
            if (base == null) mapView().setBackground(null);
            else mapView().setBackgroundColor(base);
        }
        return true;
    }

    public final void setMapType(int type) {
        mapType = type;
    }

    public final void setMyLocationEnabled(boolean enabled) {
        myLocationEnabled = enabled;
    }

    public final void setTrafficEnabled(boolean enabled) {
        trafficEnabled = enabled;
    }

    public final void setOnMapClickListener(OnMapClickListener listener) {
        onMapClickListener = listener;
    }

    public final void setOnMarkerClickListener(OnMarkerClickListener listener) {
        onMarkerClickListener = listener;
    }

    public final void setOnCameraMoveStartedListener(OnCameraMoveStartedListener listener) {
        onCameraMoveStartedListener = listener;
    }

    public final void setOnCameraIdleListener(OnCameraIdleListener listener) {
        onCameraIdleListener = listener;
    }

    private View mapView() {
        return fragment == null ? null : fragment.getView();
    }

    private DisplayMetrics metrics() {
        if (fragment != null && fragment.getContext() != null) {
            return fragment.getContext().getResources().getDisplayMetrics();
        }
        return Resources.getSystem().getDisplayMetrics();
    }

    private int mapWidth() {
        View view = mapView();
        return view != null && view.getWidth() > 0 ? view.getWidth() : metrics().widthPixels;
    }

    private int mapHeight() {
        View view = mapView();
        return view != null && view.getHeight() > 0 ? view.getHeight() : metrics().heightPixels;
    }

    private float density() {
        return metrics().density;
    }
}
