/*
 * Resolves a launchable activity into a record of its label, icon and launch intent. Subclasses
 * implement resolve by pairing one of the two lookup helpers with load. One helper queries by
 * intent; the other looks up by package and activity name. load fills the given intent with the
 * component that was found and reads that component's label and icon. Each helper returns null
 * when nothing matches, and load then returns null too, so callers of resolve must handle a null
 * result.
 */
package com.alronia.jigsaw.services.apps;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import java.util.List;

import timber.log.Timber;

public abstract class App {

    /**
     * Returns null when no matching activity is available; the implementations shown build their
     * own intent before looking it up.
     */
    public abstract Data resolve(Context context);

    /**
     * Takes the first activity the package manager lists for the intent, queried with no flags. A
     * null intent or an empty result gives null, so when several handlers exist the choice rests
     * on the package manager's ordering.
     */
    protected ActivityInfo lookup(PackageManager pm, Intent intent) {
        ActivityInfo account = null;

        if (intent != null) {
            List<ResolveInfo> matches = pm.queryIntentActivities(intent, 0);

            if (!matches.isEmpty()) {
                ResolveInfo info = matches.get(0);
                account = info.activityInfo;
            }
        }

        return account;
    }

    /**
     * Matches the exact activity name against the package's declared activities, or uses the
     * package's launch activity when the name is the literal ANY. Empty names, an unknown activity
     * or a package that is not installed all give null.
     */
    protected ActivityInfo lookup(PackageManager pm, String packageName, String activityName) {
        ActivityInfo info = null;

        try {
            if (!TextUtils.isEmpty(packageName) && !TextUtils.isEmpty(activityName)) {
                if (activityName.equals("ANY")) {
                    info = getDefaultActivity(pm, packageName);
                } else {
                    // GET_ACTIVITIES is required here, otherwise the activities array is left null
                    // and nothing could match.
                    PackageInfo packageInfo = pm.getPackageInfo(packageName, PackageManager.GET_ACTIVITIES);
                    if (packageInfo != null && packageInfo.activities != null) {
                        for(ActivityInfo activityInfo : packageInfo.activities) {
                            // Compared with equals, so activityName must match ActivityInfo.name
                            // exactly.
                            if(activityName.equals(activityInfo.name)) {
                                info = activityInfo;
                                break;
                            }
                        }
                    }
                }
            }
        } catch(PackageManager.NameNotFoundException e) {
            // App not installed
        }

        return info;
    }

    /**
     * Reads the component from the package's launcher intent. Returns null if there is no launch
     * intent or it has no component, and lets NameNotFoundException propagate to the caller's
     * catch.
     */
    private ActivityInfo getDefaultActivity(PackageManager pm, String packageName) throws PackageManager.NameNotFoundException {
        ActivityInfo info = null;
        Intent intent = pm.getLaunchIntentForPackage(packageName);
        if (intent != null) {
            ComponentName defaultComponent = intent.getComponent();
            Timber.d("getDefaultActivity: %s", defaultComponent);
            if (defaultComponent != null) {
                info = pm.getActivityInfo(defaultComponent, 0);
            }
        }
        return info;
    }

    /**
     * Mutates the caller's intent to point at the resolved package and class, so the returned Data
     * launches exactly that component. Returns null when info is null; intent must be non-null
     * whenever info is.
     */
    protected Data load(PackageManager pm, ActivityInfo info, Intent intent) {
        Data data = null;

        if (info != null) {
            intent.setClassName(info.packageName, info.name);

            CharSequence label = info.loadLabel(pm);
            Drawable icon = info.loadIcon(pm);

            data = new Data(label, icon, intent);
        }

        return data;
    }

    /**
     * Inner, non-static class, so each instance belongs to an App instance. Equality and hashing
     * use all three fields, each compared null-safely.
     */
    public final class Data {

        public final CharSequence name;
        public final Drawable icon;
        public final Intent intent;

        public Data(CharSequence name, Drawable icon, Intent intent) {
            this.name = name;
            this.icon = icon;
            this.intent = intent;
        }

        @Override
        public String toString() {
            return "App.Data(name=" + name + ", icon=" + icon + ", intent=" + intent + ")";
        }

        @Override
        public boolean equals(Object o) {
            if (o == this) {
                return true;
            }
            if (!(o instanceof Data)) {
                return false;
            }
            Data other = (Data) o;
            if (name == null ? other.name != null : !name.equals(other.name)) {
                return false;
            }
            if (icon == null ? other.icon != null : !icon.equals(other.icon)) {
                return false;
            }
            return intent == null ? other.intent == null : intent.equals(other.intent);
        }

        @Override
        public int hashCode() {
            int result = 1;
            // Starts at 1, then multiplies by 59 per field and adds 43 for a null field; with
            // every field null this gives ((1*59+43)*59+43)*59+43 = 357642.
            result = result * 59 + (name == null ? 43 : name.hashCode());
            result = result * 59 + (icon == null ? 43 : icon.hashCode());
            result = result * 59 + (intent == null ? 43 : intent.hashCode());
            return result;
        }
    }
}
