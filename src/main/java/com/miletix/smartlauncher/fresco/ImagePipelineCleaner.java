/*
 * Empties Fresco's in-memory image caches a short while after an activity pauses, then immediately
 * prefetches the icons of the current recent-items list back into the bitmap cache. Pausing
 * schedules the shared mCacheCleaner runnable and resuming removes it, so both calls must pass the
 * same instance for a quick pause-and-resume to cancel the cleanup. Refilling walks each recent
 * item through prefetchIcon, which chooses an image source by item type. Every choice ends in the
 * two prefetch overloads: resource IDs become resource requests, and URIs become URI requests.
 */
package com.miletix.smartlauncher.fresco;

import android.app.Activity;
import android.app.Application;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.imagepipeline.core.ImagePipeline;
import com.facebook.imagepipeline.request.ImageRequest;
import com.facebook.imagepipeline.request.ImageRequestBuilder;
import com.belriza.simplesearchlauncher.adapter.RecentItemsSearchResultRecyclerAdapter;
import com.belriza.simplesearchlauncher.fragment.Executors;
import com.belriza.simplesearchlauncher.model.itemdata.ActionEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.AppLinkData;
import com.belriza.simplesearchlauncher.model.itemdata.BaseEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.IClickableAppEntityItem;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.itemdata.RemoteAppEntityData;
import com.belriza.simplesearchlauncher.model.itemdata.SearchItemData;
import com.belriza.simplesearchlauncher.model.itemdata.settings.BaseSettingsItemData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.miletix.smartlauncher.SearchUiHelper;
import com.zenui.theme.launcher.asus.R;

/**
 * Cleans up the ImagePipeline MemoryCache across all running activities
 */

public class ImagePipelineCleaner implements Application.ActivityLifecycleCallbacks {

	private ImagePipeline mImagePipeline;
	private Resources mResources;
	private LocalAppsManager mLocalAppsManager;
	private SearchUiHelper mSearchUiHelper;

	private Runnable mCacheCleaner = new Runnable() {

		@Override
		public void run() {
			//If not initialized, clearing them is a no-op
			if (mSearchUiHelper != null) {
				// Clearing must come before the prefetch loop, otherwise the freshly prefetched
				// recent icons would be wiped along with everything else.
				mImagePipeline.clearMemoryCaches();
				RecentItemsSearchResultRecyclerAdapter recents = mSearchUiHelper.getRecentItemsAdapter();
				int count = recents.getItemCount();
				for (int i = 0; i < count; i++) {
					// A null item returned here is skipped by the guard at the top of
					// prefetchIcon.
					prefetchIcon(recents.getItem(i));
				}
			}
		}
	};


	public ImagePipelineCleaner(Resources resources, SearchUiHelper searchUiHelper, LocalAppsManager localAppsManager) {
		mResources = resources;
		mSearchUiHelper = searchUiHelper;
		mLocalAppsManager = localAppsManager;
		// The pipeline is looked up once here, so Fresco must already be initialized when this
		// constructor runs.
		mImagePipeline = Fresco.getImagePipeline();
	}

