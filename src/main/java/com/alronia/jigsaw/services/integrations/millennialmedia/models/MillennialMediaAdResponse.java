package com.alronia.jigsaw.services.integrations.millennialmedia.models;

import com.alronia.jigsaw.components.integrations.millennialmedia.AbstractAdComponent;

/**
 * Represents a response from Millennial Media's ad loading API.
 */
public interface MillennialMediaAdResponse {

    /**
     * An empty ad response.
     */
    MillennialMediaAdResponse NO_RESPONSE = new MillennialMediaAdResponse() {

        // NO_RESPONSE always reports not ready, so callers must check ready() before calling
        // bind().
        @Override
        public boolean ready() {
            return false;
        }

        @Override
        public void bind(AbstractAdComponent.Holder holder, OnMillennialMediaAdClickListener listener) {
            // Binding the empty response is always an error, so a caller that skipped the ready()
            // check fails here.
            throw new IllegalStateException("Cannot bind to an empty response.");
        }
    };

    /**
     * @return Whether this ad is ready.
     */
    boolean ready();

    /**
     * Bind this ad to its view.
     *
     * @param holder The view holder.
     * @param listener The click listener.
     */
    public void bind(AbstractAdComponent.Holder holder, OnMillennialMediaAdClickListener listener);
}
