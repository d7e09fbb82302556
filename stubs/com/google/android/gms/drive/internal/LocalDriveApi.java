// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). Drive.DriveApi over the local app folder. The local folder is always in sync.
package com.google.android.gms.drive.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;

import java.io.IOException;
import java.util.function.Supplier;

public final class LocalDriveApi implements DriveApi {

    @Override
    public PendingResult<DriveContentsResult> newDriveContents(GoogleApiClient client) {
        final AppFolderStore store = AppFolderStore.of(client);
        return new LocalPendingResult<DriveContentsResult>(new Supplier<DriveContentsResult>() {
            @Override
            public DriveContentsResult get() {
                try {
                    LocalDriveResult result = new LocalDriveResult(Status.RESULT_SUCCESS);
                    result.mContents = new LocalContents(store.newPendingFile(), true);
                    return result;
                } catch (IOException e) {
                    return LocalDriveResult.failure(e);
                }
            }
        });
    }

    @Override
    public DriveFolder getAppFolder(GoogleApiClient client) {
        AppFolderStore.of(client);
        return new LocalResource.Folder(new DriveId(AppFolderStore.APP_FOLDER_ID));
    }

    @Override
    public PendingResult<Status> requestSync(GoogleApiClient client) {
        AppFolderStore.of(client);
        // This succeeds at once without contacting any server, whereas Drive's sync requests go to
        // its servers and can be refused when they are made too often.
        return new LocalPendingResult<>(new Supplier<Status>() {
            @Override
            public Status get() {
                return Status.RESULT_SUCCESS;
            }
        });
    }
}
