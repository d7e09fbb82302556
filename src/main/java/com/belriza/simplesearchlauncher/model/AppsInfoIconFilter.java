/*
 * Looks up a custom icon for an app activity. It prefers the in-memory LocalAppsManager and falls
 * back to the apps info database only until startup completes. The constructor injects
 * mLocalAppsManager before anything else, creates the database helper, and registers the listener
 * that ends the fallback.
 */
package com.belriza.simplesearchlauncher.model;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;

import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.LoadingNotificationsHelper;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.miletix.smartlauncher.LauncherApplication;

import javax.inject.Inject;

public class AppsInfoIconFilter {
	private Context mContext;
	private AppsInfoDataHelper mAppsInfoDataHelper;
	/**
	 * Stays false until the startup-completed listener runs. After that the database is never
	 * queried.
	 */
	private boolean mLocalAppsLoaded = false;
	@Inject
	LocalAppsManager mLocalAppsManager;

	public AppsInfoIconFilter(Context context) {
		LauncherApplication.getInjector(context).getLauncherAppComponent().inject(this);
		mContext = context;
		mAppsInfoDataHelper = new AppsInfoDataHelper(mContext);

		//once startup has completed, stop falling back to the database
		LoadingNotificationsHelper.registerStartupCompletedListener(new LoadingNotificationsHelper.StartupCompletedListener() {
			@Override
			public void onStartupCompleted() {
				mLocalAppsLoaded = true;
			}
		});
	}

	public BitmapDrawable getForcedCustomIcon(String packageName, String className) {
		// A known app without a custom icon returns null here without checking the database. The
		// database is used only when the manager has no entry for this component.
		LocalAppData appData = mLocalAppsManager.getApp(packageName, className);
		if (appData != null) {
			Bitmap bitmap = appData.getCustomIcon();
			if (bitmap != null) {
				return new BitmapDrawable(mContext.getResources(), bitmap);
			}
		} else if (!mLocalAppsLoaded) {
			//if we know that apps were not loaded yet, fetch from the apps info db
			AppsInfoDataHelper.AppInfo appInfo = mAppsInfoDataHelper.getApp(packageName, className);
			if (appInfo != null && appInfo.icon != null) {
				return new BitmapDrawable(mContext.getResources(), appInfo.icon);
			}
		}

		return null;
	}
}
