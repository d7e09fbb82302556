// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the files a query found. Once released, it can't be read.
package com.google.android.gms.drive;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public final class MetadataBuffer implements Iterable<Metadata> {

    private final List<Metadata> mItems;
    private boolean mReleased;

    public MetadataBuffer(List<Metadata> items) {
        mItems = new ArrayList<>(items);
    }

    public int getCount() {
        checkNotReleased();
        return mItems.size();
    }

    public Metadata get(int index) {
        checkNotReleased();
        return mItems.get(index);
    }

    public void release() {
        mReleased = true;
    }

    @Override
    public Iterator<Metadata> iterator() {
        checkNotReleased();
        return new ArrayList<>(mItems).iterator();
    }

    private void checkNotReleased() {
        if (mReleased) {
            throw new IllegalStateException("Buffer is released");
        }
    }
}
