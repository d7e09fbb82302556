// Stand-in for Google Maps' Projection (play-services-maps): screen points and map positions of the
// local map stand-in.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.VisibleRegion;

public final class Projection {

    private final GoogleMap mMap;

    Projection(GoogleMap map) {
        mMap = map;
    }

    public VisibleRegion getVisibleRegion() {
        LatLng sw = mMap.fromScreen(0, mMap.viewHeight());
        LatLng ne = mMap.fromScreen(mMap.viewWidth(), 0);
        return new VisibleRegion(new LatLngBounds(sw, ne));
    }
}
