// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the fields a query can sort by.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Date;

public final class SortableField {

    public static final MetadataField<String> TITLE = new MetadataField<>("title", Metadata::getTitle);
    public static final MetadataField<Date> CREATED_DATE = new MetadataField<>("createdDate", Metadata::getCreatedDate);
    public static final MetadataField<Date> MODIFIED_DATE = new MetadataField<>("modifiedDate", Metadata::getModifiedDate);

    private SortableField() {
    }
}
