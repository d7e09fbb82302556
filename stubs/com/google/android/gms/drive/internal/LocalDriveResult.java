// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The result of a call to the local Drive app folder.
package com.google.android.gms.drive.internal;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.MetadataBuffer;

final class LocalDriveResult implements DriveApi.DriveContentsResult, DriveApi.MetadataBufferResult,
        DriveFolder.DriveFileResult, DriveResource.MetadataResult {

    private final Status mStatus;
    DriveContents mContents;
    MetadataBuffer mBuffer;
    DriveFile mFile;
    Metadata mMetadata;

    LocalDriveResult(Status status) {
        mStatus = status;
    }

    static LocalDriveResult failure(Exception e) {
        // Every failure here becomes INTERNAL_ERROR carrying the exception's text, whereas Drive
        // reports distinct codes from DriveStatusCodes.
        return new LocalDriveResult(new Status(Status.INTERNAL_ERROR, e.toString(), null));
    }

    @Override
    public Status getStatus() {
        return mStatus;
    }

    @Override
    public DriveContents getDriveContents() {
        return mContents;
    }

    @Override
    public MetadataBuffer getMetadataBuffer() {
        return mBuffer;
    }

    @Override
    public DriveFile getDriveFile() {
        return mFile;
    }

    @Override
    public Metadata getMetadata() {
        return mMetadata;
    }
}
