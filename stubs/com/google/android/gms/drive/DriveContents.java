// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the bytes of a file, new or opened.
package com.google.android.gms.drive;

import java.io.InputStream;
import java.io.OutputStream;

public interface DriveContents {

    InputStream getInputStream();

    OutputStream getOutputStream();
}
