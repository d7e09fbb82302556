/*
 * Fills the injected fields of an ActionButtonComponent from two providers. The constructor, or
 * create, keeps the shortcut-service and analytics-service providers, and each injectMembers call
 * takes a value from each provider and assigns it to the instance.
 */
package com.alronia.jigsaw.components.actions;

import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActionButtonComponent_MembersInjector implements MembersInjector<ActionButtonComponent> {
  private final Provider<ShortcutService> shortcutServiceProvider;

  private final Provider<AnalyticsService> analyticsServiceProvider;

  public ActionButtonComponent_MembersInjector(Provider<ShortcutService> shortcutServiceProvider, Provider<AnalyticsService> analyticsServiceProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null provider surfaces
    // later as a NullPointerException inside injectMembers.
    assert shortcutServiceProvider != null;
    this.shortcutServiceProvider = shortcutServiceProvider;
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
  }

  @Override
  public void injectMembers(ActionButtonComponent instance) {  
    // A null instance fails at once, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.shortcutService = shortcutServiceProvider.get();
    instance.analyticsService = analyticsServiceProvider.get();
  }

  public static MembersInjector<ActionButtonComponent> create(Provider<ShortcutService> shortcutServiceProvider, Provider<AnalyticsService> analyticsServiceProvider) {  
      return new ActionButtonComponent_MembersInjector(shortcutServiceProvider, analyticsServiceProvider);
  }
}
