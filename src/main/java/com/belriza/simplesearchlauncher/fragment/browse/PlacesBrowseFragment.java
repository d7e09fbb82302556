/*
 * Shows place search results as numbered markers on a map, with a list that slides up over the map
 * and can be swapped for a map-only mode. Loading runs through loadNextEntities, which checks
 * network, location permission and location settings before the base class loads; each result
 * batch reaches onItemsLoaded, which adds one marker per place. Taps, flings and marker clicks
 * switch modes through showRecyclerView and hideRecyclerView, which shift the camera by
 * mapCenterOffset and move the list and button springs, while updateGoogleMapPadding keeps the map
 * padding matched to what covers it. Each camera change is compared with the bounds and zoom of
 * the last search to decide whether to offer the refresh button, and that button runs
 * searchMapBounds, which searches the visible area. The mIsAdjustingMapPosition flag marks camera
 * moves the code starts itself, so the next camera change resets the search baseline instead of
 * counting as user movement.
 */
package com.belriza.simplesearchlauncher.fragment.browse;

import android.Manifest;
import android.animation.Animator;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.content.ContextCompat;
import android.text.TextUtils;
import android.util.Pair;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewPropertyAnimator;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.ButterKnife;

import com.alronia.jigsaw.components.content.DialogComponent;
import com.facebook.drawee.view.SimpleDraweeView;
import com.facebook.rebound.SimpleSpringListener;
import com.facebook.rebound.Spring;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.belriza.recyclerview.widget.LinearLayoutManager;
import com.belriza.recyclerview.widget.RecyclerView;
import com.belriza.recyclerview.widget.SpringRecyclerView;
import com.belriza.simplesearchlauncher.activity.LocationEnableActivity;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;
import com.belriza.simplesearchlauncher.animator.SlideInUpAnimator;
import com.belriza.simplesearchlauncher.api.LocationHandler;
import com.belriza.simplesearchlauncher.fragment.LauncherStackableFragment;
import com.belriza.simplesearchlauncher.fragment.browse.filter.BrowseFilterFragment;
import com.belriza.simplesearchlauncher.fragment.browse.filter.PlaceBrowseFilterFragment;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.PlaceEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.filters.BaseFilter;
import com.belriza.simplesearchlauncher.model.itemdata.filters.PlaceFilter;
import com.belriza.simplesearchlauncher.model.managers.PlaceEntityManager;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.view.OldEmptyViewHolder;
import com.belriza.simplesearchlauncher.view.PlaceRatingContainer;
import com.miletix.smartlauncher.LauncherApplication;
import com.miletix.smartlauncher.Utilities;
import com.zenui.theme.launcher.asus.R;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.inject.Inject;

import timber.log.Timber;

/**
 * Receives the map through onMapReady after getMapAsync is called in onViewCreated; until then
 * mGoogleMap is null and most map work is skipped.
 */
public class PlacesBrowseFragment extends BrowseFragment implements OnMapReadyCallback {

    /**
     * A host activity that implements this shares its client, and the fragment then leaves
     * connecting and disconnecting to the host; otherwise onActivityCreated builds a client that
     * this fragment owns.
     */
    public interface GoogleApiProvider {
        GoogleApiClient getGoogleApiClient();
    }

    private static final String TAG = PlacesBrowseFragment.class.getSimpleName();

    private MapView mMapView;
    private GoogleMap mGoogleMap;

    private View mListViewButton;
    @Deprecated
    private View mRedoSearchButton;

    /**
     * Refresh control whose size follows mRefreshSearchButtonSpringScale: 0 collapses it and 1
     * shows it at full size.
     */
    private ImageView mRefreshSearchButton;
    private Spring mRefreshSearchButtonSpringScale;

    /**
     * Zoom and visible bounds captured by updateLastSearchMapInfo when a search result arrives;
     * mapPositionsChanged measures drift against them, and a zoom of 0 means no baseline yet.
     */
    private float mLastSearchMapZoom;
    /**
     * Last zoom seen by handleMapCameraMove, kept only so that zoom-change events carry the old
     * and new levels; 0 means none seen yet.
     */
    private float mLastRealMapZoom;
    private LatLngBounds mLastSearchMapBounds;

    /**
     * Set when an error arrives while getView() is null, so onViewCreated can show the error
     * dialog once the view exists.
     */
    private boolean mPendingPlanError;
    private boolean mPendingLocationError;

    private View mButtonsContainer;

    private ImageView mMyLocationButton;

    /**
     * Padding last passed to GoogleMap.setPadding; scrollCameraBy uses half of each value to
     * correct its scroll for the padded viewport.
     */
    private int topMapPadding = 0;
    private int bottomMapPadding = 0;
    /**
     * A third of the screen height, for example 640 px on a 1920 px screen; it is the least height
     * of the spacer row and sets the band the camera centers on in list mode.
     */
    private int mPeekSize;
    private int mItemHeight;

    /**
     * Pixel padding kept around the places when the camera is fitted to them in
     * centerMapForCurrentPlaces.
     */
    private int mSpacer;

    /**
     * Vertical spring for the buttons container: 0 shows the whole container, the redo button's
     * height leaves only the list button, and the container's own height hides it.
     */
    private Spring mButtonSpringY;

    /**
     * Links each marker on the map to its place; clearMarkers removes every key from the map and
     * empties this, and marker taps look places up here.
     */
    private Map<Marker, PlaceEntityData> mMarkers = new HashMap<>();
    /**
     * Set just before a camera move the code starts while the map is still at its last search
     * position; handleMapCameraMove consumes it on the next change and moves the baseline there
     * instead of offering a new search.
     */
    private boolean mIsAdjustingMapPosition;

    /**
     * Pixels between the center of the whole view and the center of the peek band, set in
     * onMapReady; list mode scrolls the camera by it and map mode scrolls it back.
     */
    private float mapCenterOffset;
    /**
     * Height of the spacer row above the list, written as a side effect of
     * getItemViewHeightForViewType(0) and subtracted in updateGoogleMapPadding.
     */
    private int mTopEmptySpaceHeight;
    /**
     * Card for one place shown above the buttons in map mode, or null when none is shown.
     */
    private View mShownEntity;

    private PlacesBrowseMarkerGenerator mMarkerGenerator;

    private AnalyticsHandler mAnalyticsHandler;
    /**
     * True while a gesture that began on the spacer row is being passed to the map or side
     * buttons; it is cleared on up or cancel.
     */
    private boolean mMapInterceptingTouch = false;
    /**
     * True in list mode and false in map mode; only hideRecyclerView and showRecyclerView change
     * it, and only when the map exists.
     */
    private boolean mShowingRecyclerView = true;

    /**
     * Area of the last refresh search; once set, applyFilter writes it into every PlaceFilter, so
     * filters picked later keep the searched area.
     */
    private SearchBoundsInfo mSearchBoundsInfo;
    private ImageView mCloseButton;

    /**
     * Run once at the next onResume and then dropped.
     */
    private Runnable mOnResumeRunnable;
    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;
    private ViewGroup mSideButtons;
    /**
     * True when this fragment built the client itself and therefore connects it in onStart and
     * disconnects it in onStop.
     */
    private boolean mIsManagingGoogleApiClient = false;
    /**
     * Records that LocationEnableActivity was started for the current failing settings check, so a
     * second failure shows the permission dialog instead of starting it again.
     */
    private boolean mLocationEnableShown = false;

