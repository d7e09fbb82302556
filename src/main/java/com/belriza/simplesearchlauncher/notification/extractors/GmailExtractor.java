package com.belriza.simplesearchlauncher.notification.extractors;

import android.Manifest;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.net.Uri;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/**
 * Sums the unread inbox conversations of the chosen accounts from Gmail's labels provider.
 */
public class GmailExtractor extends Extractor {

    private static final String TAG = GmailExtractor.class.getSimpleName();
    private static final String PREF_NAME = GmailExtractor.class.getCanonicalName() + ".pref";
    private static final String KEY_ACCOUNTS = "accounts";

    public GmailExtractor(Context context) {
        super(context);
    }

    @Override
    public String getKey() {
        return "extractor.gmail";
    }

    @Override
    public String getPackageId() {
        return "com.google.android.gm";
    }

    @Override
    public String[] getPermissions() {
        return new String[]{Manifest.permission.GET_ACCOUNTS, "com.google.android.gm.permission.READ_CONTENT_PROVIDER"};
    }

    @Override
    public boolean isConfigured() {
        return getEnabledAccounts().length > 0;
    }

    public String[] getEnabledAccounts() {
        Set<String> accounts = getPrefs().getStringSet(KEY_ACCOUNTS, new HashSet<String>());
        return accounts.toArray(new String[accounts.size()]);
    }

    public void setEnabledAccounts(String[] accounts) {
        Set<String> set = new HashSet<>();
        for (String account : accounts) {
            set.add(account);
        }
        getPrefs().edit().putStringSet(KEY_ACCOUNTS, set).apply();
    }

    @Override
    public int getCount() {
        int count = 0;
        for (String account : getEnabledAccounts()) {
            Cursor cursor = null;
            try {
                cursor = mContext.getContentResolver().query(
                        Uri.parse("content://com.google.android.gm/" + account + "/labels"),
                        new String[]{"canonicalName", "numUnreadConversations"}, null, null, null);
                while (cursor != null && cursor.moveToNext()) {
                    if ("^i".equals(cursor.getString(0))) {
                        count += cursor.getInt(1);
                    }
                }
            } catch (RuntimeException e) {
                Log.w(TAG, "cannot read the labels of an account", e);
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        return count;
    }

    private SharedPreferences getPrefs() {
        return mContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
    }
}
