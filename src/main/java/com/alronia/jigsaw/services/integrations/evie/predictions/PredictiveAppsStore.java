/*
 * Keeps a list of launchable apps, made of server predictions topped up with four fixed defaults,
 * and publishes it to listeners as a PredictiveAppStoreAction. The constructor publishes the
 * defaults at once. Each doRefresh enqueues the /predict call, and the callback rebuilds the list
 * from lastResponse, which is the state shared between the Retrofit callback and update(). filter
 * resolves each candidate against the Application and drops any that fail to resolve or share a
 * package with one already kept.
 */
package com.alronia.jigsaw.services.integrations.evie.predictions;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.util.Log;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.apps.App;
import com.alronia.jigsaw.services.apps.DefaultApp;
import com.alronia.jigsaw.services.apps.MaybeApp;
import com.alronia.jigsaw.services.integrations.evie.predictions.models.PredictedAppsResponse;
import com.alronia.jigsaw.services.integrations.evie.predictions.models.PredictiveAppStoreAction;
import com.alronia.jigsaw.services.stores.AbstractStore;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

import timber.log.Timber;

public class PredictiveAppsStore extends AbstractStore<PredictiveAppStoreAction> {

    private static final String TAG = PredictiveAppsStore.class.getSimpleName();

    /**
     * These are always appended after the predictions, so they fill out the list without
     * displacing predicted apps.
     */
    private static final List<App> DEFAULTS;

    static {
        final List<App> defaultList = new ArrayList<>(4);

        defaultList.add(DefaultApp.PHONE);
        defaultList.add(DefaultApp.MESSENGER);
        defaultList.add(DefaultApp.CAMERA);
        defaultList.add(DefaultApp.SETTINGS);

        DEFAULTS = Collections.unmodifiableList(defaultList);
    }

    /**
     * Holds the latest successful predictions. It stays null until the first 200 reply and is left
     * unchanged by failures, so a failed refresh republishes the previous list.
     */
    private final AtomicReference<List<MaybeApp>> lastResponse = new AtomicReference<>();

    private final Application application;

    private final AnalyticsService analytics;

    private final BasicPredictiveApiService api;

    public PredictiveAppsStore(Application application, AnalyticsService analytics, BasicPredictiveApiService api) {
        // Passes 30 minutes as milliseconds, which is 1,800,000, to AbstractStore.
        super(TimeUnit.MINUTES.toMillis(30));
        this.application = application;
        this.analytics = analytics;
        this.api = api;

        // Publishes the defaults right away so listeners have a list before the first network
        // reply.
        update();
    }

    private void update() {
        List<App.Data> data = filter(lastResponse.get(), DEFAULTS);
        // Every publish is flagged urgent.
        update(new PredictiveAppStoreAction(data, true));

    }

    @Override
    protected void doRefresh() {
        api.predict(analytics.getAnalyticsId()).enqueue(new Callback<PredictedAppsResponse>() {
            @Override
            public void onResponse(Call<PredictedAppsResponse> call, Response<PredictedAppsResponse> response) {
                try {
                    if (response.code() == 200) {
                        // A null body throws here, and the catch below logs it, so update() is
                        // skipped.
                        lastResponse.set(response.body().getPredictions());
                    } else {
                        // Non-200 replies go through onFailure, which logs them and publishes from
                        // the stored predictions.
                        onFailure(call, new IOException("Non-200 status code: " + response.code() + "."));
                    }

                    update();

                } catch (final Exception e) {
                    Timber.e(e);
                }
            }

            @Override
            public void onFailure(Call<PredictedAppsResponse> call, Throwable t) {
                try {
                    Log.e(TAG, "Failed to retrieve predicted apps.", t);

                    update();
                } catch (final Exception e) {
                    Timber.e(e);
                }
            }
        });
    }

    /**
     * Predictions come first in server order, followed by the defaults. Null predictions yield
     * only the defaults.
     */
    private List<App.Data> filter(List<MaybeApp> predictions, List<App> defaults) {
        final List<App.Data> data = new ArrayList<>();

        if (predictions != null) {
            for (MaybeApp app : predictions) {
                addApp(app, data);
            }
        }

        for (App app : defaults) {
            addApp(app, data);
        }

        return data;
    }

    private void addApp(App app, List<App.Data> data) {
        // An app that does not resolve to data on this device is skipped.
        final App.Data candidate = app.resolve(application);
        if (candidate != null) {
            Timber.d("filter: %s", candidate.name);
            for (App.Data d : data) {
                if (isSameComponent(candidate, d)) {
                    return;
                }
            }
            data.add(candidate);
        }
    }

    private boolean isSameComponent(App.Data d1, App.Data d2) {
        boolean same = false;

        if (d1 != null && d2 != null) {
            final Intent i1 = d1.intent;
            final Intent i2 = d2.intent;

            if (i1 != null && i2 != null) {
                final ComponentName c1 = i1.getComponent();
                final ComponentName c2 = i2.getComponent();

                if (c1 != null && c2 != null) {
                    Timber.d("%s %s", c1.toString(), c2.toString());

                    // Only package names are compared, so two different activities from one
                    // package count as the same. A missing intent or component never matches.
                    same = c1.getPackageName().equals(c2.getPackageName());
                }
            }
        }

        return same;
    }

}
