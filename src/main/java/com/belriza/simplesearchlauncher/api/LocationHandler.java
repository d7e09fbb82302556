package com.belriza.simplesearchlauncher.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Map;

public class LocationHandler implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        LocationListener {

    private static final String TAG = LocationHandler.class.getSimpleName();

    private static final int MILLIS_PER_MIN = 60000;

    /**
     * 30 × 60,000 = 1,800,000 ms (30 min). This is the default interval and also the longest
     * interval ever requested.
     */
    private static final int LOCATION_REFRESH_LIMIT_WORK = 30 * MILLIS_PER_MIN;

    private static LocationHandler instance;

    private final Context context;

    private final SharedPreferences preferences;

    // The clients with an interest in location, mapped to their requested update interval
    private Map<Object, Integer> mLocationClients;

    // The last known location for the system.
    private Location mLastLocation;

    // The current location request parameters
    private LocationRequest mLocationRequest;

    // The current connection to google play services
    private GoogleApiClient mGoogleApi;

    // Time of the last location refresh
    private long mLastLocationRefresh;

    // Simple state tracker to see if we are cleared to request updates
    private boolean mReceivingUpdates;

    // Number of failed attempts to connect to google play services
    private int mConnectionFailures;

    /**
     * Created in the constructor, so it is bound to the looper of the thread that first calls
     * init. handleReconnect posts its retries there.
     */
    private Handler mHandler;

    /**
     * Only the first call's context is kept; later calls do nothing. A null context throws only
     * when the instance is actually being created.
     */
    public static synchronized void init(final Context context) {
        if (instance == null) {
            if (context == null) {
                throw new IllegalArgumentException("Context must be provided.");
            }
            instance = new LocationHandler(context);
        }
    }

