// Stand-in for Google Maps' CameraUpdateFactory (play-services-maps).
package com.google.android.gms.maps;

import android.graphics.PointF;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {

    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, map.getCameraPosition().zoom);
            }
        });
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                return new CameraPosition(latLng, zoom);
            }
        });
    }

    /** Moves the camera by the given pixels: positive x to the east, positive y to the south. */
    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                CameraPosition camera = map.getCameraPosition();
                PointF center = GoogleMap.toWorld(camera.target, camera.zoom, map.density());
                LatLng target = GoogleMap.fromWorld(center.x + xPixel, center.y + yPixel,
                        camera.zoom, map.density());
                return new CameraPosition(target, camera.zoom);
            }
        });
    }

    /** The largest zoom at which the bounds, with padding pixels on each side, fit the map's view. */
    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate(new CameraUpdate.Move() {
            @Override
            public CameraPosition apply(GoogleMap map) {
                float zoom = map.getCameraPosition().zoom;
                int width = map.viewportWidth() - 2 * padding;
                int height = map.viewportHeight() - 2 * padding;
                // When the padding leaves no room, the current zoom is kept. Google Maps instead
                // throws IllegalStateException if the map has not been laid out yet.
                if (width > 0 && height > 0) {
                    PointF sw = GoogleMap.toWorld(bounds.southwest, 0f, map.density());
                    PointF ne = GoogleMap.toWorld(bounds.northeast, 0f, map.density());
                    double spanX = Math.max(Math.abs(ne.x - sw.x), 1e-9);
                    double spanY = Math.max(Math.abs(sw.y - ne.y), 1e-9);
                    double fit = Math.min(Math.log(width / spanX), Math.log(height / spanY)) / Math.log(2);
                    zoom = (float) Math.max(GoogleMap.MIN_ZOOM, Math.min(GoogleMap.MAX_ZOOM, fit));
                }
                return new CameraPosition(bounds.getCenter(), zoom);
            }
        });
    }
}
