// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the fields a query can filter on.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

public final class SearchableField {

    public static final MetadataField<String> TITLE = new MetadataField<>("title", Metadata::getTitle);
    public static final MetadataField<String> MIME_TYPE = new MetadataField<>("mimeType", Metadata::getMimeType);
    public static final MetadataField<Boolean> TRASHED = new MetadataField<>("trashed", Metadata::isTrashed);

    private SearchableField() {
    }
}
