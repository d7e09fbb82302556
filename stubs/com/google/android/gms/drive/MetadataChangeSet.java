// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the metadata to set on a file; what is not set stays as it is.
package com.google.android.gms.drive;

import com.google.android.gms.drive.metadata.CustomPropertyKey;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

public final class MetadataChangeSet {

    private final String mTitle;
    private final String mMimeType;
    private final String mDescription;
    private final Map<CustomPropertyKey, String> mCustomProperties;

    private MetadataChangeSet(Builder builder) {
        mTitle = builder.mTitle;
        mMimeType = builder.mMimeType;
        mDescription = builder.mDescription;
        mCustomProperties = Collections.unmodifiableMap(new LinkedHashMap<>(builder.mCustomProperties));
    }

    public String getTitle() {
        return mTitle;
    }

    public String getMimeType() {
        return mMimeType;
    }

    public String getDescription() {
        return mDescription;
    }

    public Map<CustomPropertyKey, String> getCustomPropertyChangeMap() {
        return mCustomProperties;
    }

    public static final class Builder {
        private String mTitle;
        private String mMimeType;
        private String mDescription;
        private final Map<CustomPropertyKey, String> mCustomProperties = new LinkedHashMap<>();

        public Builder setTitle(String title) {
            mTitle = title;
            return this;
        }

        public Builder setMimeType(String mimeType) {
            mMimeType = mimeType;
            return this;
        }

        public Builder setDescription(String description) {
            mDescription = description;
            return this;
        }

        public Builder setCustomProperty(CustomPropertyKey key, String value) {
            mCustomProperties.put(key, value);
            return this;
        }

        public MetadataChangeSet build() {
            return new MetadataChangeSet(this);
        }
    }
}
