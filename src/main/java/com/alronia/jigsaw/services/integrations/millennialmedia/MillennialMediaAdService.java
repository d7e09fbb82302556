// Stand-in for the Millennial Media ad service (an ad network SDK, not rebuilt here): ads are off in
// this app, so every request is answered with no ad.
package com.alronia.jigsaw.services.integrations.millennialmedia;

import android.app.Application;

import com.alronia.jigsaw.services.integrations.millennialmedia.models.MillennialMediaAdResponse;

/**
 * Loads ads for the ad components.
 */
public class MillennialMediaAdService {

    private final Application application;
    private final boolean enabled;

    public MillennialMediaAdService(Application application, boolean enabled) {
        this.application = application;
        this.enabled = enabled;
    }

    /**
     * @param placement The ad placement named by the layout.
     * @return The ad for the placement; always {@link MillennialMediaAdResponse#NO_RESPONSE}.
     */
    public MillennialMediaAdResponse load(String placement) {
        return MillennialMediaAdResponse.NO_RESPONSE;
    }
}
