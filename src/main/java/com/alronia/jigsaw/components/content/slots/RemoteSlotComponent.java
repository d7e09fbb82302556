/*
 * A slot whose tap is handed to the injected LinkResolver together with the component's list of
 * links, rather than launching an app directly. initialize must run before any tap, because it
 * injects mLinkResolver. The icon is faded only inside the onResolved callback. The icon and label
 * fields are not assigned anywhere in this class.
 */
package com.alronia.jigsaw.components.content.slots;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.alronia.jigsaw.Jigsaw;
import com.alronia.jigsaw.listeners.DebouncingOnClickListener;
import com.alronia.jigsaw.services.images.models.EvieImage;
import com.alronia.jigsaw.services.links.LinkCallback;
import com.alronia.jigsaw.services.links.LinkRequest;
import com.alronia.jigsaw.services.links.LinkResolver;

import java.util.Collections;
import java.util.List;

import javax.inject.Inject;

public class RemoteSlotComponent extends AbstractSlotComponent {

    //region Fields
    @Inject
    transient LinkResolver mLinkResolver;

    /**
     * Starts as an empty immutable list, so a tap on a slot with no links still builds a
     * LinkRequest instead of passing null.
     */
    private List<String> links = Collections.emptyList();

    private EvieImage icon;

    private String label;
    //endregion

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
            protected void click(final View view) {
                // The request takes the context of the view that was tapped, not the context
                // captured in bind.
                mLinkResolver.resolve(view.getContext(), new LinkRequest(links)
                        .component(RemoteSlotComponent.this)
                        .callback(new LinkCallback() {
                    @Override
                    public boolean onResolved(Intent intent) {
                        fade(holder.icon);
                        return true;
                    }
                }));
            }
        };
        bind(holder.icon, icon);
        holder.icon.setOnClickListener(listener);

        bind(holder.label, label, View.INVISIBLE);
        holder.label.setOnClickListener(listener);
    }
}
