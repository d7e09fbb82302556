/*
 * Sets only the shortcut service of an action component from a dagger Provider; the item-level
 * services are filled separately by the ActionItem injector.
 */
package com.alronia.jigsaw.components.actions;

import android.support.v7.widget.RecyclerView;

import com.alronia.jigsaw.services.shortcuts.ShortcutService;

import dagger.MembersInjector;

import javax.inject.Provider;

@SuppressWarnings("unchecked")
public final class AbstractActionComponent_MembersInjector<VH extends RecyclerView.ViewHolder> implements MembersInjector<AbstractActionComponent<VH>> {
  private final Provider<ShortcutService> shortcutServiceProvider;

  public AbstractActionComponent_MembersInjector(Provider<ShortcutService> shortcutServiceProvider) {
    // Checked only when Java assertions are enabled.
    assert shortcutServiceProvider != null;
    this.shortcutServiceProvider = shortcutServiceProvider;
  }

  public static <VH extends RecyclerView.ViewHolder> MembersInjector<AbstractActionComponent<VH>> create(Provider<ShortcutService> shortcutServiceProvider) {  
      return new AbstractActionComponent_MembersInjector<VH>(shortcutServiceProvider);
  }

  @Override
  public void injectMembers(AbstractActionComponent<VH> instance) {
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Fetched from the provider on every call. A null result leaves initialize skipping the
    // shortcut icon preload, and the component's items rely on their own injected copy.
    instance.shortcutService = shortcutServiceProvider.get();
  }
}
