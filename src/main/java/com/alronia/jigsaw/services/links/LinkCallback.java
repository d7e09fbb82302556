package com.alronia.jigsaw.services.links;

import android.content.Intent;

/**
 * Callback for when a jigsaw link is resolved.
 */
public interface LinkCallback {

  /**
   * Called when the provided link is resolved.
   *
   * @param intent The intent to start the activity, or null if the link was handled without one.
   * @return Whether to start the activity.
   */
  boolean onResolved(Intent intent);
}
