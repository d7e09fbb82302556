package com.alronia.jigsaw.services.actions.custom.maps;

/**
 * Looks up driving directions from the device's current location to the given WGS84 latitude
 * and longitude.
 *
 * For best results, directions should be updated with an estimated driving time at the time of
 * the lookup and the address of the destination.
 */
public interface GoogleMapsDirectionsProvider {
    /**
     * @param latitude of the destination in WGS84 format
     * @param longitude of the destination in WGS84 format
     * @param callback the directions will be passed to this callback asynchronously
     */
    void getDirectionsTo(double latitude, double longitude, GoogleMapsDirectionsCallback callback);
}
