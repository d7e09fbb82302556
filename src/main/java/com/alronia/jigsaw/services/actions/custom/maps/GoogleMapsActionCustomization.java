package com.alronia.jigsaw.services.actions.custom.maps;

import android.content.Intent;
import android.content.res.Resources;
import android.net.Uri;
import android.text.TextUtils;

import com.alronia.jigsaw.R;
import com.alronia.jigsaw.components.actions.AbstractActionComponent;
import com.alronia.jigsaw.services.actions.custom.ActionCustomization;
import com.alronia.jigsaw.services.actions.custom.ActionCustomizationCallback;

/**
 * Customizes Google Maps action items.
 *
 * Expects the {@link com.alronia.jigsaw.components.actions.AbstractActionComponent.ActionItem} to
 * have the following custom data:
 *  * address: an address to display in the item description
 *  * location: a latitude,longitude pair of WGS84 coordinates to use when starting navigation
 *
 * Customizes the app's description and custom buttons:
 *  * Description: the description is updated to a loading message immediately and then to
 *    navigation directions once they have been looked up through the
 *    GoogleMapsDirectionsProvider interface.
 *  * Custom button: adds a navigate button which launches the Google Maps app to turn-by-turn
 *    directions to the location specified by the address/location custom data.
 */
public final class GoogleMapsActionCustomization implements ActionCustomization {
    private final String mLoadingMessage;
    private final GoogleMapsDirectionsProvider mDirectionsProvider;

    public GoogleMapsActionCustomization(Resources resources,
                                         GoogleMapsDirectionsProvider directionsProvider) {
        mLoadingMessage = resources.getString(R.string.google_maps_loading_description);
        mDirectionsProvider = directionsProvider;
    }

    @Override
    public String getAction() {
        return "map";
    }

    @Override
    public String getApp() {
        return "com.google.android.apps.maps";
    }

    @Override
    public void customize(final AbstractActionComponent.ActionItem item, final ActionCustomizationCallback callback) {
        // don't do these things again if it's already been done.
        if (item.isCustomized()) {
            return;
        }
        // Marked before the data checks, so an item with bad or missing data is not retried on
        // later calls.
        item.setCustomized(true);

        // verify that we have the data we expect
        final String address = item.getCustom().get("address");
        // A non-String value here throws ClassCastException.
        final String location = item.getCustom().get("location");
        if (TextUtils.isEmpty(address) || TextUtils.isEmpty(location)) {
            return;
        }

        // parse the location data into coordinates
        final String[] parts = location.split(",", 2);
        if (parts.length != 2) {
            return;
        }
        // Throws NumberFormatException on a non-numeric part.
        final double latitude = Double.parseDouble(parts[0]);
        final double longitude = Double.parseDouble(parts[1]);

        item.setDescription(mLoadingMessage);
        item.setCustomButtonResource(R.drawable.google_maps_navigate_icon);
        item.setCustomButtonIntent(makeGoogleMapsNavigationIntent(address));

        // The first notification delivers the loading text and navigate button before the
        // directions lookup starts.
        callback.onCustomized();

        mDirectionsProvider.getDirectionsTo(
                latitude,
                longitude,
                new GoogleMapsDirectionsCallback() {
                    @Override
                    public void onDirections(String directions) {
                        // Replaces the loading text; this second notification arrives whenever the
                        // provider answers, possibly after the item is off screen.
                        item.setDescription(directions);
                        callback.onCustomized();
                    }
                });
    }

    /**
     * Creates an Intent to launch the Google Maps app for turn-by-turn directions to the given
     * address.
     *
     * @param address the destination address
     * @return the Intent to launch the Google Maps app at this address
     */
    private static final Intent makeGoogleMapsNavigationIntent(String address) {
        // Builds a URI of the form google.navigation:?q=<address>, with the address query-encoded.
        final Uri uri = new Uri.Builder()
                .scheme("google.navigation")
                .appendQueryParameter("q", address)
                .build();

        final Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // Needed when the intent may be started from a non-Activity context.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // Limits resolution to the Maps app, so no chooser appears and nothing else handles it.
        intent.setPackage("com.google.android.apps.maps");
        return intent;
    }
}
