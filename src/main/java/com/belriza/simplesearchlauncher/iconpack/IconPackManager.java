/*
 * Finds installed icon packs, remembers the chosen one in private shared preferences and pushes
 * each change out to the launcher. getAllIconPacks queries every IconPackType intent, keeps one
 * exported activity per package and turns each into an IconPack through getIconPackForResolveInfo.
 * A selection goes to setCurrentIconPack, which stores package name and version code, installs a
 * matching IconPackFilter in the icon cache, clears image memory caches, forces a model reload and
 * notifies registered DataSetObservers. verifyAndReload and onPackageChanged both end in
 * setCurrentIconPack, falling back to the built-in system entry when the stored pack can no longer
 * be resolved.
 */
package com.belriza.simplesearchlauncher.iconpack;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DataSetObservable;
import android.database.DataSetObserver;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.zenui.theme.launcher.asus.R;
import com.belriza.simplesearchlauncher.model.itemdata.LocalAppData;
import com.belriza.simplesearchlauncher.model.managers.LocalAppsManager;
import com.belriza.simplesearchlauncher.utils.UpgradeUtil;
import com.miletix.smartlauncher.LauncherAppState;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Manages loading and changing {@link com.belriza.simplesearchlauncher.iconpack.IconPack} objects, and helps notify
 * other parts of the app when the icon pack changes.
 */
public class IconPackManager {

    /**
     * Name of the preferences file that holds the selection under the keys label, package_name and
     * version_code; getSharedPreferencesKey exposes it to other code.
     */
    private static final String ICON_PACK_PREF_NAME = IconPackManager.class.getCanonicalName() + ".pref";

    private Context mContext;
    private SharedPreferences mSharedPreferences;
    private LocalAppsManager mLocalAppsManager;
    private DataSetObservable mDataSetObservable;
    /**
     * Pseudo pack meaning "no icon pack". Its null package name is what gets stored when it is
     * selected, and getCurrentIconPackPackageName then returns null, so the rest of the class
     * treats a null package name as the system default.
     */
    private final IconPack mSystemDefault;

    public IconPackManager(Context context, LocalAppsManager localAppsManager) {
        mContext = context;
        mLocalAppsManager = localAppsManager;

        mSharedPreferences = context.getSharedPreferences(ICON_PACK_PREF_NAME, Context.MODE_PRIVATE);
        UpgradeUtil.processUpgrade(mSharedPreferences, null, 0);
        mDataSetObservable = new DataSetObservable();

        mSystemDefault = new IconPack();
        mSystemDefault.label = "System";
        mSystemDefault.icon = mContext.getResources().getDrawable(R.drawable.default_app_icon);
        mSystemDefault.packageName = null;
        mSystemDefault.versionCode = 0;
    }


    /**
    * This method is used to get all possible icon packs, sorted by label,
    * with the system default first.
    */
    public List<IconPack> getAllIconPacks(){
    	PackageManager pm = mContext.getPackageManager();
        List<IconPack> result = new ArrayList<IconPack>();
        // Keyed by package name so that a pack answering several IconPackType intents is listed
        // once; the first exported activity found for a package wins and later ones are skipped.
        final Map<String, ResolveInfo> foundPacks = new HashMap<String, ResolveInfo>();

        for (IconPackType iconPackType : IconPackType.values()) {
            final List<ResolveInfo> supportedPackages = pm.queryIntentActivities(iconPackType.makeIntent(), 0);
            for (ResolveInfo info : supportedPackages) {
                //do not query packages we already checked
                //ensure that the package is actually exported
                if (info.activityInfo.exported && !foundPacks.containsKey(info.activityInfo.packageName)){
                    foundPacks.put(info.activityInfo.packageName, info);
                }
            }
        }

    	for(ResolveInfo app: foundPacks.values()){
            // Passing true forces the PackageManager path, so label, launcher icon and version
            // code come from the installed package. A package that vanished since the query yields
            // null and is left out of the list.
            IconPack iconPack = getIconPackForResolveInfo(app, pm, true);
            if (iconPack != null) {
                result.add(iconPack);
            }
    	}

    	// Sorts case-insensitively by label; the PackageManager path substitutes an empty string
    	// for a missing label.
    	Collections.sort(result, new Comparator<IconPack>(){
			@Override
			public int compare(IconPack lhs, IconPack rhs) {
                String lhsLabel = (lhs != null ? lhs.label : null);
                String rhsLabel = (rhs != null ? rhs.label : null);
                return String.CASE_INSENSITIVE_ORDER.compare(lhsLabel, rhsLabel);
			}

    	});

        // Inserted only after sorting, so the system entry is always first whatever its label.
        result.add(0, mSystemDefault);

        return result;
    }