    public static synchronized LocationHandler getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Instance must be initialized before trying to use.");
        }
        return instance;
    }

    private LocationHandler(final Context context) {
        this.context = context;

        // The no-argument Handler constructor needs a Looper on the calling thread.
        mHandler = new Handler();
        preferences = context.getSharedPreferences("com.miletix.smartlauncher.prefs",
                Context.MODE_PRIVATE);

        mLocationClients = new HashMap<Object, Integer>();

        mGoogleApi = new GoogleApiClient.Builder(context)
                .addApi(LocationServices.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY);
    }

    /**
     * Convenience registration: the caller is registered for location updates
     * at the default interval.
     *
     * @param client An object that is interested in location updates.
     */
    public void acquireLocation(Object client) {
        acquireLocation(client, LOCATION_REFRESH_LIMIT_WORK);
    }

    /**
     * Accepts a custom interval for location updates and a client. Clients are
     * their own location stakeholders so they can be identified to prevent
     * multiple requests from the same consumer and to allow the service to
     * shutdown when all clients are dismissed.
     *
     * @param client
     * @param interval
     */
    public void acquireLocation(final Object client, final int interval) {
        // Clients are map keys, so registering the same client again replaces its interval. If
        // updates are already running, requestUpdates does nothing, so a shorter interval is not
        // applied until updates restart.
        mLocationClients.put(client, interval);

        // makes sure that updates are enabled after registering
        requestUpdates();
    }

    /**
     * Remove a particular consumer from the list of users. When the list of
     * consumers is empty the updates on the geolocation are stopped.
     *
     * @param client
     */
    public void releaseLocation(Object client) {
        // Removing an unknown client has no effect. Updates stop only when the last client is
        // gone; otherwise the interval already in use stays.
        mLocationClients.remove(client);
        if (mLocationClients.size() == 0) {
            stopUpdates();
        }
    }

    /**
     * Checks to see if location information is available and returns the state
     * of it.
     *
     * @return True if location information is available.
     */
    public boolean isLocationInfoAvailable() {
        final Location location = getCurrentLocation();
        // A fix at exactly (0, 0) counts as no location.
        return location != null && (location.getLatitude() != 0 || location.getLongitude() != 0);
    }

    /**
     * A simple accessor to get the current location. The in-memory location is
     * refreshed from the fused location provider first, if possible.
     *
     * @return The last known location. It may be slightly out of date, but it
     * should be good enough for most app practices that do not do GPS
     * tracking.
     */
    public Location getCurrentLocation() {
        updateCurrentLocation();
        return mLastLocation;
    }

    /**
     * Refreshes the in-memory location with the last location known to the
     * fused location provider.
     */
    public synchronized void updateCurrentLocation() {
        if (hasLocationPermission()) {
            // connect() is asynchronous, so an early call usually finds no connection yet and
            // leaves mLastLocation unchanged, possibly null.
            connectToGms();
            if (mGoogleApi.isConnected()) {
                final Location location = LocationServices.FusedLocationApi.getLastLocation(mGoogleApi);
                if (location != null) {
                    mLastLocation = location;
                    mLastLocationRefresh = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Starts regular location updates at the smallest interval requested by
     * the registered clients.
     */
    protected synchronized void requestUpdates() {
        if (hasLocationPermission()) {
            // first get into the connected
            connectToGms();

            // The flag prevents a second registration while updates are already running.
            if (mGoogleApi.isConnected() && !mReceivingUpdates) {
                // determine the frequency of updates
                int minRefresh = LOCATION_REFRESH_LIMIT_WORK;
                for (final Integer value : mLocationClients.values()) {
                    if (value != null && value < minRefresh) {
                        minRefresh = value;
                    }
                }

                updateCurrentLocation();

                Log.i(TAG, "Requesting Location Updates");
                mLocationRequest.setInterval(minRefresh);
                // The fastest interval is never above one minute, and never above the interval
                // itself.
                mLocationRequest.setFastestInterval(Math.min(minRefresh, MILLIS_PER_MIN));
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApi, mLocationRequest, this);
                mReceivingUpdates = true;
            }
        }
    }

    /**
     * Stops the regular location updates.
     */
    protected synchronized void stopUpdates() {
        // When not connected, nothing is removed and the flag stays set.
        if (mReceivingUpdates && mGoogleApi.isConnected()) {
            Log.i(TAG, "Stopping Location Updates");
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApi, this);
            mReceivingUpdates = false;
        }
    }

    private boolean hasLocationPermission() {
        // Either fine or coarse permission is enough.
        return ContextCompat.checkSelfPermission(context,
                android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ContextCompat.checkSelfPermission(context,
                        android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Given a location represented by double latitude and longitude, we will
     * attempt to get the distance from this local in meters. If location
     * services is not turned on or if location information is unavailable this
     * will return -1.
     *
     * @param latitude
     * @param longitude
     * @return The distance in meters from the current location. -1 if location
     * service are off or unavailable.
     */
    public double getDistanceFromHere(double latitude, double longitude) {
        double distance = -1;
        // A target of (0, 0) is treated as unknown and gives -1, as does having no current
        // location.
        if (!(latitude == 0 && longitude == 0)) {
            final Location location = getCurrentLocation();
            if (location != null) {
                distance = calculateDistance(location.getLatitude(), location.getLongitude(), latitude,
                        longitude);
            }
        }
        return distance;
    }

    public String getNetworkCountryIso() {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // The ISO country code of the network the device is registered on, in lowercase; it can be
        // empty.
        return telephonyManager.getNetworkCountryIso();
    }

    /**
     * This static method will calculate the distance between two GPS
     * coordinates.
     *
     * @param latitude1
     * @param longitude1
     * @param latitude2
     * @param longitude2
     * @return Distance in meters between the 2 points
     */
    public static double calculateDistance(double latitude1, double longitude1, double latitude2,
                                           double longitude2) {
        final double earthRadius = 6371000; // meters
        double dLat = Math.toRadians(latitude1 - latitude2);
        double dLng = Math.toRadians(longitude1 - longitude2);
        // Haversine formula on a 6,371 km sphere. Two points one degree of latitude apart give
        // about 111,195 m.
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) + Math.cos(Math.toRadians(latitude2))
                * Math.cos(Math.toRadians(latitude1)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
        double dist = earthRadius * c;
        return dist;
    }

    public static String convertToMilesString(double distance) {
        // Uses 1609.34 m per mile. "#.#" keeps at most one decimal and drops ".0": 2414 m gives
        // "1.5", 1609.34 m gives "1", and the -1 from getDistanceFromHere gives "-0".
        double miles = distance / 1609.34;
        DecimalFormat df = new DecimalFormat("#.#");
        return df.format(miles);
    }

    protected synchronized void connectToGms() {
        // Starts a connection only when none is open or pending. The failure count is reset once a
        // connection succeeds.
        if (!mGoogleApi.isConnected() && !mGoogleApi.isConnecting()) {
            mGoogleApi.connect();
        }
    }

    protected void handleReconnect() {
        // Counts the failure and schedules another connection attempt 10 s later while the count
        // is at most 10.
        if (++mConnectionFailures <= 10) {
            mHandler.postDelayed(new Runnable() {
                public void run() {
                    connectToGms();
                }
            }, 10000);
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        mLastLocation = location;
        mLastLocationRefresh = System.currentTimeMillis();
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        // Clears the flag so requestUpdates registers on this connection. This also happens when
        // no clients are registered, and then uses the 30-minute default.
        mReceivingUpdates = false;
        mConnectionFailures = 0;
        requestUpdates();
    }

    @Override
    public void onConnectionSuspended(int cause) {
        handleReconnect();
    }

    @Override
    public void onConnectionFailed(final ConnectionResult result) {
        handleReconnect();
    }
}
