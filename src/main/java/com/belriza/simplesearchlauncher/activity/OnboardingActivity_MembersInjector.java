/*
 * Dagger member injector for OnboardingActivity. create wraps a LayoutSettingsManager provider.
 * injectMembers throws NullPointerException for a null activity, and otherwise sets the activity's
 * mLayoutSettingsManager field from the provider.
 */
package com.belriza.simplesearchlauncher.activity;

import com.belriza.simplesearchlauncher.settings.LayoutSettingsManager;

import dagger.MembersInjector;

import javax.inject.Provider;

public final class OnboardingActivity_MembersInjector implements MembersInjector<OnboardingActivity> {
    private final Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider;

    public OnboardingActivity_MembersInjector(
            Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
        // Checked only when Java assertions are enabled; otherwise a null provider is stored as
        // is.
        assert mLayoutSettingsManagerProvider != null;
        this.mLayoutSettingsManagerProvider = mLayoutSettingsManagerProvider;
    }

    public static MembersInjector<OnboardingActivity> create(
            Provider<LayoutSettingsManager> mLayoutSettingsManagerProvider) {
        return new OnboardingActivity_MembersInjector(mLayoutSettingsManagerProvider);
    }

    @Override
    public void injectMembers(OnboardingActivity instance) {
        if (instance == null) {
            throw new NullPointerException("Cannot inject members into a null reference");
        }
        // Asks the provider on every injection, so whether activities share one manager depends on
        // the provider's scope.
        instance.mLayoutSettingsManager = mLayoutSettingsManagerProvider.get();
    }
}
