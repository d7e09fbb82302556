/*
 * Shows one app from an App.Data as a tappable slot and launches it. initialize must run before
 * any tap, because it injects the analytics service that the click handler uses. bind then sets
 * the icon placeholder and the label, and attaches a single listener instance to both views.
 */
package com.alronia.jigsaw.components.content.slots;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.apps.App;

import javax.inject.Inject;

import timber.log.Timber;

public class LocalSlotComponent extends AbstractSlotComponent {

    private final App.Data data;

    @Inject
    transient AnalyticsService analyticsService;

    public LocalSlotComponent(App.Data data) {
        this.data = data;
    }

    @Override
    public void initialize(Jigsaw jigsaw) {
        super.initialize(jigsaw);
        jigsaw.inject(this);
    }

    @Override
    public void bind(final Context context, final Holder holder) {
        super.bind(context, holder);
        final View.OnClickListener listener = new DebouncingOnClickListener() {
            @Override
            protected void click(View view) {
                analyticsService.recordAppLaunchEvent(data.intent, LocalSlotComponent.class.getSimpleName());
                fade(holder.icon);
                // If the stored intent cannot be started, the fallback asks the package manager
                // for the launch intent of the component's package. A null component or any other
                // failure there is logged, and unfade is called after the earlier fade.
                try {
                    context.startActivity(data.intent);
                } catch (Exception e) {
                    try {
                        ComponentName componentName = data.intent.getComponent();
                        Intent intent = context.getPackageManager().getLaunchIntentForPackage(componentName.getPackageName());
                        context.startActivity(intent);
                    } catch (Exception e2) {
                        Timber.e(e2);
                        unfade();
                    }

                }
            }
        };
        holder.icon.getHierarchy().setPlaceholderImage(data.icon);
        holder.icon.setOnClickListener(listener);
        holder.icon.setVisibility(View.VISIBLE);

        bind(holder.label, data.name, View.INVISIBLE);
        holder.label.setOnClickListener(listener);
    }
}
