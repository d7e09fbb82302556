package com.alronia.jigsaw.services.location;

import android.location.Location;

/**
 * Service that provides the current location.
 */
public interface LocationService {

    /**
     * @return The current location of the user.
     */
    Location getLocation();
}
