/*
 * Store for lists of Flipboard news items, built on AbstractStore. It keeps the Application and an
 * enabled flag given at construction, and defines a single news category.
 */
package com.alronia.jigsaw.services.integrations.flipboard;

import android.app.Application;

import com.alronia.jigsaw.services.stores.AbstractStore;

import flipboard.seneca.model.FlipboardItem;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public final class FlipboardNewsStore extends AbstractStore<List<FlipboardItem>> {

    private static final String TAG = FlipboardNewsStore.class.getSimpleName();

    private static final List<String> FLIPBOARD_CATEGORIES = Collections.singletonList("news");

    private final Application application;

    private final boolean enabled;

    private final AtomicBoolean initialized = new AtomicBoolean(false);

    public FlipboardNewsStore(Application application, boolean enabled) {
        // Passes four hours as milliseconds, which is 14,400,000, to AbstractStore.
        super(TimeUnit.HOURS.toMillis(4));

        this.application = application;
        this.enabled = enabled;
    }

    @Override
    protected void doRefresh() {
    }
}
