/*
 * Turns on high-accuracy location settings if needed, then waits briefly for one fresh location,
 * and finishes without any transition. onCreate builds a GoogleApiClient and checks the settings.
 * A satisfied check or an unavailable change finishes at once, while a required change shows the
 * system resolution dialog under request code 0. If the user accepts, onActivityResult asks
 * LocationHandler to refresh, requests fused updates and posts a 15-second timeout. The first
 * update or the timeout runs mFinishRunnable, which calls cleanUp and then finish; cleanUp also
 * runs on every pause.
 */
package com.belriza.simplesearchlauncher.activity;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentSender;
import android.location.Location;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentActivity;
import android.view.View;

import butterknife.ButterKnife;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.zenui.theme.launcher.asus.R;

import timber.log.Timber;

/**
 * Handles turning on location, and requesting a location update. Makes no promises about whether or
 * not it gets a location.
 */
public class LocationEnableActivity extends FragmentActivity {

    /**
     * Built in handleLocationTurnOn with enableAutoManage, so its connection follows this
     * activity's lifecycle; cleanUp touches it only while it is connected.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * The same high-accuracy request is used for the settings check and for the later
     * requestLocationUpdates call, so both ask for the same accuracy.
     */
    private LocationRequest mLocationRequest;

    /**
     * Single exit path for the settings result, the dialog result, the listener and the timeout.
     * cleanUp runs first so the delayed post and the location listener don't outlive the activity.
     */
    private final Runnable mFinishRunnable = new Runnable() {
        @Override
        public void run() {
            cleanUp();
            finish();
        }
    };

    /**
     * Takes mFinishRunnable in a field initializer, so it must stay declared after that field or
     * the forward reference does not compile.
     */
    private final LocationUpdateListener mLocationListener = new LocationUpdateListener(mFinishRunnable);

    private Handler mHandler;

    /**
     * Works even when nothing was registered: removeCallbacks on an unposted runnable does
     * nothing, and the connection check skips the fused call. mHandler must already be set by
     * onCreate.
     */
    private void cleanUp() {
        Timber.d("cleanUp");
        mHandler.removeCallbacks(mFinishRunnable);
        if (mGoogleApiClient != null && mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, mLocationListener);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Zero enter and exit animations, matching finish, so the activity appears and disappears
        // without a transition.
        overridePendingTransition(0, 0);
        setContentView(R.layout.location_enable_activity);
        // Created before handleLocationTurnOn so the timeout post and cleanUp both use this
        // handler on the creating thread.
        mHandler = new Handler();
        handleLocationTurnOn();
    }

    private void handleLocationTurnOn() {
        Timber.d("handleLocationTurnOn");
        // The builder gets the application context while enableAutoManage ties the connection to
        // this activity; no connection-failure listener is given.
        mGoogleApiClient = new GoogleApiClient.Builder(getApplicationContext()).
                enableAutoManage(this, null).
                addApi(LocationServices.API).
                build();

        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.
                Builder().
                addLocationRequest(mLocationRequest);
        // Asks whether the current device settings satisfy mLocationRequest; the answer arrives
        // asynchronously in onResult below.
        PendingResult<LocationSettingsResult> result = LocationServices.SettingsApi.
                checkLocationSettings(mGoogleApiClient, builder.build());
        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                Timber.d("onResult: %s", status.getStatusMessage());
                // Status codes other than these three match no case and leave the activity open.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // All good, stop.
                        mFinishRunnable.run();
                        break;
                    // The request code 0 passed here is the same 0 matched in onActivityResult, so
                    // changing one requires changing the other.
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        try {
                            // Show the dialog by calling startResolutionForResult(), and check the result
                            // in onActivityResult().
                            status.startResolutionForResult(
                                    LocationEnableActivity.this,
                                    0);
                        } catch (IntentSender.SendIntentException e) {
                            // Whatever, stop here.
                            mFinishRunnable.run();
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        // Whatever, stop here.
                        mFinishRunnable.run();
                        break;
                }
            }
        });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Timber.d("onActivityResult: %d %d", requestCode, resultCode);
        // Results with any other request code are ignored and leave the activity open.
        switch (requestCode) {
            // Request code passed to startResolutionForResult()
            case 0:
                handleTurnOnLocationResponse(resultCode);
                break;
        }
    }

    /**
     * OK shows the progress bar, refreshes LocationHandler once straight away, then waits for a
     * fused update with a 15000 ms (15-second) timeout. Cancel and every other result code finish
     * at once.
     */
    private void handleTurnOnLocationResponse(int resultCode) {
        switch (resultCode) {
            case Activity.RESULT_OK:
                // All required changes were successfully made
                ButterKnife.findById(this, R.id.progress_bar).setVisibility(View.VISIBLE);

                // Requested before fused updates start; the listener calls it again when the first
                // fix arrives.
                LocationHandler.getInstance().updateCurrentLocation();

                Timber.d("Requesting location udpates");
                LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest,
                        mLocationListener);

                // Give up if no location arrives in time
                mHandler.postDelayed(mFinishRunnable, 15000);
                break;
            // RESULT_CANCELED falls into default, so a dismissed dialog and unknown codes share
            // the finish path.
            case Activity.RESULT_CANCELED:
            default:
                mFinishRunnable.run();
                break;
        }
    }

    @Override
    public void finish() {
        // overridePendingTransition applies to the transition started by the preceding finish
        // call, so it has to follow super.finish().
        super.finish();
        overridePendingTransition(0, 0);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Each pause cancels the timeout and the location updates without finishing the activity.
        cleanUp();
    }

    /**
     * Static, so it holds no implicit reference to the activity; it keeps only the finish runnable
     * passed in.
     */
    private static final class LocationUpdateListener implements LocationListener {

        private Runnable mRunnable;

        private LocationUpdateListener(Runnable finishRunnable) {
            mRunnable = finishRunnable;
        }

        @Override
        public void onLocationChanged(Location location) {
            Timber.d("Received a location update");
            LocationHandler.getInstance().updateCurrentLocation();
            // Finishes after the first update and then drops the runnable reference.
            mRunnable.run();
            mRunnable = null;
        }
    }
}
