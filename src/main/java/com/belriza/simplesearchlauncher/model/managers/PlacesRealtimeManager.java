/*
 * Keeps the given Context and creates its own API client instance when constructed; the class
 * exposes no other members.
 */
package com.belriza.simplesearchlauncher.model.managers;

import android.content.Context;

import com.belriza.simplesearchlauncher.api.UberApiClient;

public class PlacesRealtimeManager {
    private static final String TAG = PlacesRealtimeManager.class.getSimpleName();

    private Context context;
    private UberApiClient uberApiClient;

    public PlacesRealtimeManager(Context context) {
        this.context = context;
        uberApiClient = new UberApiClient();
    }
}
