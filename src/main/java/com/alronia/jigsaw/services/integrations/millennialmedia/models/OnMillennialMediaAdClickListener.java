package com.alronia.jigsaw.services.integrations.millennialmedia.models;

/**
 * An empty listener interface.
 */
public interface OnMillennialMediaAdClickListener {

}
