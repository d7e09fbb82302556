// Stand-in for Google Maps' GoogleMap (play-services-maps). No map tiles are served here: this map
// keeps its camera (a Web Mercator view of 256 dp tiles over its MapView, shifted by its padding)
// and its markers, which its MapView draws and finds under taps.
package com.google.android.gms.maps;

import android.graphics.Point;
import android.graphics.PointF;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap implements Marker.Owner {

    static final float MIN_ZOOM = 2f;
    static final float MAX_ZOOM = 21f;

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    public interface OnMapClickListener {
        void onMapClick(LatLng latLng);
    }

    public interface OnCameraChangeListener {
        void onCameraChange(CameraPosition position);
    }

    public interface CancelableCallback {
        void onFinish();
    }

    private final MapView mView;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private final List<Marker> mMarkers = new ArrayList<>();
    private final UiSettings mUiSettings = new UiSettings();
    private CameraPosition mCamera = new CameraPosition(new LatLng(0, 0), MIN_ZOOM);
    private int mPadLeft, mPadTop, mPadRight, mPadBottom;
    private boolean mMyLocationEnabled;
    private OnMarkerClickListener mMarkerClickListener;
    private OnMapClickListener mMapClickListener;
    private OnCameraChangeListener mCameraChangeListener;

    GoogleMap(MapView view) {
        mView = view;
    }

    // --- camera

    public CameraPosition getCameraPosition() {
        return mCamera;
    }

    public void moveCamera(CameraUpdate update) {
        setCamera(update.mMove.apply(this));
    }

    public void animateCamera(CameraUpdate update) {
        animateCamera(update, 0, null);
    }

    /** The move is made at once; the callback hears of its end on the main thread. */
    public void animateCamera(CameraUpdate update, int durationMs, final CancelableCallback callback) {
        moveCamera(update);
        if (callback != null) {
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    callback.onFinish();
                }
            });
        }
    }

    void setCamera(CameraPosition camera) {
        mCamera = new CameraPosition(camera.target, Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, camera.zoom)));
        mView.invalidate();
        final CameraPosition changed = mCamera;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                if (mCameraChangeListener != null) {
                    mCameraChangeListener.onCameraChange(changed);
                }
            }
        });
    }

    public Projection getProjection() {
        // This Projection reads the map's current camera on each call, so it follows later moves.
        // Google Maps' projection is a snapshot taken when it is got.
        return new Projection(this);
    }

    public void setPadding(int left, int top, int right, int bottom) {
        mPadLeft = left;
        mPadTop = top;
        mPadRight = right;
        mPadBottom = bottom;
    }

    // --- markers

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(this, options);
        mMarkers.add(marker);
        mView.invalidate();
        return marker;
    }

    List<Marker> getMarkers() {
        return mMarkers;
    }

    @Override
    public void onMarkerChanged(Marker marker) {
        mView.invalidate();
    }

    @Override
    public void onMarkerRemoved(Marker marker) {
        mMarkers.remove(marker);
        mView.invalidate();
    }

    // --- settings and listeners

    public UiSettings getUiSettings() {
        // The view draws no controls and reads none of these settings.
        return mUiSettings;
    }

    public void setMyLocationEnabled(boolean enabled) {
        // Only stored: nothing draws a location dot or button, and no permission is checked.
        // Google Maps throws SecurityException without location permission.
        mMyLocationEnabled = enabled;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        mMarkerClickListener = listener;
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mMapClickListener = listener;
    }

    public void setOnCameraChangeListener(OnCameraChangeListener listener) {
        mCameraChangeListener = listener;
    }

    /** A tap on the view: the topmost marker under it is clicked, else the map. */
    void onTap(float x, float y) {
        Marker hit = mView.markerAt(x, y);
        if (hit != null) {
            if (mMarkerClickListener == null || !mMarkerClickListener.onMarkerClick(hit)) {
                hit.showInfoWindow();
                animateCamera(CameraUpdateFactory.newLatLng(hit.getPosition()));
            }
        } else if (mMapClickListener != null) {
            mMapClickListener.onMapClick(fromScreen(x, y));
        }
    }

    // --- projection

    float density() {
        return mView.getResources().getDisplayMetrics().density;
    }

    int viewWidth() {
        return mView.getWidth();
    }

    int viewHeight() {
        return mView.getHeight();
    }

    int viewportWidth() {
        return Math.max(0, mView.getWidth() - mPadLeft - mPadRight);
    }

    int viewportHeight() {
        return Math.max(0, mView.getHeight() - mPadTop - mPadBottom);
    }

    private PointF screenCenter() {
        return new PointF(mPadLeft + viewportWidth() / 2f, mPadTop + viewportHeight() / 2f);
    }

    Point toScreen(LatLng position) {
        PointF p = toWorld(position, mCamera.zoom, density());
        PointF c = toWorld(mCamera.target, mCamera.zoom, density());
        PointF center = screenCenter();
        return new Point(Math.round(p.x - c.x + center.x), Math.round(p.y - c.y + center.y));
    }

    LatLng fromScreen(float x, float y) {
        PointF c = toWorld(mCamera.target, mCamera.zoom, density());
        PointF center = screenCenter();
        return fromWorld(c.x + x - center.x, c.y + y - center.y, mCamera.zoom, density());
    }

    static PointF toWorld(LatLng position, float zoom, float density) {
        double size = 256.0 * density * Math.pow(2, zoom);
        double sin = Math.sin(Math.toRadians(Math.max(-85.05113, Math.min(85.05113, position.latitude))));
        double x = (position.longitude + 180.0) / 360.0 * size;
        double y = (0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI)) * size;
        return new PointF((float) x, (float) y);
    }

    static LatLng fromWorld(double x, double y, float zoom, float density) {
        double size = 256.0 * density * Math.pow(2, zoom);
        double lng = x / size * 360.0 - 180.0;
        double lat = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / size))));
        return new LatLng(lat, lng);
    }
}