    public String getCurrentIconPackPackageName() {
        return mSharedPreferences.getString("package_name", null);
    }

    public int getCurrentIconPackVersionCode() {
        return mSharedPreferences.getInt("version_code", 0);
    }

    public void setCurrentIconPack(IconPack iconPack) {
        // Committed synchronously before anything else, because the filter below is built by
        // reading these values back from preferences.
        final SharedPreferences.Editor editor = mSharedPreferences.edit();
        editor.putString("label", iconPack.label);
        editor.putString("package_name", iconPack.packageName);
        editor.putInt("version_code", iconPack.versionCode);
        editor.commit();

        IconPackFilter filter = null;
        if(getCurrentIconPackPackageName() != null)
            filter = new IconPackFilter(mContext.getApplicationContext(), getCurrentIconPackPackageName(), getCurrentIconPackVersionCode());
        // When the system default is selected the stored package name is null, so no filter is
        // built and the icon cache receives null.
        LauncherAppState.getInstance().getIconCache().setIconPackFilter(filter);

        // Runs after the new filter is installed, so anything reloaded from here on is fetched
        // with it; observers are notified last, once cache and model have been reset.
        Fresco.getImagePipeline().clearMemoryCaches();
        LauncherAppState.getInstance().getModel().forceReload();

        notifyDataChanged();
    }

    public void notifyDataChanged() {
        mDataSetObservable.notifyChanged();
    }

    public IconPack verifyAndReload() {
        // Starts from the system default so that a stored pack that is uninstalled or no longer
        // exported falls back to it. A null stored name matches the system entry itself, since
        // TextUtils.equals treats two nulls as equal; all other entries carry distinct real
        // package names, so at most one of them can match.
        IconPack selectedPack = mSystemDefault;
        String currentIconPack = getCurrentIconPackPackageName();
        List<IconPack> packs = getAllIconPacks();
        for(IconPack pack: packs) {
            if(TextUtils.equals(currentIconPack, pack.getPackageName()))
                selectedPack = pack;
        }

        // Reapplying stores the freshly queried version code as well, so after a pack update the
        // filter is rebuilt with the new value.
        setCurrentIconPack(selectedPack);
        return selectedPack;
    }

    public void registerDataSetObserver(DataSetObserver observer) {
        try {
            mDataSetObservable.registerObserver(observer);
        } catch (IllegalStateException e) {
            // Ignore, can be thrown if registering a single observer multiple times.
        }
    }

    public void unregisterDataSetObserver(DataSetObserver observer) {
        try {
            mDataSetObservable.unregisterObserver(observer);
        } catch (IllegalStateException e) {
            // Ignore, can be thrown if the observer was not registered.
        }
    }

