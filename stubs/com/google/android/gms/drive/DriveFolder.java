// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); a folder in it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.drive.query.Query;

public interface DriveFolder extends DriveResource {

    interface DriveFileResult extends Result {
        DriveFile getDriveFile();
    }

    PendingResult<DriveFileResult> createFile(GoogleApiClient client, MetadataChangeSet changeSet,
            DriveContents contents);

    PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, Query query);
}
