// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the calls on the Drive as a whole.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;

public interface DriveApi {

    interface DriveContentsResult extends Result {
        DriveContents getDriveContents();
    }

    interface MetadataBufferResult extends Result {
        MetadataBuffer getMetadataBuffer();
    }

    PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client);

    DriveFolder getAppFolder(GoogleApiClient client);

    PendingResult<Status> requestSync(GoogleApiClient client);
}
