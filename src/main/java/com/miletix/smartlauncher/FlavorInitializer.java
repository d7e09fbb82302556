/*
 * Holds the startup hooks that BaseApplication.onCreate calls in order. fabricInit comes first,
 * then preDaggerInit initializes analytics. postDaggerInit injects an OkHttpClient and listens for
 * connectivity changes. postDaggerInit depends on the Dagger component already being built, so it
 * must follow the application's setup. The client is shared with the connectivity receiver, which
 * clears its connection pool.
 */
package com.miletix.smartlauncher;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.util.Log;

import com.belriza.simplesearchlauncher.analytics.AnalyticsFilter;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;

import javax.inject.Inject;

import okhttp3.OkHttpClient;

public class FlavorInitializer {

    private static final String TAG = FlavorInitializer.class.getSimpleName();
    private final Context mContext;

    @Inject
    OkHttpClient mOkHttpClient;

    public FlavorInitializer(Context context) {
        mContext = context;
    }

    public void fabricInit() {
        // The cast throws ClassCastException unless the application context is a BaseApplication.
        boolean isDebugBuild = ((BaseApplication) mContext.getApplicationContext()).isDebugBuild();

        String installerInfo = "Installer package name: " + mContext.getPackageManager().getInstallerPackageName(mContext.getPackageName());
    }

    public void preDaggerInit() {
        AnalyticsHandler.init(mContext, new AnalyticsFilter());
    }

    public void postDaggerInit() {
        // NETWORK STUFF
        LauncherApplication.getInjector(mContext).getLauncherAppComponent().inject(this);

        BroadcastReceiver connReceiver = new BroadcastReceiver() {
            @Override public void onReceive(Context context, Intent intent) {
                Log.d(TAG, "Connectivity changed");

                // Since we are disconnected/changed network to/from, clear the old connection pool
                clearConnectionPool();
            }
        };
        // The receiver is registered on the context given to the constructor and fires on every
        // connectivity broadcast.
        mContext.registerReceiver(connReceiver, new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    }

    private void clearConnectionPool() {
        // The eviction runs on an AsyncTask background thread, which keeps the work of closing
        // pooled connections off the main thread.
        new AsyncTask<Void, Void, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                Log.d(TAG, "clearConnectionPool");
                mOkHttpClient.connectionPool().evictAll();
                return null;
            }
        }.execute();
    }


}
