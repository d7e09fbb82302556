/*
 * Implements Dagger's member injection for BaseApplication. It holds one provider per injected
 * field. injectMembers pulls a value from each provider on every call and writes it into the
 * matching package-private field. setup() triggers this through the component's inject(this).
 */
package com.miletix.smartlauncher;

import com.alronia.jigsaw.Jigsaw;
import com.belriza.simplesearchlauncher.iconpack.IconPackManager;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;
import com.belriza.simplesearchlauncher.utils.MemoryRegistry;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class BaseApplication_MembersInjector implements MembersInjector<BaseApplication> {
  private final Provider<LocalAppsManager> localAppsManagerProvider;
  private final Provider<IconPackManager> mIconPackManagerProvider;
  private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;
  private final Provider<Jigsaw> mJigsawProvider;
  private final Provider<MemoryRegistry> mMemoryRegistryProvider;

  public BaseApplication_MembersInjector(
      Provider<LocalAppsManager> localAppsManagerProvider, 
      Provider<IconPackManager> mIconPackManagerProvider, 
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider, 
      Provider<Jigsaw> mJigsawProvider, 
      Provider<MemoryRegistry> mMemoryRegistryProvider) {  
    // The asserts only take effect when Java assertions are enabled. Otherwise a null provider
    // shows up as a NullPointerException in injectMembers.
    assert localAppsManagerProvider != null;
    this.localAppsManagerProvider = localAppsManagerProvider;  
    assert mIconPackManagerProvider != null;
    this.mIconPackManagerProvider = mIconPackManagerProvider;  
    assert mLayoutSettingsManagerProvider != null;
    this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;  
    assert mJigsawProvider != null;
    this.mJigsawProvider = mJigsawProvider;  
    assert mMemoryRegistryProvider != null;
    this.mMemoryRegistryProvider = mMemoryRegistryProvider;
  }

  /**
   * The static factory is equivalent to the constructor and returns the injector behind the
   * MembersInjector interface.
   */
  public static MembersInjector<BaseApplication> create(
      Provider<LocalAppsManager> localAppsManagerProvider, 
      Provider<IconPackManager> mIconPackManagerProvider, 
      Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider, 
      Provider<Jigsaw> mJigsawProvider, 
      Provider<MemoryRegistry> mMemoryRegistryProvider) {  
    return new BaseApplication_MembersInjector(localAppsManagerProvider, mIconPackManagerProvider, mLayoutSettingsManagerProvider, mJigsawProvider, mMemoryRegistryProvider);
  }

  @Override
  public void injectMembers(BaseApplication instance) {  
    // A null target is rejected before any provider is asked for a value.
    if (instance == null) {
      throw new NullPointerException("Cannot inject members into a null reference");
    }  
    // Each provider is queried once per call. Whether repeated calls yield the same object depends
    // on the binding's scope.
    instance.localAppsManager = localAppsManagerProvider.get();  
    instance.mIconPackManager = mIconPackManagerProvider.get();  
    instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();  
    instance.mJigsaw = mJigsawProvider.get();  
    instance.mMemoryRegistry = mMemoryRegistryProvider.get();
  }
}