    //TODO: register a package receiver instead
    public void onPackageChanged(Intent event) {
        // The package name is the scheme-specific part of the broadcast's package: data URI.
        if(event.getData() == null)
            return;
        String pkg = event.getData().getEncodedSchemeSpecificPart();
        if(pkg == null || !pkg.equals(getCurrentIconPackPackageName())) //we don't care if the package is not active
            return;

        // A removal that is part of a replace is ignored here and left to the
        // ACTION_PACKAGE_REPLACED handling below; only a real removal reverts to the system
        // default.
        if(Intent.ACTION_PACKAGE_REMOVED.equals(event.getAction()) ||
                Intent.ACTION_PACKAGE_FULLY_REMOVED.equals(event.getAction())) {
            if(!event.getBooleanExtra(Intent.EXTRA_REPLACING, false)){
                setCurrentIconPack(mSystemDefault); //new icon pack has not been installed
            }
            return;
        } else if(!Intent.ACTION_PACKAGE_CHANGED.equals(event.getAction()) &&
                !Intent.ACTION_PACKAGE_REPLACED.equals(event.getAction())){
            return; //not relevant
        }

        //check if icon pack is still active
        PackageManager pm = mContext.getPackageManager();
        IconPack iconPack = null;

        // Each IconPackType intent is restricted to the active package with setPackage; the first
        // exported activity of the first type that resolves decides. The inner break stops at that
        // activity even when getIconPackForResolveInfo returned null, in which case the next type
        // is tried.
        for(IconPackType iconPackType: IconPackType.values()){

            Intent intent = iconPackType.makeIntent();
            //only look at the current icon pack
            intent.setPackage(getCurrentIconPackPackageName());
            List<ResolveInfo> resolved = pm.queryIntentActivities(intent, 0);
                //check if the selected icon pack wants to be enabled
            for(ResolveInfo info: resolved) {
                if(info.activityInfo.exported){
                    // false lets getIconPackForResolveInfo take label and version code from
                    // LocalAppsManager when it knows the app, and no icon is loaded.
                    iconPack = getIconPackForResolveInfo(info, pm, false);
                    break;
                }
            }

            if(iconPack != null) //we found an iconpack
                break;
        }

        // No type resolved to a usable exported activity of the pack, for example after its
        // activities were disabled, so the selection reverts to the system default.
        if(iconPack == null) {
            setCurrentIconPack(mSystemDefault);
        } else {
            setCurrentIconPack(iconPack);
        }
    }

    /**
     * Returns null only when the package is no longer installed. With loadIconFromPackage false
     * and the app known to LocalAppsManager, label and version code come from that manager and the
     * icon stays null; otherwise the version code and label are read through the PackageManager,
     * the icon only when loadIconFromPackage is true, and an empty label replaces a missing one.
     */
    private IconPack getIconPackForResolveInfo(ResolveInfo resolveInfo, PackageManager pm, boolean loadIconFromPackage) {

        IconPack iconPack = null;
        LocalAppData info = mLocalAppsManager.getAppByPackageName(resolveInfo.activityInfo.packageName);
        if(info != null && !loadIconFromPackage) {
            Drawable icon = null;
            iconPack = new IconPack();
            iconPack.label = info.getLabel();
            iconPack.icon = icon;
            iconPack.packageName = resolveInfo.activityInfo.packageName;
            iconPack.versionCode = info.getVersionCode();
        } else {
            int versionCode = 0;
            try {
                PackageInfo packageInfo = pm.getPackageInfo(resolveInfo.activityInfo.packageName, 0);
                versionCode = packageInfo.versionCode;
            } catch (PackageManager.NameNotFoundException e) {
                // iconPack is still null here, so callers see null for a package that disappeared
                // between the activity query and this lookup.
                return iconPack;
            }
            CharSequence label = resolveInfo.loadLabel(pm);
            Drawable icon = (loadIconFromPackage) ? resolveInfo.loadIcon(pm) : null;

            iconPack = new IconPack();
            iconPack.label = (label != null ? label.toString() : "");
            iconPack.icon = icon;
            iconPack.packageName = resolveInfo.activityInfo.packageName;
            iconPack.versionCode = versionCode;
        }

        return iconPack;
    }

    public Intent getMarketSearchIntent() {
        // Builds, but does not start, a view intent for a market search on the query "icon pack".
        Intent newIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://search?q=icon%20pack&c=apps"));

        return newIntent;
    }

    /**
     * Static so that code without a manager instance can open the same preferences file.
     */
    public static String getSharedPreferencesKey() {
        return ICON_PACK_PREF_NAME;
    }

}
