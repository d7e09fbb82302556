/*
 * Adds the last airing year to the shared TV content data and reports its item type as a TV show;
 * serialization adds that one field on top of the parent's.
 */
package com.belriza.simplesearchlauncher.model.itemdata;

import com.belriza.simplesearchlauncher.model.search.SearchConfigManager;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Contains data for a TV show entity.
 */
public class TvShowEntityData extends TvContentEntityData {
    private static final String TAG = MovieEntityData.class.getSimpleName();

    private int lastYear;

    TvShowEntityData() {}

    public TvShowEntityData(String title, int releaseYear, int lastYear, int runningTime, String itemId) {
        super(title, releaseYear, runningTime, itemId);
        this.lastYear = lastYear;
    }

    @Override
    public SearchConfigManager.SearchItemType getItemType() {
        return SearchConfigManager.SearchItemType.ENTITY_TVSHOW;
    }

    public int getLastYear() {
        return lastYear;
    }

    /**
     * Java serialization has already run the parent's writeObject for the inherited fields, so
     * only lastYear is written here, and readObject reads that single int back.
     */
    private void writeObject(ObjectOutputStream out) throws IOException {
        out.writeInt(this.lastYear);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        this.lastYear = in.readInt();
    }
}
