/*
 * Extends FlavorComponent, so any implementation must provide every flavor overload plus the
 * app-wide ones here. These cover the application, activities, fragments, model and manager
 * classes, views and a network fetcher, each as a separate inject overload.
 */
package com.belriza.simplesearchlauncher.dagger;

import com.belriza.simplesearchlauncher.activity.CardActivity;
import com.belriza.simplesearchlauncher.activity.OnboardingActivity;
import com.belriza.simplesearchlauncher.allapps.AllAppsFragment;
import com.belriza.simplesearchlauncher.fragment.browse.BrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.PlacesBrowseFragment;
import com.belriza.simplesearchlauncher.fragment.browse.TvBrowseFragment;
import com.belriza.simplesearchlauncher.model.AppsInfoIconFilter;
import com.belriza.simplesearchlauncher.model.managers.BackupRestoreManager;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutView;
import com.belriza.simplesearchlauncher.shortcuts.DeepShortcutsFragment;
import com.belriza.simplesearchlauncher.widget.WidgetsFragment;
import com.miletix.smartlauncher.BaseApplication;
import com.miletix.smartlauncher.FlavorInitializer;
import com.miletix.smartlauncher.Launcher;
import com.miletix.smartlauncher.LauncherAppState;
import com.miletix.smartlauncher.LauncherModel;
import com.miletix.smartlauncher.SearchUiHelper;
import com.miletix.smartlauncher.fresco.HybridNetworkFetcher;

public interface LauncherAppComponent extends FlavorComponent
{
	/**
	 * Java chooses among these overloads by the argument's static type at compile time. A subclass
	 * passed through a variable of its parent type reaches the parent's overload.
	 */
	void inject(AppsInfoIconFilter appsInfoIconFilter);

	void inject(BackupRestoreManager backupRestoreManager);

	void inject(BaseApplication baseApplication);

	void inject(CardActivity activity);

	void inject(OnboardingActivity onboardingActivity);

	void inject(WidgetsFragment widgetsFragment);

	void inject(BrowseFragment browseFragment);

	void inject(PlacesBrowseFragment placesBrowseFragment);

	void inject(TvBrowseFragment tvBrowseFragment);

	/**
	 * LauncherAppState, which IconPickerFragment queries for its grid column count, is itself one
	 * of the targets.
	 */
	void inject(LauncherAppState launcherAppState);

    void inject(Launcher launcher);

	void inject(AllAppsFragment allAppsFragment);

	void inject(LauncherModel launcherModel);

	void inject(SearchUiHelper searchUiHelper);

	void inject(FlavorInitializer flavorInitializer);

	void inject(DeepShortcutsFragment deepShortcutsFragment);

	void inject(DeepShortcutView deepShortcutView);

	// for fresco
	void inject(HybridNetworkFetcher fetcher);
}
