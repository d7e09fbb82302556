package com.belriza.simplesearchlauncher.notification.extractors;

import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads an app's unread count from a source of its own instead of its notifications. An app
 * with an extractor shows a badge only once the extractor has its permissions and is configured.
 */
public abstract class Extractor {

    protected final Context mContext;

    protected Extractor(Context context) {
        mContext = context;
    }

    /**
     * The extractors whose app is installed on this device.
     */
    public static List<Extractor> getValidExtractors(Context context) {
        List<Extractor> all = new ArrayList<>();
        all.add(new GmailExtractor(context));

        List<Extractor> valid = new ArrayList<>();
        PackageManager pm = context.getPackageManager();
        for (Extractor extractor : all) {
            try {
                pm.getApplicationInfo(extractor.getPackageId(), 0);
                valid.add(extractor);
            } catch (PackageManager.NameNotFoundException e) {
                // not installed
            }
        }
        return valid;
    }

    public abstract String getKey();

    public abstract String getPackageId();

    /**
     * The activity whose icon shows the count, or null for every activity of the package.
     */
    public String getActivityName() {
        return null;
    }

    public String[] getPermissions() {
        return new String[0];
    }

    public boolean hasPermission() {
        for (String permission : getPermissions()) {
            if (ContextCompat.checkSelfPermission(mContext, permission) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public abstract boolean isConfigured();

    public abstract int getCount();
}
