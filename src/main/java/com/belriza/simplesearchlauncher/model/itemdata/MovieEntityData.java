/*
 * Movie search result that keeps all the title, year, running time and id handling of
 * TvContentEntityData and only reports the ENTITY_MOVIE item type.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

public class MovieEntityData extends TvContentEntityData {
    private static final String TAG = MovieEntityData.class.getSimpleName();

    MovieEntityData() {
        // Used for Java serialization
    }

    public MovieEntityData(String label, int year, int runningTime, String itemId) {
        super(label, year, runningTime, itemId);
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_MOVIE;
    }

}
