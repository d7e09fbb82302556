// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); this is its entry point.
package com.google.android.gms.drive;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.drive.internal.LocalDriveApi;

public final class Drive {

    public static final Api<Void> API = new Api<>("Drive.API");

    public static final Scope SCOPE_APPFOLDER = new Scope("https://www.googleapis.com/auth/drive.appdata");

    public static final DriveApi DriveApi = new LocalDriveApi();

    private Drive() {
    }
}
