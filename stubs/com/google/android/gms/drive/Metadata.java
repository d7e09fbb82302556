// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the metadata of a file, as read.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.Date;
import java.util.Map;

public final class Metadata {

    private final DriveId mDriveId;
    private final String mTitle;
    private final String mMimeType;
    private final String mDescription;
    private final Map<CustomPropertyKey, String> mCustomProperties;
    private final Date mCreatedDate;
    private final Date mModifiedDate;
    private final boolean mTrashed;

    public Metadata(DriveId driveId, String title, String mimeType, String description,
            Map<CustomPropertyKey, String> customProperties, Date createdDate, Date modifiedDate,
            boolean trashed) {
        mDriveId = driveId;
        mTitle = title;
        mMimeType = mimeType;
        mDescription = description;
        mCustomProperties = Collections.unmodifiableMap(customProperties);
        mCreatedDate = createdDate;
        mModifiedDate = modifiedDate;
        mTrashed = trashed;
    }

    public DriveId getDriveId() {
        return mDriveId;
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getDescription() {
        return mDescription;
    }

    public Map<CustomPropertyKey, String> getCustomProperties() {
        return mCustomProperties;
    }

    public Date getCreatedDate() {
        return mCreatedDate;
    }

    public Date getModifiedDate() {
        return mModifiedDate;
    }

    public boolean isTrashed() {
        return mTrashed;
    }
}
