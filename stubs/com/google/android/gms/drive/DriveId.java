// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the id of a file or folder in it.
package com.google.android.gms.drive;

import com.google.android.gms.drive.internal.LocalResource;

public final class DriveId {

    private final String mResourceId;

    public DriveId(String resourceId) {
        mResourceId = resourceId;
    }

    public String getResourceId() {
        return mResourceId;
    }

    public DriveFile asDriveFile() {
        return new LocalResource.File(this);
    }

    public DriveResource asDriveResource() {
        return new LocalResource.File(this);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof DriveId && ((DriveId) o).mResourceId.equals(mResourceId);
    }

    @Override
    public int hashCode() {
        return mResourceId.hashCode();
    }

    @Override
    public String toString() {
        return "DriveId:" + mResourceId;
    }
}
