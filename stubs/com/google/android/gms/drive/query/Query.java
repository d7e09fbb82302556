// Stand-in for the Google Drive Android API (com.google.android.gms.drive, never served on Maven
// Central). The Drive app folder is kept on this machine under the app's files dir (see
// internal.AppFolderStore); a query of a folder's children.
package com.google.android.gms.drive.query;

import com.google.android.gms.drive.Metadata;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Query {

    private final List<Filter> mFilters;
    private final SortOrder mSortOrder;

    private Query(List<Filter> filters, SortOrder sortOrder) {
        mFilters = filters;
        mSortOrder = sortOrder;
    }

    /** The matching items, in the sort order if there is one. */
    public List<Metadata> apply(List<Metadata> items) {
        List<Metadata> result = new ArrayList<>();
        for (Metadata m : items) {
            boolean matches = true;
            for (Filter filter : mFilters) {
                matches &= filter.matches(m);
            }
            if (matches) {
                result.add(m);
            }
        }
        if (mSortOrder != null) {
            Collections.sort(result, mSortOrder.getComparator());
        }
        return result;
    }

    public static final class Builder {
        private final List<Filter> mFilters = new ArrayList<>();
        private SortOrder mSortOrder;

        public Builder addFilter(Filter filter) {
            mFilters.add(filter);
            return this;
        }

        public Builder setSortOrder(SortOrder sortOrder) {
            mSortOrder = sortOrder;
            return this;
        }

        public Query build() {
            return new Query(new ArrayList<>(mFilters), mSortOrder);
        }
    }
}
