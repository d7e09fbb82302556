// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The bytes of a file of the local Drive app folder: new ones are written to a pending
// file until createFile commits them; opened ones are read from the stored file.
package com.google.android.gms.drive.internal;

import com.google.android.gms.drive.DriveContents;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

final class LocalContents implements DriveContents {

    private final File mFile;
    private final boolean mWritable;
    private OutputStream mOutput;

    LocalContents(File file, boolean writable) {
        mFile = file;
        mWritable = writable;
    }

    File getFile() {
        return mFile;
    }

    @Override
    public InputStream getInputStream() {
        try {
            return new FileInputStream(mFile);
        } catch (FileNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public synchronized OutputStream getOutputStream() {
        if (!mWritable) {
            throw new IllegalStateException("Contents were opened read-only");
        }
        if (mOutput == null) {
            try {
                mOutput = new FileOutputStream(mFile);
            } catch (FileNotFoundException e) {
                throw new IllegalStateException(e);
            }
        }
        return mOutput;
    }

    synchronized void commit() throws IOException {
        if (mOutput != null) {
            mOutput.close();
        }
    }
}
