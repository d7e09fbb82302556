// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); the order of a query's results: by each field added, in turn.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;
import com.google.android.gms.drive.metadata.MetadataField;

import java.util.Comparator;

public final class SortOrder {

    private final Comparator<Metadata> mComparator;

    private SortOrder(Comparator<Metadata> comparator) {
        mComparator = comparator;
    }

    public Comparator<Metadata> getComparator() {
        return mComparator;
    }

    public static final class Builder {
        private Comparator<Metadata> mComparator = (a, b) -> 0;

        public Builder addSortAscending(MetadataField<? extends Comparable<?>> field) {
            mComparator = mComparator.thenComparing(byField(field));
            return this;
        }

        public Builder addSortDescending(MetadataField<? extends Comparable<?>> field) {
            mComparator = mComparator.thenComparing(byField(field).reversed());
            return this;
        }

        public SortOrder build() {
            return new SortOrder(mComparator);
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static Comparator<Metadata> byField(final MetadataField<? extends Comparable<?>> field) {
            return Comparator.comparing(m -> (Comparable) field.get(m),
                    Comparator.nullsFirst(Comparator.naturalOrder()));
        }
    }
}