	@Override
	public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
	}

	@Override
	public void onActivityStarted(Activity activity) {
	}

	@Override
	public void onActivityResumed(Activity activity) {
		//might not have fired
		Executors.getMainThreadExecutor().removeCallback(mCacheCleaner);
	}

	@Override
	public void onActivityPaused(Activity activity) {
		//Delay clearing cache by 2 seconds; cancelled if an activity resumes meanwhile
		Executors.getMainThreadExecutor().execute(mCacheCleaner, 2000L);
	}

	@Override
	public void onActivityStopped(Activity activity) {
	}

	@Override
	public void onActivitySaveInstanceState(Activity activity, Bundle outState) {

	}

	@Override
	public void onActivityDestroyed(Activity activity) {

	}

	/*
	prefetch the icon for a single item
	 */
	private void prefetchIcon(SearchItemData item) {
		// Any missing dependency makes the whole prefetch a no-op rather than failing partway
		// through a type branch.
		if (item == null || mResources == null || mLocalAppsManager == null || mImagePipeline == null) {
			return;
		}

		switch (item.getItemType()) {
		case ENTITY_PLACE:
		case ENTITY_MOVIE:
		case ENTITY_TVSHOW:
		case ENTITY_ARTIST:
		case ENTITY_ALBUM:
		case ENTITY_SONG:
		case ENTITY_SUGGESTION: {
			BaseEntityData entityData = (BaseEntityData) item;
			int iconId = entityData.getIconResourceId();
			// A resource ID of zero or below means the entity has no icon of its own, so the
			// default app icon is cached instead.
			if (iconId > 0) {
				prefetch(iconId);
			} else {
				prefetch(R.drawable.default_app_icon);
			}
			break;
		}
		case LOCAL_APP: {
			//Prefetch  local app icon
			final LocalAppData localAppData = (LocalAppData) item;
			prefetchAppIcon(localAppData);
			break;
		}
		case ENTITY_APP_LINK: {
			prefetchAppLinkIcon((AppLinkData) item);
			break;
		}

		case REMOTE_APP: {
			//Prefetch icon from remote image url
			BaseEntityData entityData = (BaseEntityData) item;
			// getDimension returns pixels as a float and the cast truncates, for example 48.75
			// becomes 48, which is the width passed when building the icon URL.
			int iconWidth = (int) mResources.getDimension(R.dimen.search_list_item_icon_size);
			String iconImageUrl = entityData.getIconImageUrl(iconWidth);
			// A null or empty URL falls back to the default app icon rather than issuing a request
			// with no target.
			if (!TextUtils.isEmpty(iconImageUrl)) {
				prefetch(ImageRequest.fromUri(iconImageUrl));
			} else {
				prefetch(R.drawable.default_app_icon);
			}
			break;
		}
		case WEB_AUTOCOMPLETE: {
			//Prefetch magnifying glass search icon if the widget is enabled, or
			//Google Now quick search app icon if detected, or
			//default browser app icon
			if (mResources.getBoolean(R.bool.widget_enabled)) {
				prefetch(R.drawable.ic_search);
			} else {
				// Fallback chain: Google Now quick search app, then default browser, and if both
				// are null prefetchAppIcon caches the default app icon.
				LocalAppData gnowApp = mLocalAppsManager.getGoogleNowQuickSearchApp();
				if (gnowApp == null) {
					gnowApp = mLocalAppsManager.getDefaultBrowserApp();
				}
				prefetchAppIcon(gnowApp);
			}
			break;
		}
		case CALENDAR_EVENT: {
			final LocalAppData calendar = mLocalAppsManager.getDefaultCalendarApp();
			prefetchAppIcon(calendar);
			break;
		}
		case PHONE_NUMBER: {
			final LocalAppData phone = mLocalAppsManager.getDefaultPhoneApp();
			prefetchAppIcon(phone);
			break;
		}
		case SETTINGS_DEEPLINK: {
			final LocalAppData settingsApp = mLocalAppsManager.getSettingsApp();

			// The settings app icon takes precedence; only without it is the item's own resource
			// used, and prefetch(int) ignores IDs of zero or below.
			if (settingsApp != null) {
				prefetchAppIcon(settingsApp);
			} else {
				final BaseSettingsItemData settingsItem = (BaseSettingsItemData) item;
				prefetch(settingsItem.getIconResId());
			}
			break;
		}

		case ENTITY_ACTION: {
			final ActionEntityItem actionEntityItem = (ActionEntityItem) item;
			// Every app link of the action is prefetched, each through the same rules as a
			// standalone app link.
			for (AppLinkData app : actionEntityItem.getAppLinks()) {
				prefetchAppLinkIcon(app);
			}
			break;
		}

		// Item types not listed in this switch prefetch nothing.
		case BROWSER_HISTORY: {
			prefetchAppIcon(mLocalAppsManager.getDefaultBrowserApp());
			break;
		}
		}
	}


	/**
	 * An explicit resource ID wins; otherwise the linked app entity is fed back into prefetchIcon,
	 * so the LOCAL_APP or REMOTE_APP branch handles it, and any other app type prefetches nothing.
	 */
	private void prefetchAppLinkIcon(AppLinkData appLinkData) {
		if (appLinkData.getIconResId() > 0) {
			prefetch(appLinkData.getIconResId());
		} else {
			IClickableAppEntityItem clickableAppEntityItem = appLinkData.getAppEntityItem();
			if (clickableAppEntityItem.getAppType() == IClickableAppEntityItem.AppType.LOCAL_APP) {
				prefetchIcon((LocalAppData) clickableAppEntityItem);
			} else if (clickableAppEntityItem.getAppType() == IClickableAppEntityItem.AppType.REMOTE_APP) {
				prefetchIcon((RemoteAppEntityData)clickableAppEntityItem);
			}
		}
	}

	private void prefetchAppIcon(LocalAppData localAppData) {
		if (localAppData != null) {
			// A local app's icon is addressed by a URI built by HybridNetworkFetcher from the app
			// data; a null app falls back to the default icon.
			prefetch(ImageRequest.fromUri(HybridNetworkFetcher.getMagicResourceUri(localAppData)));
		} else {
			prefetch(R.drawable.default_app_icon);
		}
	}

	private void prefetch(int resId) {
		// IDs of zero or below are silently dropped, which also covers the settings item case when
		// it has no icon.
		if (resId > 0) {
			prefetch(ImageRequestBuilder.newBuilderWithResourceId(resId).build());
		}
	}

	private void prefetch(ImageRequest imageRequest) {
		if (mImagePipeline != null) {
			// The returned data source is discarded and no caller context is passed; the request
			// only warms the bitmap cache.
			mImagePipeline.prefetchToBitmapCache(imageRequest, null);
		}
	}
}
