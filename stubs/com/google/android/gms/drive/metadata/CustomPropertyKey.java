// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the key of a custom property of a file.
package com.google.android.gms.drive.metadata;

public final class CustomPropertyKey {

    public static final int PUBLIC = 0;
    public static final int PRIVATE = 1;

    private final String mKey;
    private final int mVisibility;

    public CustomPropertyKey(String key, int visibility) {
        if (key == null || (visibility != PUBLIC && visibility != PRIVATE)) {
            throw new IllegalArgumentException("Invalid custom property key " + key + "/" + visibility);
        }
        mKey = key;
        mVisibility = visibility;
    }

    public String getKey() {
        return mKey;
    }

    public int getVisibility() {
        return mVisibility;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof CustomPropertyKey && ((CustomPropertyKey) o).mKey.equals(mKey)
                && ((CustomPropertyKey) o).mVisibility == mVisibility;
    }

    @Override
    public int hashCode() {
        return mKey.hashCode() * 2 + mVisibility;
    }

    @Override
    public String toString() {
        return "CustomPropertyKey(" + mKey + "," + mVisibility + ")";
    }
}
