/*
 * Represents an installed app as a search item that can be launched, or turned into a browser web
 * search. On a click, handleAction chooses the path: if isBrowserViewAction() is true it opens a
 * web search URL for the item's search string; otherwise it starts the app's launcher activity and
 * records usage only when that start succeeded. The app-entity interface methods map onto the base
 * class's package, activity, label and version data, and return fixed values where a local app has
 * none. Custom serialization carries only the install time and the opened flag.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;

import com.belriza.simplesearchlauncher.activity.SafeActivityStarter;
import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;
import com.belriza.simplesearchlauncher.utils.StringUtil;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class LocalAppData extends BaseAppData implements IClickableAppEntityItem {
    private static final String TAG = LocalAppData.class.getSimpleName();

    /**
     * Not serialized, so an item restored from a stream has no custom icon until setCustomIcon is
     * called again.
     */
    private transient Bitmap mCustomIcon;
    private long firstInstallTime;
    private boolean hasOpened;

    LocalAppData() {
        // Used for Java serialization
    }

    public LocalAppData(String packageName, String activityName) {
        super(packageName, activityName);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.LOCAL_APP;
    }

    @Override
    public boolean isSearchable() {
        return true;
    }

    @Override
    public void handleAction(SearchItemData.ActionType actionType, Activity activity) {
        // Any action other than CLICK is ignored. The result of the browser path is not used, and
        // that path records no usage.
        if (actionType == SearchItemData.ActionType.CLICK) {
            // Local apps are clickable. Track usage
            if (isBrowserViewAction()) {
                launchBrowserWebSearch(activity);
            }
            else {
                // Launch activity
                boolean launchSuccessful = launchApplication(activity);
                // Usage is recorded only when launchApplication returned true, so a failed or
                // unresolvable launch leaves no usage record.
                if (launchSuccessful) {
                    recordAccess(true);
                }
            }
        }
    }

    public Bitmap getCustomIcon() {
        return mCustomIcon;
    }

    public void setCustomIcon(Bitmap bmp) {
        mCustomIcon = bmp;
    }

    public long getFirstInstallTime() {
        return firstInstallTime;
    }

    public void setFirstInstallTime(long time) {
        firstInstallTime = time;
    }

    public boolean getHasOpened() {
        return hasOpened;
    }

    public void setHasOpened(boolean opened) {
        hasOpened = opened;
    }

    @Override
    public Intent getIntent(Context context) {
        // This is the same launcher intent that launchApplication builds on its own, so keep the
        // two in step. It names an explicit component from the package and activity names.
        // NEW_TASK lets it start from a non-activity context, and RESET_TASK_IF_NEEDED matches how
        // launchers start apps.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Actual app launch
        intent.setClassName(getPackageName(), getActivityName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
        return intent;
    }

    /**
     * Returns true only when the intent resolves and the start call returns without an
     * ActivityNotFoundException or a SecurityException. Each failure is logged with the package
     * and activity name.
     */
    private boolean launchApplication(Activity activity) {
        boolean success = false;

        // Setup intent to launch activity
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);

        // Actual app launch
        intent.setClassName(getPackageName(), getActivityName());
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        Context appContext = activity.getApplicationContext();
        // Resolving first means no start is attempted for a component that no installed package
        // provides any more.
        if (intent.resolveActivity(appContext.getPackageManager()) != null) {
            try {
                // Activities that implement SafeActivityStarter receive the request through their
                // own start method; all other activities use startActivity directly.
                if (activity instanceof SafeActivityStarter) {
                    ((SafeActivityStarter) activity).startActivitySafely(intent);
                }
                else {
                    activity.startActivity(intent);
                }
                success = true;
            }
            catch (ActivityNotFoundException e) {
                Log.e(TAG, "Activity not found. App probably uninstalled: " + getPackageName() + "/" + getActivityName(), e);
            }
            catch (SecurityException e) {
                Log.e(TAG, "SecurityException launching app: " + getPackageName() + "/" + getActivityName(), e);
            }
        } else {
            Log.e(TAG, "Could not launch activity for app: " + getLabel());
        }
        return success;
    }

    /**
     * Builds a web search URL from getSearchString() and opens it with ACTION_VIEW. It returns
     * false without logging when no URL comes back, and false with a log entry when no activity
     * handles the intent.
     */
    private boolean launchBrowserWebSearch(Activity activity) {
        boolean success = false;
        // Do web search in browser
        String googleUrl = StringUtil.getWebSearchUrl(getSearchString());
        if (googleUrl != null) {
            Intent googleIntent = new Intent(Intent.ACTION_VIEW);
            googleIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_NEW_TASK);
            googleIntent.setData(Uri.parse(googleUrl));

            Context appContext = activity.getApplicationContext();
            if (googleIntent.resolveActivity(appContext.getPackageManager()) != null) {
                // The application context can start this activity only because
                // FLAG_ACTIVITY_NEW_TASK was added above.
                appContext.startActivity(googleIntent);
                success = true;
            }
            else {
                Log.e(TAG, "Could not launch browser activity.");
            }
        }
        return success;
    }


    @Override
    public JSONObject getJson() {
        // Only type and id are stored. A JSONException keeps whatever was put before it and is
        // only printed.
        JSONObject json = new JSONObject();
        try {
            json.put("type", getItemType().name());

            json.put("id", getItemId());
        }
        catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    @Override
    public String getAppName() {
        return getLabel();
    }

    @Override
    public String getIconUrl(int sizePixels) {
        return null;
    }

    @Override
    public AppType getAppType() {
        return AppType.LOCAL_APP;
    }

    @Override
    public String getAppPackageName() {
        return getPackageName();
    }

    @Override
    public String getAppActivityName() {
        return getActivityName();
    }

    @Override
    public float getAppPopularityRank() {
        return 0f;
    }

    @Override
    public float getAppDampenFactor() {
        return 0f;
    }

    @Override
    public int getAppVersionCode() {
        return getVersionCode();
    }

    @Override
    public AppLinkData getEnclosingAppLink() {
        return null;
    }

    @Override
    public void setEnclosingAppLink(AppLinkData link) {
        // Nothing to do
    }

    @Override
    public void handleClickAction(Activity activity) {

    }

    @Override
    public void recordAppAccess(boolean addToResultsQueue) {
        recordAccess(addToResultsQueue);
    }

    /**
     * Overriding Serializable methods in order to serialize/deserialize local app specific fields
     */
    private void writeObject(ObjectOutputStream out)
            throws IOException {
        // Only these two fields go to the stream, in this order; readObject must read them back in
        // the same order.
        out.writeLong(firstInstallTime);
        out.writeBoolean(hasOpened);
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        firstInstallTime = in.readLong();
        hasOpened = in.readBoolean();
    }
}
