/*
 * Fills the four injected fields of an ActionRowComponent: the shortcut service, the action
 * preference store, the action customizer and the analytics service. The constructor, or create,
 * keeps one provider for each field. Each injectMembers call asks every provider for a value in
 * that order and assigns it directly to the instance's field, which is reachable from this
 * package.
 */
package com.alronia.jigsaw.components.actions;

import com.alronia.jigsaw.services.actions.ActionCustomizer;
import com.alronia.jigsaw.services.actions.ActionPreferenceStore;
import com.alronia.jigsaw.services.analytics.AnalyticsService;
import com.alronia.jigsaw.services.shortcuts.ShortcutService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class ActionRowComponent_MembersInjector implements MembersInjector<ActionRowComponent> {
  private final Provider<ShortcutService> shortcutServiceProvider;

  private final Provider<ActionPreferenceStore> preferencesProvider;

  private final Provider<ActionCustomizer> customizerProvider;

  private final Provider<AnalyticsService> analyticsServiceProvider;

  public ActionRowComponent_MembersInjector(Provider<ShortcutService> shortcutServiceProvider, Provider<ActionPreferenceStore> preferencesProvider, Provider<ActionCustomizer> customizerProvider, Provider<AnalyticsService> analyticsServiceProvider) {  
    // These asserts run only when Java assertions are enabled; otherwise a null provider surfaces
    // later as a NullPointerException inside injectMembers.
    assert shortcutServiceProvider != null;
    this.shortcutServiceProvider = shortcutServiceProvider;
    assert preferencesProvider != null;
    this.preferencesProvider = preferencesProvider;
    assert customizerProvider != null;
    this.customizerProvider = customizerProvider;
    assert analyticsServiceProvider != null;
    this.analyticsServiceProvider = analyticsServiceProvider;
  }

  @Override
  public void injectMembers(ActionRowComponent instance) {  
    // A null instance fails at once, before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    instance.shortcutService = shortcutServiceProvider.get();
    instance.preferences = preferencesProvider.get();
    instance.customizer = customizerProvider.get();
    instance.analyticsService = analyticsServiceProvider.get();
  }

  /**
   * Static factory that passes the four providers straight to the constructor in the same order.
   */
  public static MembersInjector<ActionRowComponent> create(Provider<ShortcutService> shortcutServiceProvider, Provider<ActionPreferenceStore> preferencesProvider, Provider<ActionCustomizer> customizerProvider, Provider<AnalyticsService> analyticsServiceProvider) {  
      return new ActionRowComponent_MembersInjector(shortcutServiceProvider, preferencesProvider, customizerProvider, analyticsServiceProvider);
  }
}