    @Inject
    PlaceEntityManager mPlaceEntityManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        mAnalyticsHandler = AnalyticsHandler.getInstance();
        mAnalyticsHandler.logEvent("ev_browse_view_open", new AnalyticsHandler.EventProp().add("browse_type", "place"));
        super.onCreate(savedInstanceState);
        // Injection fills mPlaceEntityManager, so it is not set before this call.
        LauncherApplication.getInjector(getContext()).getLauncherAppComponent().inject(this);
        // For example, heightPixels 1920 gives a peek size of 640.
        mPeekSize = getResources().getDisplayMetrics().heightPixels / 3;
        mItemHeight = getResources().getDimensionPixelSize(R.dimen.browse_item_places_height);
        mSpacer = getResources().getDimensionPixelSize(R.dimen.places_map_padding);
        mMarkerGenerator = new PlacesBrowseMarkerGenerator(getContext());

        // The result is ignored here; if the error can be resolved, a dialog is shown and closing
        // it pops the back stack, which leaves this screen.
        checkPlayServices();
    }

    // Check to see if Google Play services APK is available before interacting with the maps API.
    private boolean checkPlayServices() {
        boolean available = false;
        GoogleApiAvailability apiAvailability = GoogleApiAvailability.getInstance();
        int resultCode = apiAvailability.isGooglePlayServicesAvailable(getContext());
        // An error the user cannot resolve shows nothing and only returns false.
        if (resultCode != ConnectionResult.SUCCESS) {
            if (apiAvailability.isUserResolvableError(resultCode)) {
                Dialog dialog = apiAvailability.getErrorDialog(getActivity(), resultCode, 0);
                dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // Dismissing the dialog in any way, whether or not the error was resolved,
                        // pops the fragment back stack.
                        getActivity().getSupportFragmentManager().popBackStack();
                    }
                });
                dialog.show();
            }
        }
        else {
            available = true;
        }
        return available;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_browse_places, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Change animations are turned off, so items that are rebound do not cross-fade.
        getRecyclerView().setItemAnimator(new SlideInUpAnimator());
        getRecyclerView().setLayoutManager(new LinearLayoutManager(getActivity()));
        getRecyclerView().getItemAnimator().setSupportsChangeAnimations(false);
        // The spacer row at position 0 is see-through and lies over the map, so gestures that
        // start on it go to the side buttons or the map instead of scrolling the list.
        getRecyclerView().addOnItemTouchListener(new RecyclerView.OnItemTouchListener() {
            @Override
            public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
                boolean intercept = false;
                if (rv.getAdapter() != null && rv.getChildCount() > 0) {
                    // Only ACTION_DOWN decides who owns the gesture; later events follow that
                    // choice until up or cancel.
                    if (e.getAction() == MotionEvent.ACTION_DOWN) {
                        View touchedView = rv.findChildViewUnder(e.getX(), e.getY());
                        int tappedPosition = rv.getChildAdapterPosition(touchedView);
                        mMapInterceptingTouch = (tappedPosition == 0);
                    }

                    if (mMapInterceptingTouch) {
                        // The down event is passed on here because onTouchEvent is only called for
                        // events after intercept has returned true.
                        onTouchEvent(rv, e);
                    }

                    if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                        mMapInterceptingTouch = false;
                    }
                    intercept = mMapInterceptingTouch;
                } else {
                    mMapInterceptingTouch = false;
                }

                return intercept;
            }

            // Scratch arrays reused for every event, so dispatching does not allocate each time.
            int[] coord = new int[2];
            int[] sideCoord = new int[2];
            @Override
            public void onTouchEvent(RecyclerView rv, MotionEvent e) {
                // A copy is offset and sent on, so the original event keeps the RecyclerView's own
                // coordinates.
                MotionEvent temp = MotionEvent.obtain(e);
                coord[0] = 0;
                coord[1] = 0;
                sideCoord[0] = 0;
                sideCoord[1] = 0;
                // Converts from RecyclerView to root coordinates and then into side-button
                // coordinates; with the list at (0,200) and the buttons at (900,300), a touch at
                // (950,150) becomes (950,350) and then (50,50).
                Utilities.getDescendantCoordRelativeToParent(rv, getView(), coord, true);
                Utilities.getDescendantCoordRelativeToParent(mSideButtons, getView(), sideCoord, true);
                temp.offsetLocation(coord[0], coord[1]);
                temp.offsetLocation(-sideCoord[0], -sideCoord[1]);
                // The side buttons get the event first; only when they do not consume it does the
                // map get it, in root coordinates.
                boolean buttonTouch = mSideButtons.dispatchTouchEvent(temp);
                temp.recycle();
                if (!buttonTouch) {
                    temp = MotionEvent.obtain(e);
                    temp.offsetLocation(coord[0], coord[1]);
                    mMapView.dispatchTouchEvent(temp);
                    temp.recycle();
                }

                if (e.getAction() == MotionEvent.ACTION_UP || e.getAction() == MotionEvent.ACTION_CANCEL) {
                    mMapInterceptingTouch = false;
                }
            }
        });

        // The search view's close button serves as the filter button, and its icon shows whether a
        // filter is active.
        mCloseButton = (ImageView) getSearchView().findViewById(com.alronia.jigsaw.R.id.search_close_btn);
        updateCloseButtonIcon();
        getSearchView().findViewById(com.alronia.jigsaw.R.id.search_close_btn).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BrowseFilterFragment f = PlaceBrowseFilterFragment.createInstance(getFilter());
                // Request code 100 tags the filter screen's result for the base class.
                f.setRequestCode(100);
                pushStackFragment(f);

                mAnalyticsHandler.logEvent("ev_browse_place_filter_button", null);
            }
        });

        mSideButtons = (ViewGroup) getView().findViewById(R.id.side_buttons);

        mMyLocationButton = (ImageView) getView().findViewById(R.id.my_location_button);
        // Without fine location permission when the view is built, the button stays hidden;
        // nothing here shows it again after permission is granted.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            mMyLocationButton.setVisibility(View.GONE);
        }
        mMyLocationButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mGoogleMap != null) {
                    // When no fix is known, the user sees a toast and LocationHandler is asked to
                    // refresh, so a later tap may succeed.
                    Location loc = getCurrentLocation();
                    if (loc != null) {
                        mGoogleMap.animateCamera(CameraUpdateFactory.newLatLng(new LatLng(loc.getLatitude(), loc.getLongitude())));
                    } else {
                        Toast.makeText(mWrappedContext, R.string.no_location_msg, Toast.LENGTH_LONG).show();
                        LocationHandler.getInstance().updateCurrentLocation();
                    }
                }
            }
        });

        // The fade-in runs only on first creation, not when state is restored.
        if (savedInstanceState == null) {
            mMyLocationButton.setAlpha(0f);
            mMyLocationButton.animate().alpha(1f);
        }

        mRefreshSearchButton = (ImageView) getView().findViewById(R.id.refresh_button);
        mRefreshSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                searchMapBounds();
            }
        });
        // Rubber-band spring for the refresh button; handleMapCameraMove and onInitialLoad set its
        // end value to 1 or 0.
        mRefreshSearchButtonSpringScale = getSpringSystem().createSpring();
        mRefreshSearchButtonSpringScale.setSpringConfig(RUBBERBANDING_CONFIG);
        mRefreshSearchButtonSpringScale.addListener(new SimpleSpringListener() {

            @Override
            public void onSpringUpdate(Spring spring) {
                // Clamping at 0 stops spring overshoot from giving a negative scale, and below
                // 0.01 the button is made INVISIBLE so it no longer takes taps.
                mRefreshSearchButton.setScaleX(Math.max(0f, (float) spring.getCurrentValue()));
                mRefreshSearchButton.setScaleY(Math.max(0f, (float) spring.getCurrentValue()));
                if (spring.getCurrentValue() < 0.01f) {
                    mRefreshSearchButton.setVisibility(View.INVISIBLE);
                } else {
                    mRefreshSearchButton.setVisibility(View.VISIBLE);
                }
            }
        });
        // Starts collapsed and hidden until the map moves far enough from the last search.
        mRefreshSearchButtonSpringScale.setCurrentValue(0f);

        if (savedInstanceState == null) {
            mRefreshSearchButton.setAlpha(0f);
            mRefreshSearchButton.animate().alpha(1f);
        }

        // MapView needs its lifecycle passed on by hand; the bundle stored under "mapData" in
        // onSaveInstanceState is returned to it here.
        mMapView = (MapView) getView().findViewById(R.id.map_view);
        Bundle mapData = null;
        if (savedInstanceState != null) {
            mapData = savedInstanceState.getBundle("mapData");
        }
        mMapView.onCreate(mapData);
        // onMapReady runs later, once the map is loaded.
        mMapView.getMapAsync(this);

        if (savedInstanceState == null) {
            mMapView.setAlpha(0f);
            mMapView.animate().alpha(1f);
        }

        mListViewButton = getView().findViewById(R.id.list_view_button);
        mListViewButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showRecyclerView(true);

                mAnalyticsHandler.logEvent("ev_browse_place_show_list_button", null);
            }
        });

        mRedoSearchButton = getView().findViewById(R.id.redo_search_button);
        // The list button stays shown while the visible area is searched.
        mRedoSearchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showListViewOnlyButton(true);
                searchMapBounds();
            }
        });

        mButtonsContainer = getView().findViewById(R.id.buttons_container);

        // The buttons cover the bottom of the map, so each spring frame recomputes the map
        // padding.
        mButtonSpringY = createSpringYForView(mButtonsContainer);
        mButtonSpringY.addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                updateGoogleMapPadding();
            }
        });

        // Runs once after the first layout, when the container's height is known, and places the
        // spring at that height without animation so the buttons start hidden.
        mButtonsContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                mButtonsContainer.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                mButtonSpringY.setCurrentValue(mButtonsContainer.getHeight());
            }
        });
        // Errors raised while the view was missing are shown now that it exists.
        if (mPendingPlanError) {
            mPendingPlanError = false;
            onPlanError();
        }

        if (mPendingLocationError) {
            mPendingLocationError = false;
            onLocationError();
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        // Whether the client comes from the host decides mIsManagingGoogleApiClient and so whether
        // onStart and onStop connect it.
        if (getActivity() instanceof GoogleApiProvider) {
            GoogleApiProvider p = (GoogleApiProvider)getActivity();
            mGoogleApiClient = p.getGoogleApiClient();
            mIsManagingGoogleApiClient = false;
        } else {
            // Create an instance of GoogleAPIClient.
            mGoogleApiClient = new GoogleApiClient.Builder(getContext())
                    .addApi(LocationServices.API)
                    .build();
            mIsManagingGoogleApiClient = true;
        }
        // High-accuracy request, used only to ask Play services whether location settings meet it
        // in checkLocation.
        mLocationRequest = new LocationRequest();
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);

        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart() {
        super.onStart();

        // A client from the host is not connected here, since the host manages it.
        if (mIsManagingGoogleApiClient) {
            mGoogleApiClient.connect();
        }
        // Each acquire here is matched by releaseLocation in onStop, which is how LocationHandler
        // learns this fragment wants updates.
        LocationHandler.getInstance().acquireLocation(this);
    }

    @Override
    public void onStop() {
        super.onStop();

        if (mIsManagingGoogleApiClient) {
            mGoogleApiClient.disconnect();
        }
        LocationHandler.getInstance().releaseLocation(this);
    }

    @Override
    protected void onPlanError() {
        super.onPlanError();

        // Once data has loaded, a failure only shows a toast; on a first-load failure the list is
        // replaced by a retry dialog.
        if (mHasLoadedDataOnce) {
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(mWrappedContext, R.string.no_network_msg, Toast.LENGTH_LONG).show();
                    }
                });

            }
        } else {
            // Posted to the UI thread because it changes views.
            Runnable r = new Runnable() {
                @Override
                public void run() {

                    View v = getView();
                    if (v == null) {
                        // If the view is gone, the error is deferred and shown by onViewCreated.
                        mPendingPlanError = true;
                        return;
                    }

                    View listContainer = v.findViewById(R.id.inset_container);
                    listContainer.setVisibility(View.INVISIBLE);

                    // The dialog container is emptied first, so repeated errors never stack
                    // dialogs.
                    final ViewGroup confabContainer = ButterKnife.findById(v, R.id.confab_container);

                    confabContainer.removeAllViews();
                    confabContainer.setVisibility(View.VISIBLE);

                    Activity a = getActivity();
                    if (a != null) {
                        // The retry button hides the dialog, shows the list again and restarts the
                        // whole load chain through loadNextEntities.
                        View confab = new DialogComponent()
                                .setTextResource(R.string.confab_generic_error_text)
                                .setSubtextResource(R.string.confab_generic_error_subtext)
                                .setPositiveButtonTextResource(R.string.confab_generic_error_button)
                                .setPositiveButtonListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        confabContainer.setVisibility(View.GONE);
                                        confabContainer.removeView(v);

                                        listContainer.setVisibility(View.VISIBLE);

                                        loadNextEntities();
                                    }
                                })
                                .setBackgroundResource(R.color.evie_bluish_gray)
                                .inflate(mWrappedContext, confabContainer, false);

                        confabContainer.addView(confab);
                    }

                }
            };

            // With no activity attached, nothing is shown and no deferred flag is set.
            Activity a = getActivity();
            if (a != null) {
                a.runOnUiThread(r);
            }
        }
    }

    @Override
    protected void loadNextEntities() {
        // Checks run in order: network, then fine location permission, then location settings;
        // with no network the plan error wins even if permission is also missing.
        ConnectivityManager cm = (ConnectivityManager)getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        boolean isConnected = activeNetwork != null &&
                activeNetwork.isConnectedOrConnecting();

        if (!isConnected) {
            onPlanError();
        } else {
            if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                onLocationError();
            } else {
                checkLocation();
            }
        }
    }

    private void checkLocation() {
        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder()
                .addLocationRequest(mLocationRequest);

        // Asks Play services, through mGoogleApiClient, whether the current settings meet the
        // high-accuracy request; the answer comes back in the callback.
        PendingResult<LocationSettingsResult> result =
                LocationServices.SettingsApi.checkLocationSettings(mGoogleApiClient, builder.build());

        result.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            @Override
            public void onResult(LocationSettingsResult result) {
                final Status status = result.getStatus();
                Timber.d("onResult: %s", status.getStatusMessage());
                // The first status other than SUCCESS opens LocationEnableActivity. Its result
                // comes back through onActivityResult, which runs the whole check again; a second
                // failure shows the location dialog instead.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        // Cleared on success so that a later failure will start
                        // LocationEnableActivity again.
                        mLocationEnableShown = false;
                        // Calls the base loader directly; calling this class's override would run
                        // all the checks again.
                        PlacesBrowseFragment.super.loadNextEntities();
                        break;
                    default:
                        if (!mLocationEnableShown) {
                            mLocationEnableShown = true;
                            Intent i = new Intent(getContext(), LocationEnableActivity.class);
                            startActivityForResult(i, 0);
                        } else {
                            onLocationError();
                        }
                        break;
                }
            }
        });
    }

    private void onLocationError() {
        // Same deferral as in onPlanError: with no view, mPendingLocationError is set and
        // onViewCreated shows the dialog.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                View v = getView();
                if (v == null) {
                    mPendingLocationError = true;
                    return;
                }

                View listContainer = v.findViewById(R.id.inset_container);
                listContainer.setVisibility(View.INVISIBLE);

                final ViewGroup confabContainer = ButterKnife.findById(v, R.id.confab_container);

                confabContainer.removeAllViews();
                confabContainer.setVisibility(View.VISIBLE);

                Resources res = getResources();
                new DialogComponent()
                        .setImage(R.drawable.location_permission_avatar)
                        .setTextResource(R.string.dialog_location_permission_text)
                        .setSubtext(String.format(res.getString(R.string.dialog_location_permission_subtext), res.getString(com.alronia.jigsaw.R.string.app_name)))
                        .setPositiveButtonTextResource(R.string.dialog_location_permission_button)
                        .setPositiveButtonListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Request code 0 is the code onRequestPermissionsResult looks for.
                                requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 0);
                            }
                        })
                        .setBackgroundResource(R.color.evie_bluish_gray)
                        .inflate(confabContainer);

            }
        };

        Activity a = getActivity();
        if (a != null) {
            a.runOnUiThread(r);
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Only the first grant result is checked; on denial or another code the permission dialog
        // stays up.
        if (requestCode == 0 && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            View v = getView();
            if (v != null) {
                View listContainer = v.findViewById(R.id.inset_container);
                listContainer.setVisibility(View.VISIBLE);

                final ViewGroup confabContainer = ButterKnife.findById(v, R.id.confab_container);
                confabContainer.removeAllViews();
                confabContainer.setVisibility(View.INVISIBLE);
            }
            // After the grant, the dialog is cleared and LocationEnableActivity is started; its
            // result comes back through onActivityResult, which reloads.
            Intent i = new Intent(getContext(), LocationEnableActivity.class);
            startActivityForResult(i, 0);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Every activity result, whatever its code, runs the full load chain again, so settings
        // and permission are checked anew.
        loadNextEntities();
    }

    @Override
    public void onResume() {
        AnalyticsHandler.getInstance().setGoogleAnalyticsScreen(getClass().getSimpleName());
        super.onResume();

        // Null until onViewCreated, so early lifecycle calls skip the map.
        if (mMapView != null) {
            mMapView.onResume();
        }
        if (mOnResumeRunnable != null) {
            mOnResumeRunnable.run();
            mOnResumeRunnable = null;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The map's state goes in its own bundle under "mapData", which onViewCreated reads back.
        if (mMapView != null) {
            Bundle mapViewBundle = new Bundle();
            mMapView.onSaveInstanceState(mapViewBundle);
            outState.putBundle("mapData", mapViewBundle);
        }
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onPause() {
        super.onPause();

        if (mMapView != null) {
            mMapView.onPause();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        if (mMapView != null) {
            mMapView.onDestroy();
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();

        if (mMapView != null) {
            mMapView.onLowMemory();
        }
    }

    @Override
    protected BrowseAdapter createAdapter() {
        return new PlacesAdapter();
    }

    @Override
    protected int findLastVisibleItemPosition() {
        // The cast depends on the LinearLayoutManager set in onViewCreated.
        LinearLayoutManager linearLayoutManager = (LinearLayoutManager) mRecyclerView.getLayoutManager();
        return linearLayoutManager.findLastVisibleItemPosition();
    }

    @Override
    protected void applyFilter(BaseFilter f) {
        // Once an area search has run, its bounds are written into the filter; filters without
        // such bounds are logged to analytics instead.
        if (mSearchBoundsInfo != null) {
            if (f instanceof PlaceFilter){
                PlaceFilter pf = (PlaceFilter)f;
                pf.setBoundsLeftLongitude(mSearchBoundsInfo.leftLongitude);
                pf.setBoundsTopLatitude(mSearchBoundsInfo.topLatitude);
                pf.setBoundsRightLongitude(mSearchBoundsInfo.rightLongitude);
                pf.setBoundsBottomLatitude(mSearchBoundsInfo.bottomLatitude);
            }
        } else {
            if (f instanceof PlaceFilter) {
                logFilterAnalytics((PlaceFilter)f);
            }
        }

        super.applyFilter(f);
        // Old markers are removed; markers for the new results come through onItemsLoaded.
        clearMarkers();
        updateCloseButtonIcon();
    }

    @Override
    protected void onItemsLoaded(List<ListItem> cleanedList) {
        // Without a map yet, no markers are added here; onMapReady adds markers for every loaded
        // item once the map arrives.
        if (mGoogleMap != null) {
            for (ListItem listItem : cleanedList) {
                if (listItem != null && listItem.baseEntityData != null) {
                    placeMarker(listItem.baseEntityData);
                }
            }
        }
    }

    private void logFilterAnalytics(PlaceFilter f) {
        boolean priceTier1 = false;
        boolean priceTier2 = false;
        boolean priceTier3 = false;
        boolean priceTier4 = false;

        // Only tiers 1 to 4 set a flag, and repeats do nothing more; for example [2,4] logs
        // price_2 and price_4 as true and the other two as false.
        int[] priceTiers = f.getPriceTiers();
        if (priceTiers != null && priceTiers.length > 0) {
            for (int i = 0; i < f.getPriceTiers().length; i++) {
                int pt = priceTiers[i];
                if (pt == 1) {
                    priceTier1 = true;
                } else if (pt == 2) {
                    priceTier2 = true;
                } else if (pt == 3) {
                    priceTier3 = true;
                } else if (pt == 4) {
                    priceTier4 = true;
                }
            }
        }

        mAnalyticsHandler.logEvent("ev_browse_place_apply_filter", new AnalyticsHandler.EventProp()
                .add("filter_open_now", f.getIsOpenNow())
                .add("filter_delivery", f.getHasDelivery())
                .add("filter_reservations", f.getTakesReservations())
                .add("filter_free_wifi", f.getHasFreeWiFi())
                .add("filter_price_1", priceTier1)
                .add("filter_price_2", priceTier2)
                .add("filter_price_3", priceTier3)
                .add("filter_price_4", priceTier4));
    }

    private void updateCloseButtonIcon() {
        if (mFilter != null && mFilter.isActive()) {
            mCloseButton.setImageResource(R.drawable.homescreen_filter_active_icon);
        } else {
            mCloseButton.setImageResource(R.drawable.homescreen_filter_icon);
        }
    }

    private void searchMapBounds() {
        if (mGoogleMap != null) {
            // The visible region's southwest and northeast corners give left=sw longitude, top=ne
            // latitude, right=ne longitude and bottom=sw latitude.
            LatLngBounds bounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            LatLng ne = bounds.northeast;
            LatLng sw = bounds.southwest;

            final float currentMapZoom = mGoogleMap.getCameraPosition().zoom;

            if (mSearchBoundsInfo == null) {
                mSearchBoundsInfo = new SearchBoundsInfo();
            }
            mSearchBoundsInfo.setBounds(sw.longitude, ne.latitude, ne.longitude, sw.latitude);

            // The current place filter is copied so its other criteria stay and only the bounds
            // change.
            PlaceFilter f = new PlaceFilter();
            if (mFilter != null && mFilter instanceof PlaceFilter) {
                f.copyFrom((PlaceFilter)mFilter);
            }
            f.setBoundsLeftLongitude(sw.longitude);
            f.setBoundsTopLatitude(ne.latitude);
            f.setBoundsRightLongitude(ne.longitude);
            f.setBoundsBottomLatitude(sw.latitude);

            // applyFilter writes the same bounds again from mSearchBoundsInfo and skips filter
            // analytics, since the bounds are set.
            applyFilter(f);

            mAnalyticsHandler.logEvent("ev_browse_place_redo_search_area", new AnalyticsHandler.EventProp().add("map_zoom_level", currentMapZoom));
        }
    }

    private void clearMarkers() {
        if (mMarkers != null) {
            for (Marker m : mMarkers.keySet()) {
                m.remove();
            }
            mMarkers.clear();
        }
    }

    private void placeMarker(BaseEntityData baseEntityData) {
        if (baseEntityData instanceof PlaceEntityData) {
            PlaceEntityData entityData = (PlaceEntityData)baseEntityData;
            LatLng markerPosition = new LatLng(entityData.getLatitude(), entityData.getLongitude());

            // The label is the place's list position counted from 1, so position 0 shows "1"; a
            // place not in the list gets an empty label.
            String positionString = "";
            int position = getItemPosition(baseEntityData);
            if (position >= 0) {
                positionString += position + 1;
            }

            // The generator returns two icons per label, and both are kept in the marker's tag:
            // showSingleEntity gives the chosen marker the first and the others the second, and
            // resetMarkers restores the first.
            Pair<Bitmap, Bitmap> bitmapPair = mMarkerGenerator.makeIcon(positionString);
            Pair<BitmapDescriptor, BitmapDescriptor> markerPair = new Pair<>(BitmapDescriptorFactory.fromBitmap(bitmapPair.first), BitmapDescriptorFactory.fromBitmap(bitmapPair.second));

            Marker marker = mGoogleMap.addMarker(new MarkerOptions()
                    .position(markerPosition)
                    .icon(markerPair.first)
            );
            marker.setTag(markerPair);
            // Earlier places draw above later ones: position 0 gets 1000, position 4 gets 996, and
            // a place not found (-1) gets 1001.
            marker.setZIndex(1000 - position);
            mMarkers.put(marker, entityData);
        }
    }

    @Override
    protected void onInitialLoad() {
        // The new results become the search baseline, so the refresh button collapses.
        updateLastSearchMapInfo();
        mRefreshSearchButtonSpringScale.setEndValue(0d);

        if (mGoogleMap != null) {
            updateGoogleMapPadding();
            // The camera is fitted to the places only when no filter is set; after an area search
            // it stays where the user left it.
            if (mFilter == null) {
                centerMapForCurrentPlaces();
            }
        }
    }

    private void updateLastSearchMapInfo() {
        if (mGoogleMap != null) {
            mLastSearchMapBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            mLastSearchMapZoom = mGoogleMap.getCameraPosition().zoom;
            mLastRealMapZoom = mGoogleMap.getCameraPosition().zoom;
        }
    }

    private void centerMapForCurrentPlaces() {
        if (getActivity() != null) {
            if (mGoogleMap != null) {
                BrowseAdapter adapter = (BrowseAdapter) getRecyclerView().getAdapter();
                if (adapter != null && adapter.getItemCount() != 0) {
                    int placesCount = 0;
                    LatLngBounds.Builder builder = new LatLngBounds.Builder();
                    // Only the first five places are used, and rows that are not places, such as
                    // the spacer and loader, are skipped.
                    for (int i = 0; placesCount < 5 && i < adapter.getItemCount(); i++) {
                        BaseEntityData entityData = null;
                        ListItem listItem = adapter.getItem(i);
                        if (listItem != null) {
                            entityData = listItem.baseEntityData;
                        }

                        if (entityData != null && entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE) {
                            PlaceEntityData placeEntityData = (PlaceEntityData)entityData;
                            LatLng position = new LatLng(placeEntityData.getLatitude(), placeEntityData.getLongitude());
                            builder.include(position);
                            placesCount++;

                        }
                    }

                    if (placesCount != 0) {
                        LatLngBounds bounds = builder.build();
                        if (mGoogleMap != null) {
                            // If the map has not drifted from the last search, this fit counts as
                            // a move made by the code, and the next camera change resets the
                            // baseline.
                            if (!mapPositionsChanged()) {
                                mIsAdjustingMapPosition = true;
                            }
                            mGoogleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(bounds, mSpacer));
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onMapReady(GoogleMap googleMap) {
        mGoogleMap = googleMap;

        // The location dot is drawn only with fine location permission; the map's built-in button
        // is turned off because this screen has its own.
        if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            googleMap.setMyLocationEnabled(true);
        }
        googleMap.getUiSettings().setMyLocationButtonEnabled(false);

        if (getActivity() != null) {
            // For example, no top padding, a search bar ending at 150 and a peek size of 640 give
            // a band center of 470; in a 1920 px view the center is 960, so the offset is 490.
            int topMargin = getInsetContainer().getPaddingTop();
            int top = topMargin + getOnFragmentInteractionListener().getSearchBarBounds().bottom;
            int center = top + (mPeekSize / 2);
            int viewCenter = getView().getHeight() / 2;
            mapCenterOffset = viewCenter - center;

            Location currentLocation = getCurrentLocation();
            if (currentLocation != null) {
                // Zooms to the user at level 12, then scrolls so that the point shows higher up,
                // in the band above the list.
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(currentLocation.getLatitude(), currentLocation.getLongitude()), 12f));
                googleMap.moveCamera(scrollCameraBy(mapCenterOffset));
            } else {
                // With no known location, the camera shows center_of_us at zoom 3.
                LatLng center_of_us = new LatLng(35.6069412, -97.600565);
                googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(center_of_us, 3f));
            }
        }

        // Computes mTopEmptySpaceHeight as a side effect.
        if (mTopEmptySpaceHeight == 0 && getRecyclerView() != null && getRecyclerView().getAdapter() != null) {
            BrowseAdapter adapter = (BrowseAdapter) getRecyclerView().getAdapter();
            adapter.getItemViewHeightForPosition(0);
        }

        // Padding is applied now that the map exists, and again whenever the list spring moves.
        updateGoogleMapPadding();

        getRecyclerSpringY().addListener(new SimpleSpringListener() {
            @Override
            public void onSpringUpdate(Spring spring) {
                updateGoogleMapPadding();
            }
        });

        // Results loaded before the map was ready get their markers and camera fit here.
        if (hasLoadedData()) {
            BrowseAdapter adapter = (BrowseAdapter) getRecyclerView().getAdapter();
            final int itemCount = adapter.getItemCount();
            for (int i = 0; i < itemCount; i++) {
                BaseEntityData entityData = null;
                ListItem listItem = adapter.getItem(i);
                if (listItem != null) {
                    entityData = listItem.baseEntityData;
                }

                if (entityData != null) {
                    placeMarker(entityData);
                }
            }
            centerMapForCurrentPlaces();
        }

        // Returning true uses up the tap, so the map's default move to the marker and its info
        // window do not run; a tapped place shows as a card instead.
        googleMap.setOnMarkerClickListener(new GoogleMap.OnMarkerClickListener() {

            @Override
            public boolean onMarkerClick(Marker marker) {
                PlaceEntityData entityData = mMarkers.get(marker);
                if (entityData != null) {
                    showSingleEntity(entityData, true);

                    mAnalyticsHandler.logEvent("ev_browse_place_map_tap", new AnalyticsHandler.EventProp().add("item_label", entityData.getName()));
                }

                return true;
            }

        });

        // A tap on the map with places loaded switches to map mode and shows the refresh option if
        // the view has drifted; with no places, only the redo search button is shown.
        googleMap.setOnMapClickListener(new GoogleMap.OnMapClickListener() {
            @Override
            public void onMapClick(LatLng latLng) {
                int placesCount = getCurrentPlacesCount();
                if (placesCount > 0) {
                    boolean showRedoSearchButton = mapPositionsChanged();
                    hideRecyclerView(true);
                    if (showRedoSearchButton) {
                        showBothButtons(true);
                    } else {
                        showListViewOnlyButton(true);
                    }
                } else {
                    showRedoSearchOnlyButton(true);
                }
            }
        });

        googleMap.setOnCameraChangeListener(new GoogleMap.OnCameraChangeListener() {
            @Override
            public void onCameraChange(CameraPosition position) {
                handleMapCameraMove();
            }
        });
    }

    @Override
    public Location getCurrentLocation() {
        // LocationHandler's fix is used first, and the fused last location only when the client is
        // connected and permission is held; the result can still be null.
        Location ret = LocationHandler.getInstance().getCurrentLocation();
        if (ret == null && mGoogleApiClient.isConnected() && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            ret = LocationServices.FusedLocationApi.getLastLocation(mGoogleApiClient);
        }
        return ret;
    }

    private void handleMapCameraMove() {
        // A move the code started itself resets the baseline and skips the button logic, so it
        // never offers a refresh.
        if (mIsAdjustingMapPosition) {
            mIsAdjustingMapPosition = false;
            updateLastSearchMapInfo();
        } else {

            if (mGoogleMap != null) {
                final float currentMapZoom = mGoogleMap.getCameraPosition().zoom;
                // Zoom changes are logged only after a first zoom has been seen.
                if (mLastRealMapZoom != 0f && mLastRealMapZoom != currentMapZoom) {
                    mAnalyticsHandler.logEvent("ev_browse_place_change_map_zoom", new AnalyticsHandler.EventProp().add("old_zoom_level", mLastRealMapZoom).add("new_zoom_level", currentMapZoom));
                }
                mLastRealMapZoom = currentMapZoom;
            }

            int placesCount = getCurrentPlacesCount();

            boolean showRedoSearchButton = mapPositionsChanged();

            // Use a spring here to scale the refresh button.
            if (showRedoSearchButton) {
                mRefreshSearchButtonSpringScale.setEndValue(1f);
            } else {
                mRefreshSearchButtonSpringScale.setEndValue(0f);
            }

            // In list mode the bottom buttons stay hidden; in map mode they depend on drift and
            // place count: drift with places shows both, drift alone shows redo, places alone
            // shows list, and neither hides both.
            if (!mShowingRecyclerView) {
                if (mapPositionsChanged()) {
                    if (placesCount > 0) {
                        showBothButtons(true);
                    } else {
                        showRedoSearchOnlyButton(true);
                    }
                } else if (placesCount > 0) {
                    showListViewOnlyButton(true);
                } else {
                    hideBothButtons(true);
                }
            }
        }
    }

    private boolean mapPositionsChanged() {
        boolean ret = false;
        // Returns false until a search has set a baseline; mGoogleMap is used without a null
        // check, and the baseline is only set while a map exists.
        if (mLastSearchMapBounds != null && mLastSearchMapZoom != 0f) {
            LatLngBounds currentBounds = mGoogleMap.getProjection().getVisibleRegion().latLngBounds;
            float currentMapZoom = mGoogleMap.getCameraPosition().zoom;

            LatLng ne = currentBounds.northeast;
            LatLng sw = currentBounds.southwest;
            // For example, a view 50 km corner to corner whose zoom went from 12 to 12.2 fails the
            // zoom test, but a center 1.5 km from the last search returns true; a view wider than
            // 80 km always returns false.
            if (LocationHandler.calculateDistance(ne.latitude, ne.longitude, sw.latitude, sw.longitude) > 80000) {
                // if the new bounds span more than 80 km.
                ret = false;
            } else if (Math.abs(mLastSearchMapZoom - currentMapZoom) > 0.3f) {
                // if the zoom levels changed more than 0.3
                ret = true;
            } else if (LocationHandler.calculateDistance(mLastSearchMapBounds.getCenter().latitude, mLastSearchMapBounds.getCenter().longitude, currentBounds.getCenter().latitude, currentBounds.getCenter().longitude) > 1000) {
                // if the new location changed more than 1000 meters.
                ret = true;
            }

        }
        return ret;
    }

    private void clearSingleEntity(boolean animate) {
        if (mShownEntity != null) {
            final View leavingView = mShownEntity;
            ViewPropertyAnimator propertyAnimator = leavingView.animate();
            // Any running animation is cancelled first, so a new card can replace the old one at
            // once.
            propertyAnimator.cancel();

            if (animate) {
                // The card slides down by its own height plus the buttons, then leaves its parent
                // when the animation ends.
                leavingView.animate().translationY(mItemHeight + mButtonsContainer.getHeight()).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (leavingView.getParent() != null) {
                            ((ViewGroup)leavingView.getParent()).removeView(leavingView);
                        }
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {

                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                });
            } else {
                if (leavingView.getParent() != null) {
                    ((ViewGroup)leavingView.getParent()).removeView(leavingView);
                }
            }
        }
        // Cleared even when no card was shown, so callers can always expect null after this.
        mShownEntity = null;
    }

    private void resetMarkers() {
        for (Marker marker : mMarkers.keySet()) {
            // Gives back each marker's list-order z-index and its first icon, undoing the
            // highlight from showSingleEntity.
            PlaceEntityData entityData = mMarkers.get(marker);
            int position = getItemPosition(entityData);
            marker.setZIndex(1000 - position);
            Pair<BitmapDescriptor, BitmapDescriptor> markerPair = (Pair<BitmapDescriptor, BitmapDescriptor>)marker.getTag();
            marker.setIcon(markerPair.first);
        }
    }

    private void showSingleEntity(final PlaceEntityData placeEntityData, final boolean animate) {
        // Read before hideRecyclerView changes mShowingRecyclerView; the camera moves only if the
        // list was showing and the map sat at its last search.
        final boolean cameraWillMove = mShowingRecyclerView && !mapPositionsChanged();
        clearSingleEntity(animate);

        hideRecyclerView(animate);

        LayoutInflater inflater = LayoutInflater.from(mWrappedContext);
        mShownEntity = inflater.inflate(R.layout.browse_item_place, getInsetContainer(), false);
        // Anchored to the bottom with a margin the height of the list button, so the card sits
        // just above it.
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(mShownEntity.getLayoutParams());
        lp.gravity = Gravity.BOTTOM;
        lp.setMargins(0, 0, 0, mListViewButton.getHeight());
        mShownEntity.setLayoutParams(lp);

        getInsetContainer().addView(mShownEntity);

        // A CardHolder binds the card, giving it the same content as a list row; tapping it opens
        // the place's details.
        CardHolder cardHolder = new CardHolder(mShownEntity);
        cardHolder.bindPlace(placeEntityData);
        mShownEntity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                getOnFragmentInteractionListener().showEntityData(placeEntityData);
            }
        });

        showListViewOnlyButton(animate);

        if (animate) {
            // Starts below by its height plus the button's height and slides up to rest.
            mShownEntity.setTranslationY(mItemHeight + mListViewButton.getHeight());
            mShownEntity.animate().translationY(0f);
        }

        // Matched by identity; the chosen place gets z 2000, above every list-order value near
        // 1000, and the others get the second icon.
        for (Marker marker : mMarkers.keySet()) {
            if (mMarkers.get(marker) == placeEntityData) {
                marker.setZIndex(2000f);
                marker.showInfoWindow();
                // When hiding the list moves the camera, that change is treated as programmatic,
                // so it resets the search baseline instead of offering a new search.
                if (cameraWillMove) {
                    mIsAdjustingMapPosition = true;
                }
                Pair<BitmapDescriptor, BitmapDescriptor> markerPair = (Pair<BitmapDescriptor, BitmapDescriptor>)marker.getTag();
                marker.setIcon(markerPair.first);
            } else {
                PlaceEntityData entityData = mMarkers.get(marker);
                int position = getItemPosition(entityData);
                marker.setZIndex(1000 - position);
                Pair<BitmapDescriptor, BitmapDescriptor> markerPair = (Pair<BitmapDescriptor, BitmapDescriptor>)marker.getTag();
                marker.setIcon(markerPair.second);
            }
        }
    }

    private void showBothButtons(boolean animate) {
        // The single card is removed so it does not cover the full button row.
        clearSingleEntity(animate);

        mListViewButton.setVisibility(View.VISIBLE);
        if (animate) {
            mButtonSpringY.setEndValue(0d);
        } else {
            mButtonSpringY.setCurrentValue(0d);
        }
    }

    private void showListViewOnlyButton(boolean animate) {
        mListViewButton.setVisibility(View.VISIBLE);
        if (animate) {
            // Pushes the container down by the redo button's height, leaving only part of it in
            // view.
            mButtonSpringY.setEndValue(mRedoSearchButton.getHeight());
        } else {
            mButtonSpringY.setCurrentValue(mRedoSearchButton.getHeight());
        }
    }

    private void showRedoSearchOnlyButton(boolean animate) {
        // The list button is removed from layout, so the container at 0 shows only the redo search
        // button.
        mListViewButton.setVisibility(View.GONE);
        if (animate) {
            mButtonSpringY.setEndValue(0d);
        } else {
            mButtonSpringY.setCurrentValue(0d);
        }
    }

    private void hideBothButtons(boolean animate) {
        if (animate) {
            // A shift equal to the container's own height moves all of it below its resting place.
            mButtonSpringY.setEndValue(mButtonsContainer.getHeight());
        } else {
            mButtonSpringY.setCurrentValue(mButtonsContainer.getHeight());
        }
    }

    private int getCurrentPlacesCount() {
        int ret;
        BrowseAdapter adapter = (BrowseAdapter) getRecyclerView().getAdapter();
        if (adapter == null || adapter.getItemCount() == 0) {
            ret = 0;
        } else {
            ret = 0;
            // Counts only ENTITY_PLACE items; the spacer and loader rows carry no data and are not
            // counted.
            for (int i = 0; i < adapter.getItemCount(); i++) {
                BaseEntityData entityData = null;
                ListItem listItem = adapter.getItem(i);
                if (listItem != null) {
                    entityData = listItem.baseEntityData;
                }

                if (entityData != null && entityData.getItemType() == SearchConfigManager.SearchItemType.ENTITY_PLACE) {
                    ret++;
                }
            }
        }
        return ret;
    }

    @Override
    protected void onOverFling() {
        // A fling past the end of the list switches to map mode, unless that gesture is being
        // passed to the map.
        if (!mMapInterceptingTouch) {

            boolean showRedoSearchButton = mapPositionsChanged();
            hideRecyclerView(true);
            if (showRedoSearchButton) {
                showBothButtons(true);
            } else {
                showListViewOnlyButton(true);
            }
        }
    }

    private void showRecyclerView(boolean animate) {
        clearSingleEntity(animate);
        resetMarkers();
        // A spring value of 0 brings the list fully up, and the bottom buttons are hidden.
        getRecyclerSpringY().setEndValue(0d);
        hideBothButtons(animate);

        // The camera shifts only on a real change from map mode, over 450 ms; if the map had not
        // drifted, the move is marked as one the code started.
        if (!mShowingRecyclerView && mGoogleMap != null) {

            if (!mapPositionsChanged()) {
                mIsAdjustingMapPosition = true;
            }

            mShowingRecyclerView = true;
            CameraUpdate cu = scrollCameraBy(mapCenterOffset);
            if (animate) {
                mGoogleMap.animateCamera(cu, 450, null);
            } else {
                mGoogleMap.moveCamera(cu);
            }
        }
    }

    private void hideRecyclerView(boolean animate) {
        clearSingleEntity(animate);
        resetMarkers();
        // The list slides down by the spring's full distance; the camera scrolls back by the
        // opposite offset over 300 ms, so switching modes in turn returns it to where it was.
        getRecyclerSpringY().setEndValue(getTotalSpringDistance());

        if (mShowingRecyclerView && mGoogleMap != null) {

            if (!mapPositionsChanged()) {
                mIsAdjustingMapPosition = true;
            }

            mShowingRecyclerView = false;
            CameraUpdate cu = scrollCameraBy(-mapCenterOffset);
            if (animate) {
                mGoogleMap.animateCamera(cu, 300, null);
            } else {
                mGoogleMap.moveCamera(cu);
            }
        }
    }

    private CameraUpdate scrollCameraBy(float centerOffset) {
        // For example, with top padding 200, bottom padding 700 and an offset of 490, the scroll
        // is 100 + 490 - 350 = 240 px down.
        int topPadding = topMapPadding / 2;
        int bottomPadding = -bottomMapPadding / 2;
        return CameraUpdateFactory.scrollBy(0, topPadding + centerOffset + bottomPadding);
    }

    private void updateGoogleMapPadding() {
        if (mGoogleMap != null) {
            // The top padding covers the search bar; the bottom padding is the larger of the list
            // area on screen and the buttons.
            int search = getInsetContainer().getPaddingTop() + getOnFragmentInteractionListener().getSearchBarBounds().bottom;
            // For example, a list 1700 high with a 640 spacer at spring 0 covers 1060 px; when the
            // list slides down the spring value grows, this goes negative and the buttons' height
            // wins.
            int empty = getInsetContainer().getPaddingBottom() + getRecyclerView().getHeight() - mTopEmptySpaceHeight - (int)Math.round(getRecyclerSpringY().getCurrentValue());
            int buttons = getInsetContainer().getPaddingBottom() + mButtonsContainer.getHeight();

            topMapPadding = search;
            bottomMapPadding = Math.max(empty, buttons);

            mGoogleMap.setPadding(0, topMapPadding, 0, bottomMapPadding);
        }
    }

    /**
     * Edges of the last area search, in the same left/top/right/bottom order as the PlaceFilter
     * bounds setters.
     */
    private class SearchBoundsInfo {
        double leftLongitude;
        double topLatitude;
        double rightLongitude;
        double bottomLatitude;

        public void setBounds(double leftLongitude, double topLatitude, double rightLongitude, double bottomLatitude) {
            this.leftLongitude = leftLongitude;
            this.topLatitude = topLatitude;
            this.rightLongitude = rightLongitude;
            this.bottomLatitude = bottomLatitude;
        }
    }

    /**
     * Three row types: 0 is the see-through spacer at the top, 1 is a loading footer while more
     * items remain, and 2 is a place card.
     */
    private class PlacesAdapter extends BrowseAdapter implements SpringRecyclerView.SpringItemPositioner {

        @Override
        public int getItemViewHeightForPosition(int position) {
            return getItemViewHeightForViewType(getItemViewType(position));
        }

        public int getItemViewHeightForViewType(int viewType) {
            switch (viewType) {
                case 0: {
                    // find the height that makes sure the "peek" bit works.
                    int aggregateHeight = 0;
                    // The spacer gets whatever height the later rows leave free, but never less
                    // than mPeekSize, so the map always shows through.
                    int viewHeight = getRecyclerView().getHeight();
                    // Stops once the rows fill the view; for example, a 1700 px view with three
                    // 300 px cards sums to 900 and gives 800, while ten cards stop at 1800 and
                    // give max(640, -100) = 640.
                    for (int i = 1; i < getItemCount(); i++) {
                        aggregateHeight += getItemViewHeightForViewType(getItemViewType(i));
                        if (aggregateHeight >= viewHeight) {
                            break;
                        }

                    }
                    int top = Math.max(mPeekSize, viewHeight - aggregateHeight);
                    // Stored as a side effect because updateGoogleMapPadding needs the spacer
                    // height.
                    mTopEmptySpaceHeight = top;
                    return top;
                }

                case 1:
                case 2:
                    return mItemHeight;
            }
            throw new IllegalStateException("Invalid type");
        }

        @Override
        public int getItemViewType(int position) {
            if (position == 0) {
                return 0;
            } else if (position == getItemCount() - 1 && !mNoMoreItems) {
                return 1;
            } else {
                return 2;
            }
        }

        @Override
        public boolean hasUniformViewHeight() {
            return false;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            LayoutInflater inflater = LayoutInflater.from(mWrappedContext);
            View v;

            switch (viewType) {
                case 0:
                    v = inflater.inflate(R.layout.browse_item_place_top_fade, parent, false);
                    return new OldEmptyViewHolder(v);

                case 1:
                    v = inflater.inflate(R.layout.browse_item_place_loading, parent, false);
                    return new OldEmptyViewHolder(v);

                case 2:
                    v = inflater.inflate(R.layout.browse_item_place, parent, false);
                    return new CardHolder(v);
            }
            throw new IllegalStateException("Invalid view type");
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            super.onBindViewHolder(holder, position);

            int type = getItemViewType(position);

            if (type == 0) {
                // The spacer height is recomputed on every bind, since the item count changes it;
                // the map padding is updated only when the height actually changed.
                ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
                int oldHeight = lp.height;
                lp.height = getItemViewHeightForViewType(type);
                holder.itemView.setLayoutParams(lp);
                if (oldHeight != lp.height) {
                    updateGoogleMapPadding();
                }
            } else if (type == 2) {

                CardHolder typedHolder = (CardHolder)holder;
                // Recycled cards are cleared before binding, so fields a place lacks do not keep
                // values from an earlier place.
                typedHolder.resetView();
                if (hasLoadedData()) {
                    final PlaceEntityData placeEntityData = (PlaceEntityData) getItem(position).baseEntityData;
                    typedHolder.bindPlace(placeEntityData);
                    typedHolder.itemView.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Both modes handle the tap the same way; only taps in list mode are
                            // logged with the item label and position.
                            if (mShowingRecyclerView) {
                                handleItemClick(v);

                                mAnalyticsHandler.logEvent("ev_browse_place_list_tap", new AnalyticsHandler.EventProp().add("item_label", placeEntityData.getName()).add("position", position));
                            } else {
                                handleItemClick(v);
                            }
                        }
                    });
                }
            }
        }
    }

    private class CardHolder extends RecyclerView.ViewHolder {

        TextView mLabelTextView;
        TextView mDistanceTextView;
        TextView mAddressTextView;
        TextView mPriceTextView;
        PlaceRatingContainer mRatingContainer;

        SimpleDraweeView mImageView;

        public CardHolder(View itemView) {
            super(itemView);

            mImageView = (SimpleDraweeView) itemView.findViewById(com.alronia.jigsaw.R.id.image);

            mLabelTextView = (TextView) itemView.findViewById(R.id.browse_item_line1_start);
            mDistanceTextView = (TextView) itemView.findViewById(R.id.browse_item_line1_end);
            mAddressTextView = (TextView) itemView.findViewById(R.id.browse_item_line2_start);
            mPriceTextView = (TextView) itemView.findViewById(R.id.browse_item_line2_end);
            mRatingContainer = (PlaceRatingContainer) itemView.findViewById(R.id.rating_container);
        }

        public void resetView() {
            // Clears the image, texts and rating so that a recycled holder shows nothing stale.
            mImageView.setImageURI((Uri) null);
            mLabelTextView.setText(null);
            mDistanceTextView.setText(null);
            mAddressTextView.setText(null);
            mPriceTextView.setText(null);
            mRatingContainer.setVisibility(View.GONE);
            mRatingContainer.resetView();
        }

        public void bindPlace(final PlaceEntityData placeEntityData) {

            // The item height dimension in pixels is passed as the requested image size, and the
            // backdrop image is used when there is no icon URL.
            float density = getResources().getDimension(R.dimen.browse_item_places_height);
            String imageUrl = placeEntityData.getIconImageUrl((int)density);
            if (TextUtils.isEmpty(imageUrl)) {
                imageUrl = placeEntityData.getBackdropImageUrl((int)density);
            }
            if (!TextUtils.isEmpty(imageUrl)) {
                mImageView.setImageURI(Uri.parse(imageUrl));
            }

            // getItemPosition gives -1 for a place not in the list, which becomes 0 here, so the
            // label then has no number.
            int position = getItemPosition(placeEntityData) + 1;
            if (position > 0) {
                mLabelTextView.setText(position + ". " +placeEntityData.getLabel());
            } else {
                mLabelTextView.setText(placeEntityData.getLabel());
            }

            // Distance shows only when the place has an address and a distance other than -1, and
            // is shown in miles.
            if (!TextUtils.isEmpty(placeEntityData.getAddress())) {
                double distanceMeters = placeEntityData.getDistanceFromHere();
                if (distanceMeters != -1) {
                    String meters = getContext().getResources().getString(R.string.place_description_distance_mi, LocationHandler.convertToMilesString(distanceMeters));
                    mDistanceTextView.setText(meters);
                }
            }
            mAddressTextView.setText(placeEntityData.getAddressAndCity());
            if (placeEntityData.getPriceLevel() > 0) {
                String price = "";
                // One dollar sign per price level, so level 3 gives "$$$"; level 0 leaves the text
                // empty.
                for (int i = 1; i <= placeEntityData.getPriceLevel(); i++) {
                    price += "$";
                }
                mPriceTextView.setText(price);
            }

            mRatingContainer.showRating(null, placeEntityData);
        }
    }

    /**
     * Changes to the launcher stack appearance and to focus need no work here; these overrides do
     * nothing.
     */
    @Override
    public void onPushLauncherStackedAppearance(LauncherStackableFragment.OnFragmentInteractionListener launcher) {

    }

    @Override
    public void onPopLauncherStackedAppearance(FragmentActivity launcher, boolean shouldAnimate) {

    }

    @Override
    public void focusFragment(boolean shouldAnimate) {

    }

    @Override
    public void unfocusFragment(boolean shouldAnimate) {

    }
}
