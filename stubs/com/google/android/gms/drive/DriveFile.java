// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); a file in it.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;

public interface DriveFile extends DriveResource {

    int MODE_READ_ONLY = 268435456;

    interface DownloadProgressListener {
    }

    PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
            DownloadProgressListener listener);
}
