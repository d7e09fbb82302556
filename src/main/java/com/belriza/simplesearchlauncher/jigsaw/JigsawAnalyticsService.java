package com.belriza.simplesearchlauncher.jigsaw;

import android.content.Context;

import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.belriza.simplesearchlauncher.analytics.AnalyticsHandler;

/**
 * Provides hooks that will be called throughout the lifetime of a Jigsaw card.
 */
public class JigsawAnalyticsService extends AbstractJigsawAnalyticsService {

  /**
   * Adds no behaviour; every hook comes from AbstractJigsawAnalyticsService with these three
   * dependencies.
   */
  public JigsawAnalyticsService(Context context, AnalyticsHandler handler, ActionPreferenceStore preferences) {
    super(context, handler, preferences);
  }

}
