/*
 * Fills JigsawActivity's package-private layoutService field from a provider. JigsawActivity reads
 * that field in onCreate, right after injecting itself.
 */
package com.alronia.jigsaw;

import com.alronia.jigsaw.services.layout.LayoutService;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class JigsawActivity_MembersInjector implements MembersInjector<JigsawActivity> {
  private final Provider<LayoutService> layoutServiceProvider;

  public JigsawActivity_MembersInjector(Provider<LayoutService> layoutServiceProvider) {
    // Checked only when assertions are enabled; otherwise a null provider fails later, on get().
    assert layoutServiceProvider != null;
    this.layoutServiceProvider = layoutServiceProvider;
  }

  public static MembersInjector<JigsawActivity> create(Provider<LayoutService> layoutServiceProvider) {
    return new JigsawActivity_MembersInjector(layoutServiceProvider);
  }

  @Override
  public void injectMembers(JigsawActivity instance) {
    // A null activity fails at once with this message instead of at the field write.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }
    // Asks the provider on every injection; whether that returns a shared instance depends on the
    // provider.
    instance.layoutService = layoutServiceProvider.get();
  }
}
