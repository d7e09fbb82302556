// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); a field of a file's metadata that queries filter on or sort by.
package com.google.android.gms.drive.metadata;

import com.google.android.gms.drive.Metadata;

import java.util.function.Function;

public final class MetadataField<T> {

    private final String mName;
    private final Function<Metadata, T> mGetter;

    public MetadataField(String name, Function<Metadata, T> getter) {
        mName = name;
        mGetter = getter;
    }

    public String getName() {
        return mName;
    }

    public T get(Metadata metadata) {
        return mGetter.apply(metadata);
    }
}
