// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). Files and the app folder of the local Drive app folder.
package com.google.android.gms.drive.internal;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.common.api.internal.LocalPendingResult;
import com.google.android.gms.drive.DriveApi;
import com.google.android.gms.drive.DriveContents;
import com.google.android.gms.drive.DriveFile;
import com.google.android.gms.drive.DriveFolder;
import com.google.android.gms.drive.DriveId;
import com.google.android.gms.drive.DriveResource;
import com.google.android.gms.drive.MetadataBuffer;
import com.google.android.gms.drive.MetadataChangeSet;
import com.google.android.gms.drive.query.Query;

import java.io.IOException;
import java.util.function.Supplier;

public abstract class LocalResource implements DriveResource {

    private static final Status NOT_FOUND = new Status(1502, "Resource not found", null);

    final DriveId mId;

    LocalResource(DriveId id) {
        mId = id;
    }

    @Override
    public DriveId getDriveId() {
        return mId;
    }

    interface Work<R> {
        R run() throws Exception;
    }

    static <R extends com.google.android.gms.common.api.Result> PendingResult<R> later(final Work<R> work,
            final Supplier<R> onFailure) {
        return new LocalPendingResult<>(new Supplier<R>() {
            @Override
            public R get() {
                try {
                    return work.run();
                } catch (Exception e) {
                    return onFailure.get();
                }
            }
        });
    }

    @Override
    public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, final MetadataChangeSet changeSet) {
        final AppFolderStore store = AppFolderStore.of(client);
        return later(new Work<MetadataResult>() {
            @Override
            public MetadataResult run() throws Exception {
                LocalDriveResult result = new LocalDriveResult(Status.RESULT_SUCCESS);
                result.mMetadata = store.update(mId, changeSet);
                return result;
            }
        }, () -> new LocalDriveResult(NOT_FOUND));
    }

    @Override
    public PendingResult<Status> delete(GoogleApiClient client) {
        final AppFolderStore store = AppFolderStore.of(client);
        return later(new Work<Status>() {
            @Override
            public Status run() {
                return store.delete(mId) ? Status.RESULT_SUCCESS : NOT_FOUND;
            }
        }, () -> NOT_FOUND);
    }

    public static final class File extends LocalResource implements DriveFile {

        public File(DriveId id) {
            super(id);
        }

        @Override
        public PendingResult<DriveApi.DriveContentsResult> open(GoogleApiClient client, int mode,
                DownloadProgressListener listener) {
            final AppFolderStore store = AppFolderStore.of(client);
            // The mode and listener are ignored, so contents always open read-only and no progress
            // is reported, whereas Drive gives writable contents for MODE_WRITE_ONLY and
            // MODE_READ_WRITE.
            return later(new Work<DriveApi.DriveContentsResult>() {
                @Override
                public DriveApi.DriveContentsResult run() throws Exception {
                    store.read(mId);
                    LocalDriveResult result = new LocalDriveResult(Status.RESULT_SUCCESS);
                    result.mContents = new LocalContents(store.dataFile(mId), false);
                    return result;
                }
            }, () -> new LocalDriveResult(NOT_FOUND));
        }
    }

    public static final class Folder extends LocalResource implements DriveFolder {

        public Folder(DriveId id) {
            super(id);
        }

        @Override
        public PendingResult<DriveFileResult> createFile(GoogleApiClient client, final MetadataChangeSet changeSet,
                final DriveContents contents) {
            final AppFolderStore store = AppFolderStore.of(client);
            return later(new Work<DriveFileResult>() {
                @Override
                public DriveFileResult run() throws Exception {
                    LocalContents local = (LocalContents) contents;
                    local.commit();
                    LocalDriveResult result = new LocalDriveResult(Status.RESULT_SUCCESS);
                    result.mFile = new File(store.create(changeSet, local.getFile()));
                    return result;
                }
            }, () -> LocalDriveResult.failure(new IOException("createFile failed")));
        }

        @Override
        public PendingResult<DriveApi.MetadataBufferResult> queryChildren(GoogleApiClient client, final Query query) {
            final AppFolderStore store = AppFolderStore.of(client);
            return later(new Work<DriveApi.MetadataBufferResult>() {
                @Override
                public DriveApi.MetadataBufferResult run() throws Exception {
                    LocalDriveResult result = new LocalDriveResult(Status.RESULT_SUCCESS);
                    result.mBuffer = new MetadataBuffer(query.apply(store.list()));
                    return result;
                }
            }, () -> LocalDriveResult.failure(new IOException("query failed")));
        }

        /** The app folder itself can't be changed or deleted. */
        @Override
        public PendingResult<MetadataResult> updateMetadata(GoogleApiClient client, MetadataChangeSet changeSet) {
            AppFolderStore.of(client);
            return later(() -> new LocalDriveResult(new Status(Status.INTERNAL_ERROR)), () -> null);
        }

        @Override
        public PendingResult<Status> delete(GoogleApiClient client) {
            AppFolderStore.of(client);
            return later(() -> new Status(Status.INTERNAL_ERROR), () -> null);
        }
    }
}
