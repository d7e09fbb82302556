package com.alronia.jigsaw.services.actions.custom.maps;

/**
 * onDirections will be called with a description of how to navigate to the specified location
 * based off the current location of the device.
 */
public interface GoogleMapsDirectionsCallback {
    /**
     * May be called on any thread the provider chooses.
     */
    void onDirections(String description);
}
