// Stand-in for Google Maps' Marker (play-services-maps): a marker kept by the local map stand-in,
// which draws it and finds it under a tap.
package com.google.android.gms.maps.model;

public final class Marker {

    /** What a marker tells its map: it changed, or it is to be removed. */
    public interface Owner {
        void onMarkerChanged(Marker marker);

        void onMarkerRemoved(Marker marker);
    }

    private final Owner mOwner;
    private LatLng mPosition;
    private BitmapDescriptor mIcon;
    private float mZIndex;
    private Object mTag;
    private boolean mInfoWindowShown;

    public Marker(Owner owner, MarkerOptions options) {
        mOwner = owner;
        mPosition = options.mPosition;
        mIcon = options.mIcon;
    }

    public LatLng getPosition() {
        return mPosition;
    }

    public BitmapDescriptor getIcon() {
        return mIcon;
    }

    public void setIcon(BitmapDescriptor icon) {
        mIcon = icon;
        mOwner.onMarkerChanged(this);
    }

    public float getZIndex() {
        return mZIndex;
    }

    public void setZIndex(float zIndex) {
        mZIndex = zIndex;
        mOwner.onMarkerChanged(this);
    }

    public Object getTag() {
        return mTag;
    }

    public void setTag(Object tag) {
        mTag = tag;
    }

    public void showInfoWindow() {
        mInfoWindowShown = true;
        mOwner.onMarkerChanged(this);
    }

    public void remove() {
        mOwner.onMarkerRemoved(this);
    }
}
